/*
 * Draws one line of black text over the image at a point given as fractions of the view's width
 * and height, read from layout attributes. The position is recomputed on every size change.
 */
package com.belvoto.transfer.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.belvoto.R;

public class TextOverImageView extends RatioImageView {
	private float xRatio;
	private float yRatio;
	private Paint paint;
	private int textX;
	private int textY;
	private String text;
	private float fontHeight;
	private float fontBottom;

	public TextOverImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TextOverImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray ar = context.obtainStyledAttributes(attrs, R.styleable.TextOverImageView);
		// Fractions of width and height, both defaulting to 0 when the attribute is absent.
		xRatio = ar.getFloat(0, 0);
		yRatio = ar.getFloat(1, 0);
		ar.recycle();

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setTextSize(getResources().getDimensionPixelSize(R.dimen.over_image_text_size));
		float fontTop = paint.getFontMetrics().top;
		fontBottom = paint.getFontMetrics().bottom;
		fontHeight = fontBottom - fontTop;
	}

	public void setText(String text) {
		// Null or empty text is ignored, so once shown the text cannot be cleared this way; an
		// unchanged value skips the redraw.
		if (!TextUtils.equals(this.text, text) && !TextUtils.isEmpty(text)) {
			this.text = text;
			invalidate();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// textX marks the left end of the text.
		textX = (int) (w * xRatio);
		// Puts the text's vertical centre at h × yRatio. With h 200, yRatio 0.5, font top −30 and
		// bottom 8, the baseline is 100 + 19 − 8 = 111, and the glyphs span 81 to 119.
		textY = (int) (h * yRatio + fontHeight / 2 - fontBottom);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (text != null) {
			canvas.drawText(text, textX, textY, paint);
		}
	}
}
