package com.belvoto.transfer.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.facebook.ads.NativeAd;

import java.util.HashMap;

/**
 * Base class for views that show a native ad and load its images with Volley.
 */
public abstract class BaseAdView extends FrameLayout {
    private ImageLoader imageLoader;
    /**
     * One entry per image URL, kept until the view is detached.
     */
    private HashMap<String, ImageLoader.ImageContainer> pendingRequests = new HashMap<>();
    private ImageLoader.ImageListener imageListener = new ImageLoader.ImageListener() {
        @Override
        public final void onResponse(ImageLoader.ImageContainer container, boolean isImmediate) {
            Bitmap bitmap = container.getBitmap();
            // When the image is not cached, Volley first calls back immediately without a bitmap.
            // That call is skipped, and the later one delivers the image.
            if (!isImmediate || bitmap != null) {
                onIconLoaded(container.getRequestUrl(), bitmap);
            }
        }

        @Override
        public final void onErrorResponse(VolleyError error) {
            // ignore
        }
    };

    /**
     * Constructs a BaseAdView.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     */
    public BaseAdView(Context context) {
        super(context);
    }

    /**
     * Constructs a BaseAdView.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     * @param attrs   The attributes of the XML tag that is inflating the view.
     */
    public BaseAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructs a BaseAdView
     *
     * @param context  The Context the view is running in, through which it can
     *                 access the current theme, resources, etc.
     * @param attrs    The attributes of the XML tag that is inflating the view.
     * @param defStyle An attribute in the current theme that contains a
     *                 reference to a style resource that supplies default values for
     *                 the view
     */
    public BaseAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Called when an ad image has been loaded.
     * You can get the image with {@code icon} parameter, and image url with {@code url} parameter.
     *
     * @param url  Ad image url
     * @param icon Ad image bitmap
     */
    protected void onIconLoaded(String url, Bitmap icon) {

    }

    /**
     * Volley does the image loading.
     *
     * @param url Ad image url
     */
    protected final void loadImage(String url) {
        // Nothing is requested without a loader, or for a null or empty URL.
        if (imageLoader == null || TextUtils.isEmpty(url)) {
            return;
        }
        ImageLoader.ImageContainer oldContainer = pendingRequests.get(url);
        // An earlier request for the same URL is passed to a() before its entry is replaced.
        if (oldContainer != null) {
            oldContainer.cancelRequest();
        }
        ImageLoader.ImageContainer newContainer = imageLoader.get(url, imageListener);
        pendingRequests.put(url, newContainer);
    }

    /**
     * Set your imageloader to load the image
     *
     * @param imageLoader the imageloader which will be used to load the ad image
     */
    public void setImageLoader(ImageLoader imageLoader) {
        // Affects only later loadImage calls; images requested before are not requested again.
        this.imageLoader = imageLoader;
    }

    /**
     * Set the ad for this view; implementations register the view for interaction.
     *
     * @param nativeAd The certain ad that will be shown
     */
    public abstract void setNativeAd(NativeAd nativeAd);

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Every pending container is passed to a() and the map is emptied before the ad is
        // released, so a reattached view needs setNativeAd again.
        for (ImageLoader.ImageContainer container : pendingRequests.values()) {
            container.cancelRequest();
        }
        pendingRequests.clear();
        destroyAd();
    }

    /**
     * Called from onDetachedFromWindow, so implementations must tolerate repeated calls and an
     * absent ad.
     */
    public abstract void destroyAd();
}
