/*
 * Helpers that detach a dialog's listeners and make the input method release an activity's window,
 * ignoring null dialogs and reflective failures.
 */
package com.belvoto.transfer.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.IBinder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Method;

public final class DialogHelper {

    /**
     * Null does nothing; otherwise all four listeners are removed so the dialog stops calling back
     * into its owner.
     */
    public static void clearDialogListeners(Dialog dialog) {
        if (dialog != null) {
            dialog.setOnDismissListener(null);
            dialog.setOnShowListener(null);
            dialog.setOnKeyListener(null);
            dialog.setOnCancelListener(null);
        }
    }

    // Makes the input method manager let go of this activity's window through its hidden methods.
    public static void hideSoftKeyboard(Activity activity) {
        IBinder token = activity.getWindow().getDecorView().getWindowToken();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            Method method = InputMethodManager.class.getMethod("windowDismissed", IBinder.class);
            ReflectionUtils.invokeSafely(method, imm, token);
        } catch (Exception e) {
        }
        // A separate try block lets this second call run even when the first method is missing.
        try {
            Method method = InputMethodManager.class.getMethod("startGettingWindowFocus", View.class);
            // Wrapping null in an array passes one null View argument; a bare null would be taken
            // as the varargs array itself.
            ReflectionUtils.invokeSafely(method, imm, new Object[]{null});
        } catch (Exception e) {
        }
    }
}
