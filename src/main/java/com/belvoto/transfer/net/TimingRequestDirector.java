package com.belvoto.transfer.net;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.AuthenticationHandler;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.NonRepeatableRequestException;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.UserTokenHandler;
import org.apache.http.client.methods.AbortableHttpRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.BasicManagedEntity;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ClientConnectionRequest;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.ManagedClientConnection;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.client.DefaultRequestDirector;
import org.apache.http.impl.client.EntityEnclosingRequestWrapper;
import org.apache.http.impl.client.RequestWrapper;
import org.apache.http.impl.client.RoutedRequest;
import org.apache.http.impl.client.TunnelRefusedException;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpProcessor;
import org.apache.http.protocol.HttpRequestExecutor;

/**
 * Record the remote address and connection&response time.
 * 
 */
public final class TimingRequestDirector extends DefaultRequestDirector {

	/**
	 * Not reset at the start of execute, so after a failed request it may still hold an earlier
	 * address.
	 */
	protected InetAddress remoteAddress = null;

	/**
	 * -1 means not measured for the current request.
	 */
	protected long connectMillis = -1;
	protected long responseMillis = -1;

	/**
	 * 保存一份供 execute 获取用户令牌
	 */
	private final UserTokenHandler userTokenHandler;

	public TimingRequestDirector(HttpRequestExecutor requestExec,
			ClientConnectionManager conman, ConnectionReuseStrategy reustrat,
			ConnectionKeepAliveStrategy kastrat, HttpRoutePlanner rouplan,
			HttpProcessor httpProcessor,
			HttpRequestRetryHandler retryHandler,
			RedirectHandler redirectHandler,
			AuthenticationHandler targetAuthHandler,
			AuthenticationHandler proxyAuthHandler,
			UserTokenHandler userTokenHandler, HttpParams params) {
		super(requestExec, conman, reustrat, kastrat, rouplan, httpProcessor,
				retryHandler, redirectHandler, targetAuthHandler,
				proxyAuthHandler, userTokenHandler, params);
		this.userTokenHandler = userTokenHandler;
	}

