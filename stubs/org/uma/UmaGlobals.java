// Stand-in for the maker's org.uma globals holder (org.uma.UmaGlobals; also named org.uma.ContextHolder,
// callers point here): the application context for the lock-screen modules.
package org.uma;

import android.content.Context;

public final class UmaGlobals {
    public static Context context;

    private UmaGlobals() {
    }
}
