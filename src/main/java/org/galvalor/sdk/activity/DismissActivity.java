package org.galvalor.sdk.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

import org.galvalor.sdk.fragment.view.LockerMainView;

/**
 * The charging lock screen's activity: shows a LockerMainView over the keyguard; dismiss() closes
 * the one that is showing.
 */
public class DismissActivity extends Activity {
    private static WeakReference<DismissActivity> current;

    private LockerMainView lockerView;

    public static void launch(Context context) {
        Intent intent = new Intent(context, DismissActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    public static void dismiss() {
        DismissActivity activity = current != null ? current.get() : null;
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        current = new WeakReference<>(this);
        lockerView = new LockerMainView(this);
        setContentView(lockerView);
    }

    /** The lock screen is left by swiping, not by the back or menu keys. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        if (lockerView != null) {
            lockerView.release();
            lockerView = null;
        }
        if (current != null && current.get() == this) {
            current = null;
        }
        super.onDestroy();
    }
}
