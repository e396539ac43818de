/*
 * Shows an icon and, while stars are enabled and the view is attached, keeps adding small star
 * images that pulse in and out around it. A SafeHandler message loop drives this: attaching or
 * enabling stars schedules the first message after a random delay of under five seconds. Each
 * onMessage places one star in the quadrant chosen by directions[arg1] and then schedules the next
 * message. After three stars the quadrant order is shuffled and the loop pauses for two seconds.
 * onSizeChanged supplies the center, a layout listener supplies the icon radius, and stars are
 * kept outside that circle.
 */
package com.belvoto.transfer.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belvoto.R;
import com.belvoto.transfer.utils.CommonUtils;
import com.belvoto.transfer.utils.SafeHandler;

import java.util.Random;

public class LevelOperationView extends FrameLayout implements SafeHandler.MessageCallback {
	/**
	 * This array is static, so every instance reads and shuffles the same order. onMessage indexes
	 * it with the message's arg1, and shuffleDirections replaces it.
	 */
	private static int[] directions = { 0, 1, 2, 3 }; // 0:左上 1:右上 2:左下 3:右下
	private SafeHandler handler = new SafeHandler(this);

	private Random random;
	private ImageView iconView;
	private int centerX;
	private int centerY;
	private int radius;
	/**
	 * Counts the stars placed since the last pause. The third star resets it, shuffles the order
	 * and starts a two-second pause.
	 */
	private int starCount = 0;

	private int iconRes;
	private boolean fixedSize;
	private boolean enableStar;

	private int starSize;

	public LevelOperationView(Context context) {
		this(context, null);
	}

	public LevelOperationView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@SuppressWarnings("deprecation")
	public LevelOperationView(final Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.LevelOperationView);
		// Indexes 0 to 2 read the styleable's attributes in order. The defaults are a fixed-size
		// icon, stars enabled and the gold icon.
		fixedSize = a.getBoolean(0, true);
		enableStar = a.getBoolean(1, true);
		iconRes = a.getResourceId(2, R.drawable.icon_gold);
		a.recycle();

