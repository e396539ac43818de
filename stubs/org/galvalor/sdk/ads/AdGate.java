// Stand-in for the lock-screen SDK's ad gate (org.galvalor.sdk.ads.AdGate): this build carries no ad network,
// so ads are always blocked and no ad request is made.
package org.galvalor.sdk.ads;

import android.content.Context;

public final class AdGate {
    private static final AdGate INSTANCE = new AdGate();

    private AdGate() {
    }

    public static AdGate getInstance(Context context) {
        return INSTANCE;
    }

    public boolean isBlocked() {
        return true;
    }
}
