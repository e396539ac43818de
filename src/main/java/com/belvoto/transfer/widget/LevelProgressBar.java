/*
 * Draws a bar whose filled part is a rounded rectangle from the left edge to progress times the
 * width, painted with the gradient that its owner assigns. The fill is rendered once into a cached
 * bitmap clipped to that rectangle. The bitmap is reused until a change of progress or size clears
 * it. gradient must be set before the first size change, because onSizeChanged sets its bounds.
 */
package com.belvoto.transfer.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.belvoto.R;

/**
 * 等级进度条
 * 
 */
public class LevelProgressBar extends View {
	@SuppressWarnings("unused")
	private static final String TAG = LevelProgressBar.class.getSimpleName(); 
	private RectF progressRect;
	private int viewWidth;
	private Path clipPath;
	private float progress;
	private Bitmap cachedBitmap;
	GradientDrawable gradient;
	
	public LevelProgressBar(Context context) {
		this(context, null);
	}
	
	public LevelProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	@SuppressWarnings("deprecation")
	public LevelProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		progressRect = new RectF();
		clipPath = new Path();
		setBackgroundResource(R.drawable.user_center_card_progress_bg);
	}
	
	/**
	 * 设置进度, 0.0 <= progress
	 */
	public void setProgress(float progress) {
		if (progress < 0)
			return;
		// Negative values are ignored and the previous progress is kept; values above 1 are
		// clamped to 1.
		this.progress = progress > 1 ? 1 : progress;
		refreshProgress();
	}
	
	private void refreshProgress() {
		// The right edge is truncated to whole pixels: a width of 300 at progress 0.45 gives 135.
		progressRect.right = (int) (viewWidth * progress);
		cachedBitmap = null;
		invalidate();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		progressRect.set(0, 0, w, h);
		viewWidth = w;
		gradient.setBounds(0, 0, w, h);
		refreshProgress();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (cachedBitmap == null) {
			cachedBitmap = Bitmap.createBitmap(
					getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			Canvas tempCanvas = new Canvas(cachedBitmap);
			clipPath.reset();
	        // The corners are rounded with a 2 px radius.
	        clipPath.addRoundRect(progressRect, 2, 2, Path.Direction.CW);
			tempCanvas.clipPath(clipPath);
			gradient.draw(tempCanvas);
		}
		canvas.drawBitmap(cachedBitmap, 0, 0, null);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (cachedBitmap != null) {
			// After a detach, the next onDraw rebuilds the bitmap because the cache is null.
			cachedBitmap.recycle();
			cachedBitmap = null;
		}
	}
}
