/*
 * A TextView that handles its own touches. A press sets a flag that onDraw shows as a dark
 * translucent overlay, release performs the click, and cancel only clears the flag. While disabled
 * the view is dimmed and takes in all touches without acting on them. The initial enabled state
 * comes from the first attribute of the CommonImageButton styleable.
 */
package com.belvoto.transfer.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.belvoto.R;

public class CommonTextView extends TextView {
    /**
     * Black with alpha 0x40, about 25% opacity.
     */
    private static final int PRESSED_COLOR = Color.parseColor("#40000000");

    private boolean enabled;
    private int overlayColor = PRESSED_COLOR;
    private boolean pressed = false;

    public CommonTextView(Context context) {
        this(context, null);
    }

    public CommonTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommonTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CommonImageButton);
        setEnabled(a.getBoolean(0, true));
        a.recycle();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true still consumes the event, so nothing reaches click listeners or parents
        // while disabled.
        if (!isEnabled()) return true;

        boolean oldPressed = pressed;
        final int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                break;

            case MotionEvent.ACTION_UP:
                // The click fires only on up, then shares the cancel path to clear the press.
                // ACTION_MOVE is ignored, so dragging off the view does not clear it.
                performClick();
                // fall through
            case MotionEvent.ACTION_CANCEL:
                pressed = false;
                overlayColor = PRESSED_COLOR;
                break;
        }

        // Redraws only when the pressed flag actually flips.
        if (oldPressed != pressed) {
            invalidate();
        }

        return true;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.enabled = enabled;
        if (enabled) {
            setAlpha(1.0f);
        } else {
            setAlpha(0.2f);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (enabled && pressed) {
            // Drawn after super.onDraw, so the overlay tints over the text.
            canvas.drawColor(overlayColor);
        }
    }
}
