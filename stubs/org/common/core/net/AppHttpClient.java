// Stand-in for the maker's org.common.core.net.AppHttpClient: an Apache DefaultHttpClient with timeouts.
package org.common.core.net;

import org.apache.http.HttpRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class AppHttpClient extends DefaultHttpClient {

    public void setTimeouts(int connectTimeout, int readTimeout) {
        HttpParams params = getParams();
        HttpConnectionParams.setConnectionTimeout(params, connectTimeout);
        HttpConnectionParams.setSoTimeout(params, readTimeout);
    }

    /** Closes the client's connections. */
    public void shutdown() {
        getConnectionManager().shutdown();
    }

    /** Headers every request of the app carries. */
    public static void prepareRequest(HttpRequest request) {
        request.addHeader("Accept-Encoding", "gzip");
    }
}
