/*
 * Shows a short white text tip inside a speech bubble drawn by BubbleShadowDrawable, with the
 * arrow at the given 0..1 position. Taps on the tip are reported to an optional listener.
 */
package com.belvoto.transfer.widget;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public final class TipPopupWindow extends PopupWindow {

    private final TextView textView;

    public TipPopupWindow(Context context, float arrowPosition) {
        super(context);

        textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        textView.setGravity(Gravity.CENTER);
        // The bubble's padding keeps the text inside the bubble and clear of its shadow.
        textView.setBackgroundDrawable(new BubbleShadowDrawable(context, arrowPosition));
        textView.setLayoutParams(new ViewGroup.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        setContentView(textView);

        setHeight(WRAP_CONTENT);
        setWidth(WRAP_CONTENT);
        // With no popup background, only the bubble shows.
        setBackgroundDrawable(null);
        setOutsideTouchable(true);

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so it can be assigned after construction.
                if (listener != null) {
                    listener.onTipClick(TipPopupWindow.this);
                }
            }
        });
    }

    public TipPopupWindow(Context context) {
        this(context, 0.5f);
    }

    public void showText(String text) {
        textView.setText(text);
        // update re-lays out a popup that is already showing, so it resizes to fit the new text.
        update();
    }

    public TipClickListener listener;

    public interface TipClickListener {
        void onTipClick(PopupWindow popupWindow);
    }
}
