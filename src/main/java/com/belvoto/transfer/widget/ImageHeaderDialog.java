/*
 * Shows a banner image, a title, a body text and one bottom button. The caller sets values through
 * the chained setters and imageRes before the dialog is shown. onCreate applies only the values
 * that were given and keeps the layout defaults for the rest. The button dismisses the dialog and
 * then notifies ImageHeaderListener.
 */
package com.belvoto.transfer.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.belvoto.R;
import com.belvoto.transfer.utils.CommonUtils;

/**
 * 有标题、有内容、有按钮的对话框
 *
 */
public final class ImageHeaderDialog extends FullWidthDialog implements View.OnClickListener {
    private ImageHeaderListener listener;

    private CharSequence content;
    private int contentSize;
    private TextView titleView;
    private TextView contentView;
    private int titleSize;
    private CharSequence title;
    private int titleLineSpacing;

    private RatioImageView bannerView;
    /**
     * Drawable resource id for the banner; 0 keeps the layout's own image. Set it before the
     * dialog is first shown.
     */
    public int imageRes;

    public ImageHeaderDialog(Context context, ImageHeaderListener l) {
        super(context);
        this.listener = l;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_image_header_layout);
        bannerView = (RatioImageView) findViewById(R.id.ivBanner);
        titleView = (TextView) findViewById(R.id.tvTitle);
        contentView = (TextView) findViewById(R.id.tvContent);

        if (imageRes != 0) {
            // The decoded bitmap is wrapped so its corners are rounded with a 2 dp radius.
            Drawable drawable = new RoundedBitmapDrawable(BitmapFactory.decodeResource(
                    resources, imageRes),CommonUtils.dpToPx(getContext(), 2));
            bannerView.setImageDrawable(drawable);
        }
        if (!TextUtils.isEmpty(content)) {
            contentView.setText(content);
        }
        // The stored size is applied in sp units; 0 or less keeps the layout's size.
        if (contentSize > 0) {
            contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, contentSize);
        }
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
        if (titleSize > 0) {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSize);
        }
        
        if (titleLineSpacing > 0) {
            titleView.setLineSpacing(CommonUtils.dpToPx(getContext(), titleLineSpacing), 0f);
        }
        findViewById(R.id.vBottomButton).setOnClickListener(this);
    }

    /**
     * Only stores the values, so it must be called before onCreate runs; it returns this so calls
     * can be chained.
     */
    public ImageHeaderDialog setContent(CharSequence content, int contentSizeDip) {
        this.content = content;
        this.contentSize = contentSizeDip;
        return this;
    }

    public ImageHeaderDialog setTitleText(CharSequence title, int titleSizeDip) {
        this.title = title;
        this.titleSize = titleSizeDip;
        return this;
    }

    @Override
    public void onClick(View v) {
        // Dismisses first, so the listener runs with the dialog already closing.
        dismiss();
        if (listener != null) {
            listener.onButtonClick();
        }
    }

    public static interface ImageHeaderListener {
        public void onButtonClick();
    }
}
