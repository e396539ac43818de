package org.galvalor.sdk.view;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import org.galvalor.sdk.utils.BlurUtil;

/**
 * Makes the lock screen's background: the wallpaper, shrunk and blurred; a dark colour where the
 * wallpaper cannot be read.
 */
public final class BlurManagerFactory {

    public static BlurManager create(Context context) {
        return new BlurManager(context.getApplicationContext());
    }

    public static final class BlurManager {
        final Context context;

        BlurManager(Context context) {
            this.context = context;
        }

        public Drawable createBackground() {
            try {
                Drawable wallpaper = WallpaperManager.getInstance(context).getDrawable();
                if (wallpaper != null && wallpaper.getIntrinsicWidth() > 0 && wallpaper.getIntrinsicHeight() > 0) {
                    int w = Math.max(1, wallpaper.getIntrinsicWidth() / 8);
                    int h = Math.max(1, wallpaper.getIntrinsicHeight() / 8);
                    Bitmap small = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    wallpaper.setBounds(0, 0, w, h);
                    wallpaper.draw(new Canvas(small));
                    Bitmap blurred = BlurUtil.blur(small, 5);
                    if (blurred != null) {
                        return new BitmapDrawable(context.getResources(), blurred);
                    }
                }
            } catch (Throwable ignored) {
            }
            return new ColorDrawable(Color.parseColor("#ff1d2733"));
        }
    }
}
