package org.galvalor.sdk.utils;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvoto.R;

import org.galvalor.stark.nativeads.NativeAd2;

/**
 * The boost result window: how much memory was freed, with room for an ad card below (hidden
 * while there is no ad).
 */
public class ChargingLockerAdView extends FrameLayout {
    public Context context;
    public boolean showFlag;
    public NativeAd2 nativeAd;
    public TextView cleanTitleView;
    public TextView cleanSummaryView;
    public ImageView appIconView;
    public TextView adLabelView;
    public View adLayout;
    public ImageView bannerView;
    public ImageView adIconView;
    public Button actionButton;
    public TextView adTitleView;
    public TextView adSummaryView;
    public View adContentView;

    public ChargingLockerAdView(Context context) {
        super(context);
        this.context = context;
        inflate(context, R.layout.charginglocker_ad_clean_result, this);
        cleanTitleView = (TextView) findViewById(R.id.clean_title);
        cleanSummaryView = (TextView) findViewById(R.id.clean_summary);
        appIconView = (ImageView) findViewById(R.id.clean_app_icon);
        adLabelView = (TextView) findViewById(R.id.ad_label);
        adLayout = findViewById(R.id.ad_layout);
        bannerView = (ImageView) findViewById(R.id.banner);
        adIconView = (ImageView) findViewById(R.id.imageView_icon);
        actionButton = (Button) findViewById(R.id.action);
        adTitleView = (TextView) findViewById(R.id.textView_title);
        adSummaryView = (TextView) findViewById(R.id.textView_summary);
        adContentView = findViewById(R.id.ad_content);
    }

    public void setShowFlag(boolean showFlag) {
        this.showFlag = showFlag;
    }

    public void dismiss() {
        showFlag = false;
        ViewUtils.removeFromParent(this);
    }

    /** Closes the window and lets go of the ad (the lock screen is closing). */
    public void release() {
        dismiss();
        if (nativeAd != null) {
            nativeAd.clear(this);
            nativeAd = null;
        }
    }
}
