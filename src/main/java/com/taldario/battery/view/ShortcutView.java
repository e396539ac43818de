package com.taldario.battery.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvoto.R;

/**
 * One switch of the lock screen's shortcut panel: icon on a round background and a label; the
 * background is lit while the switch is on. Icon and label come from android:src / android:text.
 */
public class ShortcutView extends FrameLayout {
    private static final int[] ATTRS = {android.R.attr.src, android.R.attr.text};

    private final ImageView bgView;
    private final ImageView iconView;
    private final TextView labelView;

    public ShortcutView(Context context) {
        this(context, null);
    }

    public ShortcutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.charginglocker_sl_switcher_view, this);
        bgView = (ImageView) findViewById(R.id.sl_switcher_bg);
        iconView = (ImageView) findViewById(R.id.sl_switcher_icon);
        labelView = (TextView) findViewById(R.id.sl_switcher_label);
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        Drawable icon = a.getDrawable(0);
        if (icon != null) {
            iconView.setImageDrawable(icon);
        }
        CharSequence label = a.getText(1);
        if (label != null) {
            labelView.setText(label);
        }
        a.recycle();
        setSwitcherState(false);
    }

    public void setSwitcherState(boolean on) {
        bgView.setAlpha(on ? 1f : 0.3f);
        iconView.setAlpha(on ? 1f : 0.6f);
    }

    public void setSwitcherLabel(String label) {
        labelView.setText(label);
    }

    public void setSwitcherIcon(int resId, boolean on) {
        iconView.setImageResource(resId);
        setSwitcherState(on);
    }
}