	/**
	 * Runs a request and any redirect or auth follow-ups, reusing one connection where the route
	 * allows. Records timings for the last round.
	 */
	@Override
	public HttpResponse execute(HttpHost target, HttpRequest request,
			HttpContext context) throws HttpException, IOException {
		// 重置统计状态
		connectMillis = -1;
		responseMillis = -1;

		HttpRequest orig = request;
		RequestWrapper origWrapper;
		if (orig instanceof HttpEntityEnclosingRequest) {
			origWrapper = new EntityEnclosingRequestWrapper((HttpEntityEnclosingRequest) orig);
		} else {
			origWrapper = new RequestWrapper(orig);
		}
		origWrapper.setParams(params);

		HttpRoute origRoute = determineRoute(target, origWrapper, context);

		RoutedRequest roureq = new RoutedRequest(origWrapper, origRoute);

		long timeout = ConnManagerParams.getTimeout(params);

		boolean reuse = false;
		boolean done = false;
		try {
			HttpResponse response = null;

			// Taken once before the loop, so follow-ups accumulate. For example, a first round of
			// 300 ms followed by a redirect that connects 50 ms later gives connectMillis 350, not
			// 50.
			final long start = System.currentTimeMillis();
			while (!done) {
				// In this loop, the RoutedRequest may be replaced by a
				// followup request and route. The request and route passed in
				// the method arguments will be replaced. The original request
				// is still available in 'orig'.

				RequestWrapper wrapper = roureq.getRequest();
				HttpRoute route = roureq.getRoute();
				response = null;

				// See if we have a user token bound to the execution context
				Object userToken = context.getAttribute(ClientContext.USER_TOKEN);

				// Allocate connection if needed
				if (managedConn == null) {
					// Allocated only when no connection is held; follow-ups on the same route keep
					// the current one.
					ClientConnectionRequest connRequest = connManager
							.requestConnection(route, userToken);
					if (orig instanceof AbortableHttpRequest) {
						((AbortableHttpRequest) orig)
								.setConnectionRequest(connRequest);
					}
					try {
						// The interrupt becomes an InterruptedIOException, so the IOException
						// handler below discards the connection.
						managedConn = connRequest.getConnection(timeout,
								TimeUnit.MILLISECONDS);
					} catch (InterruptedException interrupted) {
						InterruptedIOException iox = new InterruptedIOException();
						iox.initCause(interrupted);
						throw iox;
					}

					// A stale pooled connection is closed here so the open check below reopens it.
					if (HttpConnectionParams.isStaleCheckingEnabled(params)) {
						if (managedConn.isOpen() && managedConn.isStale()) {
							managedConn.close();
						}
					}
				}

				if (orig instanceof AbortableHttpRequest) {
					((AbortableHttpRequest) orig).setReleaseTrigger(managedConn);
				}

				// Reopen connection if needed
				if (!managedConn.isOpen()) {
					// Fresh connections are opened with params; reused ones only get their socket
					// timeout refreshed.
					managedConn.open(route, context, params);
				} else {
					managedConn
							.setSocketTimeout(HttpConnectionParams.getSoTimeout(params));
				}

				try {
					establishRoute(route, context);
				} catch (TunnelRefusedException ex) {
					// When the proxy refuses the tunnel, its response is returned and timings stay
					// -1.
					response = ex.getResponse();
					break;
				}

				// Measured after the route, including any tunnel, is established and before the
				// request is sent.
				final long connectEnd = System.currentTimeMillis();
				connectMillis = connectEnd - start;
				remoteAddress = managedConn.getRemoteAddress();

				// Reset headers on the request wrapper
				wrapper.resetHeaders();

				// Re-write request URI if needed
				rewriteRequestURI(wrapper, route);

				// Use virtual host if set
				target = (HttpHost) orig.getParams().getParameter(
						ClientPNames.VIRTUAL_HOST);

				if (target == null) {
					target = route.getTargetHost();
				}

				final HttpHost proxy = route.getProxyHost();

				// Populate the execution context
				context.setAttribute(ExecutionContext.HTTP_TARGET_HOST, target);
				context.setAttribute(ExecutionContext.HTTP_PROXY_HOST, proxy);
				context.setAttribute(ExecutionContext.HTTP_CONNECTION,
						managedConn);

				// Run request protocol interceptors
				requestExec.preProcess(wrapper, httpProcessor, context);

				boolean retrying = true;
				IOException cause = null;
				// Each IOException closes the connection and asks retryHandler. A tunnelled route
				// is not reopened here: the loop ends with response null, and the outer loop
				// re-establishes the route.
				while (retrying) {
					// Increment total exec count (with redirects)
					wrapper.incrementExecCount();
					// Execute the request and get a response
					context.setAttribute(ExecutionContext.HTTP_REQUEST, wrapper);

					if (!wrapper.isRepeatable()) {
						if (cause != null) {
							throw new NonRepeatableRequestException(
									"Cannot retry request "
											+ "with a non-repeatable request entity.  The cause lists the "
											+ "reason the original request failed: "
											+ cause);
						}else{
							throw new NonRepeatableRequestException(
									"Cannot retry request "
											+ "with a non-repeatable request entity.");
						}
					}

					try {
						response = requestExec.execute(wrapper, managedConn,
								context);
						retrying = false;
					} catch (IOException ex) {
						cause = ex;
						// Closing the connection
						managedConn.close();
						if (!retryHandler.retryRequest(ex,
								wrapper.getExecCount(), context)) {
							throw ex;
						}
						if (!route.isTunnelled()) {
							managedConn.open(route, context, params);
						} else {
							retrying = false;
						}
					}
				}

				if(response == null) {
					continue;
				}

				// Covers sending the request and receiving the response head. A streamed body is
				// not read yet, so it is excluded.
				responseMillis = System.currentTimeMillis() - connectEnd;
				response.setParams(params);
				requestExec.postProcess(response, httpProcessor, context);

				reuse = reuseStrategy.keepAlive(response, context);
				if (reuse) {
					// Set the idle duration of this connection
					long duration = keepAliveStrategy.getKeepAliveDuration(response, context);
					managedConn.setIdleDuration(duration, TimeUnit.MILLISECONDS);
				}

				RoutedRequest followup = handleResponse(roureq, response, context);
				if (followup == null) {
					done = true;
				} else {
					// With keep-alive, the body must be drained before the connection can carry
					// the follow-up; otherwise the connection is closed.
					if (reuse) {
						// Make sure the response body is fully consumed,
						// if present
						HttpEntity entity = response.getEntity();
						if (entity != null) {
							entity.consumeContent();
						}
						// entity consumed above is not an auto-release entity,
						// need to mark the connection re-usable explicitly
						managedConn.markReusable();
					} else {
						managedConn.close();
					}

					// check if we can use the same connection for the followup
					if (!followup.getRoute().equals(roureq.getRoute())) {
						releaseConnection();
					}
					roureq = followup;
				}

				if (managedConn != null) {
					// The user token is resolved once, after the first completed round, and
					// attached to the connection's state.
					if (userToken == null) {
						userToken = userTokenHandler.getUserToken(context);
						context.setAttribute(ClientContext.USER_TOKEN, userToken);
						if (userToken != null) {
							managedConn.setState(userToken);
						}
					}
				}
			} // end of while

			final HttpEntity entity = response == null ? null
					: response.getEntity();

			// With no body or a non-streaming one, the connection is released now. A streaming
			// body is wrapped so the connection is released when the caller consumes or closes it.
			if (entity == null || !entity.isStreaming()) {
				if (reuse) {
					managedConn.markReusable();
				}
				releaseConnection();
			} else {
				HttpEntity extendedEntity = new BasicManagedEntity(entity, managedConn, reuse);
				response.setEntity(extendedEntity);
			}

			return response;

		} catch (HttpException ex) {
			// On any failure the connection is aborted rather than returned for reuse, since its
			// state is unknown.
			discardConnection();
			throw ex;
		} catch (IOException ex) {
			discardConnection();
			throw ex;
		} catch (RuntimeException ex) {
			discardConnection();
			throw ex;
		}
	}

	private void discardConnection() {
		final ManagedClientConnection conn = managedConn;
		if (conn == null) {
			return;
		}

		// Cleared first so a failure in abort or release cannot leave the field pointing at a dead
		// connection. Both IOExceptions are ignored so the original exception propagates.
		managedConn = null;
		// Discard the connection
		try {
			conn.abortConnection();
		} catch (IOException ignored) {
		}
		try {
			conn.releaseConnection();
		} catch (IOException ignored) {
		}
	}

}
