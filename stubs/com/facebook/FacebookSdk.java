// Stand-in for the Facebook SDK entry (com.facebook.FacebookSdk): called members only.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
    }
}
