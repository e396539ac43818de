/*
 * Checks by reflection whether app operation 24 is allowed for the calling uid and this package,
 * treating any lookup or call failure as not granted.
 */
package org.galvalor.sdk.utils;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Binder;
import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Method;

public final class AppOpsChecker {
    public static boolean hasPermission(Context context) {
        boolean isGranted = false;
        int checkingResult;
        // Resolves checkOp(int, int, String) reflectively; if it cannot be found the check reports
        // false.
        Method method = FileUtils.getMethod(AppOpsManager.class, "checkOp", new Class[] {
                int.class, int.class, String.class
        });

        try {
            if (method != null && !TextUtils.isEmpty(context.getPackageName())) {
                AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                // Binder.getCallingUid returns this process's own uid when not inside a binder
                // call.
                checkingResult = ((Integer) FileUtils.invoke(appOpsManager, method, Integer.valueOf(24),
                                                             Integer.valueOf(Binder.getCallingUid()),
                                                             context.getPackageName())).intValue();

                // MODE_ALLOWED grants; result 3 grants only above API 22; any other mode denies.
                if (checkingResult == AppOpsManager.MODE_ALLOWED) {
                    isGranted = true;
                } else if (checkingResult == 3) {
                    // MODE_DEFAULT counts as granted above API 22
                    isGranted = Build.VERSION.SDK_INT > 22;
                } else {
                    isGranted = false;
                }
            } else {
                isGranted = false;
            }
        } catch (Exception e) {
            // A failed invocation or a null result that fails to unbox also ends here as false.
            isGranted = false;
        }
        return isGranted;
    }
}
