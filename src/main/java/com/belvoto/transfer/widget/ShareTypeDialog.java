/*
 * Offers three ways to share, each as a row with an icon, title and description, and reports the
 * chosen one through ShareTypeListener. bindOption fills each row from resource ids and makes it
 * clickable. Any click, on a row or on the OK button, dismisses the dialog, and a row click first
 * calls its listener method.
 */
package com.belvoto.transfer.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvoto.R;
import com.belvoto.transfer.TheApplication;

/**
 * 分享方式对话框
 *
 */
public final class ShareTypeDialog extends Dialog implements android.view.View.OnClickListener{
    /**
     * May be null; each row click checks it before calling.
     */
    ShareTypeListener listener;

    public ShareTypeDialog(Context context, ShareTypeListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_choose_share_type);

        // OK has no case of its own in onClick, so it only dismisses.
        findViewById(R.id.btnOK).setOnClickListener(this);

        bindOption(R.id.vFacebook, R.drawable.icon_facebook,
                R.string.facebook, R.string.choose_share_type_bluetooth_type_desc);
        bindOption(R.id.vSmsType, R.drawable.icon_message,
                R.string.choose_share_type_sms_type, R.string.choose_share_type_sms_type_desc);
        bindOption(R.id.vEmailType, R.drawable.icon_email,
                R.string.choose_share_type_email_type, R.string.choose_share_type_email_type_desc);

        // 设置对话框的尺寸
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = TheApplication.screenWidth
                - getContext().getResources().getDimensionPixelSize(R.dimen.dialog_margin_horizontal) * 2;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);

        setCanceledOnTouchOutside(true);
        setCancelable(true);
    }

    /**
     * vId is the row container; its child views are found inside it, so every row must contain
     * ivItemIcon, tvItemTitle and tvItemContent.
     */
    private void bindOption(int vId, int res, int titleRes, int contentRes) {
        View view = findViewById(vId);
        view.setOnClickListener(this);
        ((ImageView) view.findViewById(R.id.ivItemIcon)).setImageResource(res);
        ((TextView) view.findViewById(R.id.tvItemTitle)).setText(titleRes);
        TextView textView = ((TextView) view.findViewById(R.id.tvItemContent));
        // A contentRes of 0 hides the description line instead of showing an empty one.
        if (contentRes != 0) {
            textView.setText(contentRes);
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.vFacebook:
                if (listener != null) {
                    listener.onFacebookClick();
                }
                break;
            case R.id.vSmsType:
                if (listener != null) {
                    listener.onSmsClick();
                }
                break;
            case R.id.vEmailType:
                if (listener != null) {
                    listener.onEmailClick();
                }
                break;
            default:
                break;
        }
        // Runs after the switch, so the dialog closes whatever was clicked.
        dismiss();
    }

    public interface ShareTypeListener{
        public void onFacebookClick();
        public void onSmsClick();
        public void onEmailClick();
    }
}
