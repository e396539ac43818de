/*
 * Inflates a layout that holds a title, a number text and a LevelProgressBar. It gives the bar a
 * top-left to bottom-right gradient built from two colors read from attributes. updateProgressInfo
 * sets both texts and moves the bar to current/total, either at once or animated over two seconds
 * starting from old/total.
 */
package com.belvoto.transfer.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvoto.R;

/**
 * 等级进度
 * 
 */
public class LevelProgressView extends RelativeLayout {
	private int startColor;
	private int endColor;
	private TextView titleView;
	private TextView numView;
	private LevelProgressBar progressBar;
	private ValueAnimator progressAnimator;

	public LevelProgressView(Context context) {
		this(context, null);
	}

	public LevelProgressView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@SuppressWarnings("deprecation")
	public LevelProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.LevelProgressView);
		// Both colors default to fully transparent when the attribute is missing.
		startColor = a.getColor(0, 0x00000000);
		endColor = a.getColor(1, 0x00000000);
		a.recycle();

		inflate(context, R.layout.level_progress_view, this);
		titleView = (TextView) findViewById(R.id.tvTitle);
		numView = (TextView) findViewById(R.id.tvNum);
		progressBar = (LevelProgressBar) findViewById(R.id.levelProgressBar);

		// This must be assigned before the bar's first onSizeChanged, which sets its bounds. The
		// three colors are spread evenly, so listing startColor twice keeps the first half solid
		// before it blends to endColor.
		progressBar.gradient = new GradientDrawable(
				GradientDrawable.Orientation.TL_BR, new int[] { startColor,
						startColor, endColor });
		progressBar.invalidate();
	}

	/**
	 * 刷新
	 * 
	 * @param title
	 *            标题
	 * @param num
	 *            数值文本
	 * @param total
	 *            总数
	 * @param current
	 *            当前值
	 * @param old
	 *            动画起始值
	 * @param animated
	 *            是否需要动画
	 */
	public final void updateProgressInfo(String title, String num, long total,
			long current, long old, boolean animated) {
		titleView.setText(title);
		numView.setText(num);
		// Cancels any earlier animation so two animators never both drive setProgress.
		if (progressAnimator != null) {
			progressAnimator.cancel();
			progressAnimator = null;
		}
		if (animated) {
			// Old 30, current 60 and total 100 animate the bar from 0.3 to 0.6. The bar itself
			// clamps values above 1 and ignores negative ones.
			ValueAnimator va = ValueAnimator.ofFloat((float) old / total,
					(float) current / total);
			va.setDuration(2000);
			va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					float value = (Float) animation.getAnimatedValue();
					progressBar.setProgress(value);
				}
			});
			progressAnimator = va;
			va.start();
		} else {
			progressBar.setProgress((float) current / total);
		}
	}
}
