/*
 * Spins a prize dial by rotating a wheel image and a LotteryGiftLayer together. setTargetDegree
 * starts a decelerating spin that ends at 720 or 1440 minus the target angle. When that spin ends,
 * it calls the SpinListener's onSpinEnd if a result is still pending. SpinStartListener, when
 * attached to an animator, calls onSpinStart and records the start time that decides whether the
 * next spin adds two extra turns. wobble gives the dial a brief shake.
 */
package com.belvoto.transfer.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.ViewConfiguration;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belvoto.R;

public class LotteryDialView extends FrameLayout {
	public ImageView dialImage;
	public LotteryGiftLayer giftLayer;
	public boolean resultPending;
	public ValueAnimator spinAnimator;
	private int viewWidth;
	private int viewHeight;
	private int maxFlingVelocity;
	private int minFlingVelocity;

	SpinListener listener;
	long lastSpinStartTime;

	public LotteryDialView(Context context) {
		this(context, null);
	}

	public LotteryDialView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LotteryDialView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		inflate(context, R.layout.layout_lottery_dial, this);
		this.giftLayer = (LotteryGiftLayer) findViewById(R.id.gift_layer);
		this.dialImage = (ImageView) findViewById(R.id.ivCircle);
		ViewConfiguration vc = ViewConfiguration.get(context
				.getApplicationContext());
		this.maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
		this.minFlingVelocity = vc.getScaledMinimumFlingVelocity();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		viewWidth = w;
		viewHeight = h;
	}

	/** 轻微摇晃转盘 */
	public void wobble() {
		final float initialValue = this.dialImage.getRotation();
		// The large tensions push the interpolated fraction well below 0 and above 1. This turns a
		// 0.1-degree range into a visible back-and-forth shake that settles 0.1 degree past the
		// start.
		ValueAnimator va = ValueAnimator.ofFloat(initialValue, initialValue + 0.1f);
		va.setDuration(300);
		va.setInterpolator(new AnticipateOvershootInterpolator(40, 40));
		va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float value = (Float) animation.getAnimatedValue();
				dialImage.setRotation(value);
				giftLayer.setRotation(value);
			}
		});
		va.start();
	}

	public void setTargetDegree(int targetDegree) {
		if ((this.spinAnimator != null) && (this.spinAnimator.isRunning())) {
			this.spinAnimator.cancel();
			this.spinAnimator = null;
		}
		// This is set after the cancel on purpose. Cancelling also runs the old spin's end
		// listener, which clears resultPending; setting the flag afterwards keeps the new spin's
		// result pending.
		resultPending = true;
		final int DURATION = 4000;
		if (this.spinAnimator != null) {
			this.spinAnimator.cancel();
		}
		long now = SystemClock.uptimeMillis();
		final float originDegree, endDegree;
		// 距上次开始转动不足 4 秒时多转两圈
		if (now - lastSpinStartTime < DURATION) {
			// The start angle is reduced modulo 360, so repeated spins never build up a large
			// starting rotation.
			originDegree = this.dialImage.getRotation() % 360;
			endDegree = 1440 - targetDegree;
		} else {
			originDegree = this.dialImage.getRotation() % 360;
			endDegree = 720 - targetDegree;
		}
		this.spinAnimator = ValueAnimator.ofFloat(originDegree, endDegree);
		this.spinAnimator.setInterpolator(new DecelerateInterpolator(1.0F));
		// The duration is one second per whole half-turn. For example, a rotation of 1000 gives an
		// origin of 280; with a target of 90 the end is 630, so 350 degrees takes 1000 ms. With
		// the extra turns, the end is 1350, so 1070 degrees takes 5000 ms.
		long halfTurns = (long) ((endDegree - originDegree) * 1.0F / 180);
		this.spinAnimator.setDuration(halfTurns * 1000L);
		this.spinAnimator.addUpdateListener(new DialRotationUpdater(this));
		this.spinAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// onSpinEnd is called only while the result is still pending, and the flag is then
				// cleared.
				if (resultPending && listener != null)
					listener.onSpinEnd();
				resultPending = false;
			}
		});
		this.spinAnimator.start();
	}

	public static interface SpinListener {
		void onSpinStart();

		void onSpinEnd();
	}

	public void setLotteryListener(SpinListener listener) {
		this.listener = listener;
	}

	/**
	 * Turns the wheel and the gift layer together with the animated angle.
	 */
	public static final class DialRotationUpdater implements ValueAnimator.AnimatorUpdateListener {
		final LotteryDialView dialView;

		public DialRotationUpdater(LotteryDialView dialView) {
			this.dialView = dialView;
		}

		/**
		 * Applies the same angle to both views so the prize labels stay aligned with the wheel
		 * drawing.
		 */
		@Override
		public final void onAnimationUpdate(ValueAnimator animation) {
			float value = (Float) animation.getAnimatedValue();
			dialView.dialImage.setRotation(value);
			dialView.giftLayer.setRotation(value);
		}
	}

	public static final class SpinStartListener extends AnimatorListenerAdapter {
		final LotteryDialView dialView;
	
		public SpinStartListener(LotteryDialView dialView) {
			this.dialView = dialView;
		}
	
		@Override
		public final void onAnimationStart(Animator animation) {
			if (dialView.listener != null)
				dialView.listener.onSpinStart();
			// setTargetDegree compares this start time with the current time to decide whether to
			// add two extra turns.
			dialView.lastSpinStartTime = SystemClock.uptimeMillis();
		}
	}
}
