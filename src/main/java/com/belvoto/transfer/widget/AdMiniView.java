/*
 * Compact native-ad card with an icon, a title and an install button. setNativeAd fills these from
 * the ad and asks the base class to load the icon URL. The loaded bitmap comes back through
 * onIconLoaded and is shown only if its URL still matches the current ad's icon. destroyAd
 * releases the ad, and the base class also calls it when the view is detached.
 */
package com.belvoto.transfer.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.ads.NativeAd;
import com.belvoto.R;
import com.belvoto.transfer.TheApplication;

import common.drawable.PlaceholderDrawable;

public class AdMiniView extends BaseAdView {

    private NativeAd nativeAd = null;

    private TextView titleView;

    private ImageView iconView;
    /**
     * This is static, so every instance shares one drawable built from the application context; it
     * stays visible until an icon bitmap arrives.
     */
    private static Drawable placeholderIcon = new PlaceholderDrawable(TheApplication.instance);

    private Button installButton;

    public AdMiniView(Context context) {
        super(context);
        initViews(context);
    }

    public AdMiniView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public AdMiniView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    @Override
    protected final void onIconLoaded(String url, Bitmap icon) {
        if (nativeAd != null && nativeAd.getAdIcon() != null
                && TextUtils.equals(url, nativeAd.getAdIcon().getUrl())) {
            iconView.setImageBitmap(icon);
        }
    }

    private void initViews(Context context) {
        inflate(context, R.layout.layout_mini_card_ads, this);

        iconView = (ImageView) findViewById(R.id.imageView_icon);
        iconView.setImageDrawable(placeholderIcon);

        titleView = (TextView) findViewById(R.id.title);

        installButton = (Button) findViewById(R.id.button_install);
    }

    @Override
    public void setNativeAd(NativeAd nativeAd) {
        // A null argument does not clear the current ad. The view is then filled again from the ad
        // it already holds, or left unchanged if it holds none.
        if (nativeAd != null) {
            this.nativeAd = nativeAd;
        }

        if (this.nativeAd != null) {
            setVisibility(View.VISIBLE);

            if (this.nativeAd.getAdTitle() != null) {
                titleView.setText(this.nativeAd.getAdTitle());
            }

            if (this.nativeAd.getAdCallToAction() != null) {
                installButton.setText(this.nativeAd.getAdCallToAction());
            }

            // Loads the image for the ad icon.
            if (this.nativeAd.getAdIcon() != null) {
                loadImage(this.nativeAd.getAdIcon().getUrl());
            }

            // Registers this whole view with the ad; destroyAd undoes this with unregisterView.
            this.nativeAd.registerViewForInteraction(this);
        }
    }

    @Override
    public final void destroyAd() {
        // The listener is cleared before the ad is unregistered and destroyed. Nulling the field
        // makes a second call do nothing and makes onIconLoaded ignore late results.
        if (nativeAd != null) {
            nativeAd.setAdListener(null);
            nativeAd.unregisterView();
            nativeAd.destroy();
            nativeAd = null;
        }
    }
}
