// Stand-in for the maker's org.report.core.env.HttpUtils: whether a reply is gzip-encoded.
package org.report.core.env;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public final class HttpUtils {
    private HttpUtils() {
    }

    public static boolean isGzipped(HttpResponse response) {
        final Header h = response.getFirstHeader("Content-Encoding");
        return h != null && h.getValue() != null && h.getValue().toLowerCase().contains("gzip");
    }
}
