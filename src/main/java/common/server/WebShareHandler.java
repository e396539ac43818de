/*
 * Answers requests for the web share page. "/" and "/index.html" serve the index asset, "/T
 * Share.apk" streams this app's installed package file as a download, and any other path is served
 * from the app's assets, with the MIME type taken from its extension.
 */
package common.server;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.belvoto.transfer.utils.MessageBus;
import com.belvoto.transfer.utils.PreferenceHelper;
import com.belvoto.transfer.utils.StatsLogger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

public final class WebShareHandler extends HttpRequestHandler {

    /**
     * Set on the first package request this instance handles, so the message, counter and log
     * calls run once per instance.
     */
    private boolean downloadReported = false;
    
    public WebShareHandler(Socket socket) throws IOException {
        super(socket);
    }

    @Override
    protected final void handlePath(String uri) {
        // Both paths get the same asset, but only "/index.html" is logged.
        boolean accessIndexPage = uri.equals("/") || uri.equals("/index.html");
        if (uri.equals("/index.html")) {
        	StatsLogger.logEventWithValue("event_accessQRCodeAddress", "webShareLocal", false);
        }
        if (accessIndexPage) {
            sendAsset("index.html");
            
        } else if (uri.equals("/T Share.apk")) {
            if (!downloadReported) {
                downloadReported = true;
                MessageBus.send(21, null);
                StatsLogger.incrementCounter(context, 10003);
                StatsLogger.logEvent("requestDownloadTShareInWebSharePage");
            }
            
            String path = context.getPackageCodePath();
            try {
                FileInputStream fis = new FileInputStream(path);
                // The last-shared time is stored only once the package file has been opened.
                PreferenceHelper.putLong2(context, PreferenceHelper.LAST_SHARED, System.currentTimeMillis());
                sendStream("application/vnd.android.package-archive", fis, true);
            } catch (FileNotFoundException e) {
            }
            
        } else {
            InputStream inputStream;
            try {
                // The leading slash is dropped to form an asset path. A missing asset gets an
                // empty response.
                inputStream = context.getAssets().open(uri.substring(1));
            } catch (IOException e) {
                sendEmptyResponse();
                return;
            }
            String mimeType = null;
            // The MIME type comes from the URL's extension; for example, "png" maps to
            // "image/png". If there is no match, mimeType stays null and writeHeaders omits
            // Content-Type.
            String ext = MimeTypeMap.getFileExtensionFromUrl(uri);
            if (!TextUtils.isEmpty(ext)) {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            }
            sendStream(mimeType, inputStream, false);
        }
    }
}