		iconView = new ImageView(context);
		final int size = fixedSize ? CommonUtils.dpToPx(context, 44)
				: ViewGroup.LayoutParams.MATCH_PARENT;
		LayoutParams iconViewLp = new FrameLayout.LayoutParams(size, size);
		iconView.setImageResource(iconRes);
		iconView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// Radius is known only after the first layout; until then it is 0 and
						// every point counts as outside the icon. It follows later layouts, as
						// enabling stars adds the margin.
						radius = iconView.getWidth() / 2;
					}
				});
		if (enableStar) {
			int padding = CommonUtils.dpToPx(context, 10);
			iconViewLp.setMargins(padding, padding, padding, padding);
		}
		addView(iconView, iconViewLp);

		random = new Random(System.currentTimeMillis());
		// A StarView measured without a parent, using unspecified specs, reports its drawable's
		// own width. starSize sets both the minimum center size and how far right or down a star
		// may start.
		StarView temp = new StarView(context);
		temp.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		starSize = temp.getMeasuredWidth();
	}

	public void setImageResource(int resId) {
		iconView.setImageResource(resId);
	}

	public void setEnableStar(boolean enableStar) {
		if (this.enableStar != enableStar) {
			this.enableStar = enableStar;
			if (enableStar) {// 如果使能从非使能状态变为使能狀態，开始发动消息
				// A view built without stars has no room around the icon yet.
				int padding = CommonUtils.dpToPx(getContext(), 10);
				((LayoutParams) iconView.getLayoutParams()).setMargins(padding, padding, padding, padding);
				iconView.requestLayout();
				handler.sendEmptyMessageDelayed(0, random.nextInt(5000));
			} else
				handler.removeMessages(0); // 如果使能从使能狀態变为非使能状态，取消消息
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		centerX = w / 2;
		centerY = h / 2;
	}

	@Override
	public void onMessage(Message msg) {
		if (centerX <= starSize || centerY <= starSize) {
			// Not laid out yet, or too small for a star; try again after a pause.
			starCount = 0;
			handler.sendMessageDelayed(handler.obtainMessage(0, 0, 0), 2000);
			return;
		}
		final int index = msg.arg1;
		final int direction = directions[index]; // 获得该点的方向
		int leftX = 0;
		int rightX = 0;
		int topY = 0;
		int bottomY = 0;
		int xPos = 0;
		int yPos = 0;

		// Left quadrants take x in [0, centerX) and right quadrants take x in [centerX, 2*centerX
		// - starSize), so a right-side star still ends inside the view; y works the same way. With
		// a width of 200 and a starSize of 20, a right-side star starts at an x from 100 to 179.
		if (direction == 0 || direction == 2)
			rightX = centerX;
		else if (direction == 1 || direction == 3) {
			leftX = centerX;
			rightX = centerX * 2 - starSize;
		}
		if (direction == 0 || direction == 1)
			bottomY = centerY;
		else if (direction == 2 || direction == 3) {
			topY = centerY;
			bottomY = centerY * 2 - starSize;
		}

		// Draws random points until the star's corner nearest the center lies outside the icon
		// circle. The offsets pick that corner; for example, the upper-left quadrant checks the
		// bottom-right corner (x + starSize, y + starSize).
		do {
			xPos = random.nextInt(rightX - leftX) + leftX;
			yPos = random.nextInt(bottomY - topY) + topY;
			int offsetX, offsetY;
			switch (direction) {
			case 0:
				offsetX = offsetY = starSize;
				break;
			case 1:
				offsetX = 0;
				offsetY = starSize;
				break;
			case 2:
				offsetX = starSize;
				offsetY = 0;
				break;
			default:
				// case 3:
				offsetX = offsetY = 0;
			}
			// Compares the squared distance with the squared radius, so no square root is needed.
			// With a radius of 22, a corner 15 and 16 px from the center gives 225 + 256 = 481,
			// which is not above 484, so the point is drawn again.
			double distance = Math.pow(xPos + offsetX - centerX, 2)
					+ Math.pow(yPos + offsetY - centerY, 2);
			if ((int) distance > radius * radius)
				// 星的角点须在圆外，圆内的星会压到图片
				break;
		} while (true);

		int[] pos = new int[] { xPos, yPos };
		View starView = new StarView(getContext());
		LayoutParams lp = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.leftMargin = pos[0];
		lp.topMargin = pos[1];
		addView(starView, lp);

		// 每三颗星后暂停一下
		if (++starCount == 3) {
			starCount = 0;
			shuffleDirections(); // 打乱方向顺序
			// The pause message carries arg1 0, so the next round starts at the head of the newly
			// shuffled order.
			handler.sendMessageDelayed(handler.obtainMessage(0, 0, 0), 2000);
		} else
			handler.sendMessageDelayed(
					handler.obtainMessage(0, index + 1, 0), 200);
	}

	/** 打乱方向顺序 **/
	private void shuffleDirections() {
		int len = directions.length;
		int[] temp = new int[len];
		for (int i = 0; i < len; i++) {
			// Each step picks one of the first len - i slots, which hold the entries not yet
			// taken. It then moves the entry at len - 1 - i into the picked slot so that entry can
			// still be chosen. The old array is overwritten, but it is then replaced by temp.
			int randomIndex = random.nextInt(len - i);
			temp[i] = directions[randomIndex];
			directions[randomIndex] = directions[len - 1 - i];
		}
		directions = temp;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Clearing pending messages first keeps a reattach from starting a second message loop.
		handler.removeMessages(0);
		if (enableStar)
			handler.sendEmptyMessageDelayed(0, random.nextInt(5000));
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * Once attached, each star scales from 0 to full size and back over two seconds, then removes
	 * itself from its parent.
	 */
	private final class StarView extends ImageView {
		public StarView(Context context) {
			super(context, null, 0);
			setImageResource(R.drawable.icon_star);
		}

		@Override
		protected void onAttachedToWindow() {
			super.onAttachedToWindow();
			ValueAnimator va = ValueAnimator.ofFloat(0, 1, 0);
			va.setDuration(2000);
			va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					float value = (Float) animation.getAnimatedValue();
					StarView.this.setScaleX(value);
					StarView.this.setScaleY(value);
				}
			});
			va.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					ViewParent parent = getParent();
					if (parent instanceof ViewGroup)
						((ViewGroup) parent).removeView(StarView.this);
				}
			});
			va.start();
		}
	}
}
