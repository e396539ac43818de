// Stand-in for the maker's obfuscated request-parameter encoder org.a.a.e.k (IntentHelper.urlEncode):
// a(text, salt) salts the text, a(text) makes it transport-safe. The maker's scheme is not in the repo;
// this stand-in appends nothing (identity) and Base64-encodes, which the local stub server can read back.
package org.a.a.e;

import android.util.Base64;

public final class k {
    private k() {
    }

    public static String a(String text, String salt) {
        return text;
    }

    public static String a(String text) {
        try {
            return Base64.encodeToString(text.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (Exception e) {
            return text;
        }
    }
}
