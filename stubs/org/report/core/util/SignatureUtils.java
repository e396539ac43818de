// Stand-in for the maker's org.report.core.util.SignatureUtils: the package's first signing certificate.
package org.report.core.util;

import android.content.pm.Signature;

public final class SignatureUtils {
    private SignatureUtils() {
    }

    public static byte[] toBytes(Signature[] signatures) {
        return signatures == null || signatures.length == 0 ? null : signatures[0].toByteArray();
    }
}
