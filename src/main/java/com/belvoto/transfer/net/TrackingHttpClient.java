package com.belvoto.transfer.net;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.client.AuthenticationHandler;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.RequestDirector;
import org.apache.http.client.UserTokenHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpProcessor;
import org.apache.http.protocol.HttpRequestExecutor;

/**
 * DefaultHttpClient that keeps the director it last created, so callers can read the remote
 * address and timings of the most recent request.
 */
public final class TrackingHttpClient extends DefaultHttpClient {

    /**
     * Null until the first request; until then the getters return null or -1.
     */
    private TimingRequestDirector director = null;

    public static void addDefaultHeaders(HttpUriRequest request) {
        request.setHeader("Accept-Encoding", "gzip");
        request.setHeader("Accept-Charset", "utf-8");
        request.setHeader("Accept", "*/*");
        request.setHeader("Cache-Control", "no-cache");
        request.setHeader("Pragma", "no-cache");
    }
    
    /**
     * A new director replaces the old one for each request. With concurrent requests on one
     * client, the getters may describe a different request than the caller's.
     */
    @Override
	protected final RequestDirector createClientRequestDirector(
			HttpRequestExecutor requestExecutor,
			ClientConnectionManager connectionManager,
			ConnectionReuseStrategy reuseStrategy,
			ConnectionKeepAliveStrategy keepAliveStrategy,
			HttpRoutePlanner routePlanner,
			HttpProcessor httpProcessor,
			HttpRequestRetryHandler retryHandler,
			RedirectHandler redirectHandler,
			AuthenticationHandler targetAuthHandler,
			AuthenticationHandler proxyAuthHandler,
			UserTokenHandler userTokenHandler,
			HttpParams params) {
        // 主要用于记录连接和响应开销的时间
        director = new TimingRequestDirector(
        		requestExecutor,
        		connectionManager,
        		reuseStrategy,
        		keepAliveStrategy,
        		routePlanner,
        		httpProcessor,
        		retryHandler,
        		redirectHandler,
        		targetAuthHandler,
        		proxyAuthHandler,
        		userTokenHandler,
        		params);
        return director;
	}

    public final String getRemoteHost() {
    	if (director != null && director.remoteAddress != null) {
    		return director.remoteAddress.getHostAddress();
    	} else {
    		return null;
    	}
    }
    
	public final long getConnectMillis() {
		// -1 means no request has run yet, or the last one never reached a connection.
		return director != null ? director.connectMillis : -1;
	}
	
	public final long getResponseMillis() {
		return director != null ? director.responseMillis : -1;
	}
}
