/*
 * Shows a percentage label twice to form a progress bar. A white label on a faint translucent
 * background is drawn across the full width. A dark label on a white background is drawn over it,
 * clipped to the left part that matches the progress. The two text views are measured, laid out
 * and drawn by this class itself in onMeasure, onLayout and dispatchDraw. The clip follows both
 * setProgress and size changes.
 */
package com.belvoto.transfer.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belvoto.R;

/**
 * 文字进度条
 * 
 * 用法：调用setProgress进行进度控制。注意百分比进度为0到100之间，这里指定传入的int值也是整数百分比。
 * 
 * 实现原理：一个TextView覆盖在另一个TextView上，以一个百分比值进行剪裁。
 *
 */
public class TextProgressButton extends FrameLayout {

	private float progress;
	private int width;
	private TextView front, back;
	private Rect clipRect = new Rect();

	public TextProgressButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		front = new TextView(context);
		front.setTextColor(Color.WHITE);
		GradientDrawable drawable = (GradientDrawable) getResources().getDrawable(R.drawable.bg_round_rect_white);
		// Mutates before recolouring so the new colour stays on this copy and does not change
		// other users of the same drawable resource.
		drawable.mutate();
		drawable.setColor(Color.parseColor("#1AFFFFFF"));
		front.setBackgroundDrawable(drawable);
		front.setGravity(Gravity.CENTER);
		front.setText("0%");
		front.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		front.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		back = new TextView(context);
		back.setTextColor(Color.parseColor("#000D5E"));
		back.setBackgroundResource(R.drawable.bg_round_rect_white);
		back.setGravity(Gravity.CENTER);
		back.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		back.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}

	public TextProgressButton(Context context) {
		this(context, null);
	}

	public TextProgressButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Sets only the back label, and the next setProgress call replaces it with the percentage.
	 */
	public void setText(int res) {
		back.setText(res);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measureChild(front, widthMeasureSpec, heightMeasureSpec);
		measureChild(back, widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		front.layout(0, 0, front.getMeasuredWidth(), front.getMeasuredHeight());
		back.layout(0, 0, back.getMeasuredWidth(), back.getMeasuredHeight());
	}

	public int getProgressInt() {
		// Turns the stored fraction back into a percent: 0.4 becomes 40.
		return Math.round(progress * 100);
	}

	public void setProgress(int progress) {
		String text = new StringBuilder().append(progress).append("%").toString();
		front.setText(text);
		back.setText(text);
		// Kept as a fraction so the clip width is a single multiply: 40 becomes 0.4.
		this.progress = progress / 100f;
		updateClip();
	}

	private void updateClip() {
		// With a width of 200 px and progress 0.4, the back label shows over x 0 to 80. Before the
		// first size change the width is 0, so the clip stays empty until onSizeChanged runs.
		clipRect.right = (int) (width * progress);
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		width = w;
		// Resets the full rect for the new size, then narrows its right edge using the stored
		// progress, so a setProgress call made before layout still shows.
		clipRect.set(0, 0, w, h);
		updateClip();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// The front label is drawn without a clip; the clip set next narrows only the back label
		// drawn after it.
		drawChild(canvas, front, getDrawingTime());
		canvas.clipRect(clipRect);
		drawChild(canvas, back, getDrawingTime());
	}

}
