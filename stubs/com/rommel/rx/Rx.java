// Stand-in for the maker's com.rommel.rx SDK (Rx.init): nothing to initialise here.
package com.rommel.rx;

import android.content.Context;

public final class Rx {
    private Rx() {
    }

    public static void init(Context context) {
    }
}
