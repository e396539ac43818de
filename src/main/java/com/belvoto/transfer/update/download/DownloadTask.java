/*
 * Downloads a list of items one after another over HTTP, writes each to a temporary file and
 * renames it into place only on success. downloadAll owns a connectivity receiver and an HTTP
 * client for the whole run. The receiver raises the interrupted flag on each network change, and
 * copyStream checks that flag between chunks to abort when the item's mask no longer allows the
 * current network. The listener hears about every item, success or not, and is cleared after
 * onAllDone, so it must be set again before another run.
 */
package com.belvoto.transfer.update.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.concurrent.Callable;
import java.util.zip.GZIPInputStream;

import org.base.core.utils.StreamUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;

public abstract class DownloadTask implements Callable<Integer> {
	private ConnectivityReceiver receiver;
	/**
	 * Written from the receiver callback and read on the download thread, hence volatile.
	 */
	private volatile boolean interrupted;
	
	public DownloadListener listener;
	public final Context context;
	
	public DownloadTask(Context mContext) {
		context = mContext.getApplicationContext();
	}
	
	private long copyStream(DownloadItem item, InputStream inputStream, OutputStream outputStream) throws IOException {
		long total = 0;
		final byte[] buffer = new byte[1024*4];
		int n;
		// The loop ends when read returns 0 or -1.
		while ((n = inputStream.read(buffer)) > 0) {
			// After a network change, copying continues only if the item is still allowed on the
			// new network; then the flag is cleared so the next change is noticed. Otherwise total
			// drops to 0 and the item counts as failed.
			if (interrupted) {
				if (!DownloadItem.isNetworkAllowed(context, item.type)) {
					// 当前网络不允许下载, 视为没有完成.
					total = 0;
					break;
				}
				interrupted = false;
			}
			
			outputStream.write(buffer, 0, n);
			total += n;
		}
		outputStream.flush();
		return total;
	}
	
	public final void downloadAll(LinkedList<DownloadItem> pendingItems) {
		// Reset so that a change flagged during an earlier run does not abort this run's first
		// item.
		interrupted = false;
		receiver = new ConnectivityReceiver(this);
		try {
			final IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
			context.registerReceiver(receiver, filter);
		} catch (Exception err) {}
		
		final org.common.core.net.AppHttpClient httpClient = new org.common.core.net.AppHttpClient();
		httpClient.setTimeouts(20 * 1000, 40 * 1000);
		try {
			final SchemeRegistry sr = httpClient.getConnectionManager().getSchemeRegistry();
			final SSLSocketFactory sf = (SSLSocketFactory) sr.getScheme("https").getSocketFactory();
			// Any failure here is ignored, and the client's https hostname verifier is left as it
			// was.
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		} catch (Exception err) {}
		
		DownloadItem pending;
		while ((pending = pendingItems.poll()) != null) {
			final File tempFile = new File(pending.localPath + ".temp");
			FileOutputStream outputStream = null;
			try {
				outputStream = new FileOutputStream(tempFile);
			} catch (Exception err) {}
			
			// If the temp file cannot be opened, the item is reported done without the success
			// flag and the loop moves on.
			if (outputStream == null) {
				tempFile.delete();
				if (listener != null) {
					listener.onItemDone(pending);
				}
				continue;
			}
			
			final HttpGet request = new HttpGet(pending.url);
			org.common.core.net.AppHttpClient.prepareRequest(request);
			
			InputStream inputStream = null;
			HttpResponse response;
			StatusLine statusLine;
			Header header;
			HttpEntity entity;
			try {
				response = httpClient.execute(request);
				statusLine = response.getStatusLine();
				if (statusLine != null) {
					final int statusCode = statusLine.getStatusCode();
					// Only 2xx responses are read; any other status, or any exception, leaves the
					// item without the success flag.
					if (statusCode >= 200 && statusCode < 300) {
						entity = response.getEntity();
						// The counter wraps the raw entity stream before any gzip decoding, so its
						// count is compared with the declared length below.
						final org.report.io.ByteCountingInputStream trackableInputStream = new org.report.io.ByteCountingInputStream(entity.getContent());
						header = response.getLastHeader("Content-Encoding");
						final boolean gzip = header != null && "gzip".equalsIgnoreCase(header.getValue());
						if (gzip) {
							inputStream = new GZIPInputStream(trackableInputStream);
						} else {
							inputStream = trackableInputStream;
						}
						pending.bytesDone = copyStream(pending, inputStream, outputStream);
						final long contentLength = entity.getContentLength();
						
						// A body more than 1024 bytes short of the declared length counts as
						// failed. For example, length 100000 with 98000 bytes read is 2000 short,
						// so bytesDone drops to 0, while 99500 read would pass. A length of 0, or
						// a negative length when none is declared, skips the check.
						if (contentLength > 0 && contentLength - trackableInputStream.bytesRead > 1024 /* 1kb */) {
							// 中途断了, 不成功.
							pending.bytesDone = 0;
						}
						
						// Bit 0x01 of statusFlags marks success; an empty body leaves it unset.
						if (pending.bytesDone > 0) {
							pending.statusFlags |= 0x01;
						}
					}
				}
			} catch (Exception err) {}
			
			StreamUtils.closeQuietly(inputStream);
			StreamUtils.closeQuietly(outputStream);
			
			// A finished file replaces any existing file at localPath; a failed download never
			// touches it.
			if ((pending.statusFlags & 0x01) != 0) {
				final File newFile = new File(pending.localPath);
				newFile.delete();
				tempFile.renameTo(newFile);
			} else {
				tempFile.delete();
			}
			
			if (listener != null) {
				listener.onItemDone(pending);
			}
		}

		httpClient.shutdown();
		
		if (listener != null) {
			listener.onAllDone();
		}
		
		listener = null;
		
		try {
			context.unregisterReceiver(receiver);
		} catch (Exception err) {}
		// Clearing owner makes a late broadcast do nothing and drops the receiver's reference to
		// this task.
		receiver.owner = null;
		receiver = null;
	}
	
	private static final class ConnectivityReceiver extends BroadcastReceiver {
		private DownloadTask owner;
		
		private ConnectivityReceiver(DownloadTask mOwner) {
			owner = mOwner;
		}
		
		@Override
		public final void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (action != null && action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
				if (owner != null) {
					owner.interrupted = true;
				}
			}
		}
	}
}
