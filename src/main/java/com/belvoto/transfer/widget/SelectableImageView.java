/*
 * Image view that paints highlightColor over its drawn image while it is selected.
 */
package com.belvoto.transfer.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.belvoto.R;

public class SelectableImageView extends ImageView {

    private int highlightColor = getResources().getColor(R.color.half_black);

    public SelectableImageView(Context context) {
        this(context, null);
    }

    public SelectableImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SelectableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // Forces a redraw, so the overlay appears or disappears as soon as the state changes.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Anything thrown while drawing is caught and ignored, so no error leaves onDraw.
        try {
            super.onDraw(canvas);
            if (isSelected()) {
                // Fills the whole canvas after the image is drawn, so the colour lies over it.
                canvas.drawColor(highlightColor);
            }
        } catch (Throwable ignore) {
        }
    }
}
