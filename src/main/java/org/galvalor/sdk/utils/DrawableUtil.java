package org.galvalor.sdk.utils;

import android.graphics.drawable.Drawable;

/**
 * Drawable 工具
 */
public final class DrawableUtil {

    public static Drawable tint(Drawable src, int tintColor) {
        // mutate() keeps the tint from reaching other drawables that share the same state.
        Drawable wrapDrawable = android.support.v4.b.a.a_2.b(src.mutate());
        android.support.v4.b.a.a_2.a(wrapDrawable, tintColor);
        return wrapDrawable;
    }
}
