/*
 * Base dialog with no title. Whenever its content changes, it stretches its window to the screen
 * width less a margin on each side and dims what lies behind it. It can be cancelled with back or
 * an outside touch.
 */
package com.belvoto.transfer.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.belvoto.R;
import com.belvoto.transfer.TheApplication;

public class FullWidthDialog extends Dialog {

    protected final Resources resources;

    public FullWidthDialog(Context context) {
        super(context);
        resources = context.getResources();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        applyWindowLayout();
    }

    protected final void applyWindowLayout() {
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(0));
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.dimAmount = 0.5f;
        // e.g. 1080 − 2 × 40 = 1000 px wide.
        layoutParams.width = TheApplication.screenWidth
            - resources.getDimensionPixelSize(R.dimen.dialog_margin_horizontal) * 2;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
    }

    @Override
    public void dismiss() {
        // Skips the framework call when the dialog is not showing, so calling dismiss twice
        // reaches Dialog.dismiss only once.
        if (isShowing()) {
            super.dismiss();
        }
    }
}
