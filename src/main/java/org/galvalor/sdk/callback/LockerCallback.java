/*
 * Declares a listener that receives locker event codes along with a context.
 */
package org.galvalor.sdk.callback;

import android.content.Context;

public interface LockerCallback {
    void onLockerEvent(Context context, int event);
}
