/*
 * Full native-ad card with a cover banner, an icon, a title, a body and a call-to-action button;
 * an XML attribute can choose its layout. setNativeAd resets both images to placeholders, fills
 * the texts, and requests the icon and cover URLs through the base class loader. onIconLoaded
 * sends each returned bitmap to the icon or the banner by comparing its URL with the current ad's
 * URLs. destroyAd releases the ad, and the base class also runs it on detach.
 */
package com.belvoto.transfer.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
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

public class AdView extends BaseAdView {

    /**
     * Default layout, replaced in initViews when the XML sets the first attribute of the AdView
     * styleable.
     */
    private int layoutRes = R.layout.layout_card_ads;

    private NativeAd nativeAd = null;

    private TextView titleView;
    private TextView summaryView;

    private ImageView bannerView;
    /**
     * Both placeholders are static, so all AdView instances share the same two drawable objects.
     */
    private static PlaceholderDrawable placeholderBanner = new PlaceholderDrawable(TheApplication.instance);

    private ImageView iconView;
    private static PlaceholderDrawable placeholderIcon = new PlaceholderDrawable(TheApplication.instance);

    private Button installButton;

    public AdView(Context context) {
        super(context);
        initViews(context, null);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    public AdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context, attrs);
    }

    private void initViews(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AdView);
            try {
                // Index 0 is the first attribute of R.styleable.AdView, and the fallback keeps the
                // default layout. It must be read before inflate, because the chosen layout is the
                // one that gets inflated.
                layoutRes = typedArray.getResourceId(0, R.layout.layout_card_ads);
            } finally {
                typedArray.recycle();
            }
        }
        inflate(context, layoutRes, this);

        bannerView = (ImageView) findViewById(R.id.banner);

        iconView = (ImageView) findViewById(R.id.imageView_icon);

        titleView = (TextView) findViewById(R.id.title);

        summaryView = (TextView) findViewById(R.id.summary);

        installButton = (Button) findViewById(R.id.button_install);
    }

    @Override
    protected final void onIconLoaded(String url, Bitmap icon) {
        if (nativeAd != null) {
            // The cover image's URL, requested in setNativeAd, goes to the banner. Results arriving
            // once the ad is gone, or for another ad's images, are dropped.
            if (nativeAd.getAdIcon() != null && TextUtils.equals(url, nativeAd.getAdIcon().getUrl())) {
                iconView.setImageBitmap(icon);
            } else if (nativeAd.getAdCoverImage() != null && TextUtils.equals(url, nativeAd.getAdCoverImage().getUrl())) {
                bannerView.setImageBitmap(icon);
            }
        }
    }

    @Override
    public void setNativeAd(NativeAd nativeAd) {
        if (nativeAd != null) {
            this.nativeAd = nativeAd;
        }

        if (this.nativeAd != null) {
            // Placeholders are set on every call, so images from an earlier ad do not stay on
            // screen while the new ones load.
            bannerView.setImageDrawable(placeholderBanner);
            iconView.setImageDrawable(placeholderIcon);

            setVisibility(View.VISIBLE);

            if (this.nativeAd.getAdTitle() != null) {
                titleView.setText(this.nativeAd.getAdTitle());
            }

            if (this.nativeAd.getAdBody() != null) {
                summaryView.setText(this.nativeAd.getAdBody());
            }

            if (this.nativeAd.getAdCallToAction() != null) {
                installButton.setText(this.nativeAd.getAdCallToAction());
            }

            if (this.nativeAd.getAdIcon() != null) {
                loadImage(this.nativeAd.getAdIcon().getUrl());
            }

            // If the icon and the cover share a URL, this second loadImage cancels the first
            // request. onIconLoaded then sends the bitmap only to the icon, because that branch is
            // checked first.
            if (this.nativeAd.getAdCoverImage() != null) {
                loadImage(this.nativeAd.getAdCoverImage().getUrl());
            }

            this.nativeAd.registerViewForInteraction(this);
        }
    }

    @Override
    public final void destroyAd() {
        if (nativeAd != null) {
            nativeAd.setAdListener(null);
            nativeAd.unregisterView();
            nativeAd.destroy();
            nativeAd = null;
        }
    }
}
