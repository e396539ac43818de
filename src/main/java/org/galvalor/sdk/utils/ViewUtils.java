package org.galvalor.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;

/**
 * Shows the lock screen's popups (clean animation, result, settings menu) in their own windows.
 */
public final class ViewUtils {

    /** Adds the view full screen in a window of the context (the lock screen's activity). */
    public static void showInWindow(View view, Context context) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.format = PixelFormat.TRANSLUCENT;
        params.flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        params.type = windowType(context);
        addToWindow(view, params, context);
    }

    public static void addToWindow(View view, WindowManager.LayoutParams params) {
        if (params != null && params.type == WindowManager.LayoutParams.TYPE_APPLICATION) {
            params.type = windowType(view.getContext());
        }
        addToWindow(view, params, view.getContext());
    }

    private static void addToWindow(View view, WindowManager.LayoutParams params, Context context) {
        if (view.getParent() != null) {
            return;
        }
        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.addView(view, params);
        } catch (Exception ignored) {
        }
    }

    /** Removes the view from its parent view, or from the window it was added to. */
    public static void removeFromParent(View view) {
        if (view == null) {
            return;
        }
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        } else if (parent != null || view.isAttachedToWindow()) {
            try {
                WindowManager wm = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
                wm.removeViewImmediate(view);
            } catch (Exception ignored) {
            }
        }
    }

    public static void dismissView(View view) {
        removeFromParent(view);
    }

    /** A panel over the activity when there is one, else an overlay window. */
    private static int windowType(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            Context base = ((ContextWrapper) context).getBaseContext();
            if (base == context) {
                break;
            }
            context = base;
        }
        if (context instanceof Activity) {
            return WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        }
        return Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
    }
}
