/*
 * An ImageView with a clickable background set at construction. It drops to 20% opacity when
 * disabled and goes back to full opacity when enabled.
 */
package com.belvoto.transfer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.belvoto.R;

public class CommonImageButton extends ImageView {

    public CommonImageButton(Context context) {
        this(context, null);
    }

    public CommonImageButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommonImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The other constructors chain here, so every instance gets this background.
        setBackgroundResource(R.drawable.bg_clickable_view);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) {
            setAlpha(1.0f);
        } else {
            setAlpha(0.2f);
        }
    }
}
