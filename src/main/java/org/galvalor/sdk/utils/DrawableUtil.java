/*
 * Tints a drawable with a single color through the support-library compat wrapper.
 */
package org.galvalor.sdk.utils;

import android.graphics.drawable.Drawable;

/**
 * Drawable 工具
 */
public final class DrawableUtil {

    public static Drawable tint(Drawable src, int tintColor) {
        // mutate keeps the tint from reaching other drawables that share the same constant state.
        Drawable wrapDrawable = android.support.v4.graphics.drawable.DrawableCompat.wrap(src.mutate());
        android.support.v4.graphics.drawable.DrawableCompat.setTint(wrapDrawable, tintColor);
        return wrapDrawable;
    }
}
