/*
 * Serves one HTTP connection on its own thread: run reads the request byte by byte until a blank
 * line, keeps the method, the path and each "Name: value" header in a map, percent-decodes the
 * path and hands it to the subclass's handlePath. The subclass answers through the send helpers,
 * each of which writes a 200 response to the same socket and then closes the connection. A read
 * failure or a request with no usable path closes the connection without any response.
 */
package common.server;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.belvoto.transfer.TheApplication;
import com.belvoto.transfer.utils.DrawableUtils;
import com.belvoto.transfer.utils.FileUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Each instance handles one socket, and that socket is closed when the instance finishes.
 */
public abstract class HttpRequestHandler extends Thread {

    private static final String TAG = ShareLocalHandler.class.getSimpleName();
    
    /**
     * Taken from the application singleton when the handler is constructed, so the send helpers
     * can reach assets and resources.
     */
    protected Context context = TheApplication.instance;
    private final InputStream input;
    final OutputStream output;
    private Socket socket;

    /**
     * The thread is a daemon, so open connections do not keep the process alive. The streams are
     * fetched here so an IOException reaches the creator, which then closes the socket itself.
     */
    public HttpRequestHandler(Socket socket) throws IOException {
        setDaemon(true);
        this.socket = socket;
        this.input = socket.getInputStream();
        this.output = socket.getOutputStream();
    }

    @Override
    public void run() {
        try {
            Map<String, String> header = new HashMap<String, String>(10);
            StringBuilder sb = new StringBuilder();
            while (true) {
                // Each byte is cast straight to a char, so multi-byte characters in the header are
                // not decoded as one character.
                int i = input.read();
                // If the stream ends before a blank line, parsing stops and whatever was collected
                // so far is used.
                if (i == -1) break;
                sb.append((char) i);
                // A line ends at '\n' and still includes its "\r\n", which is why the check below
                // trims it before testing for emptiness.
                if (i == '\n') {
                    String line = sb.toString();
                    sb.delete(0, sb.length());
                    // a blank line ends the request headers
                    if (TextUtils.isEmpty(line) || line.trim().length() == 0) {
                        break;
                    }
                    
                    // Example: "GET /file/7/a.mp4?x=1 HTTP/1.1" gives start at the first '/' and
                    // end at the last '?', so the path is "/file/7/a.mp4". Without a '?', "GET
                    // /index.html HTTP/1.1" ends at the last space and gives "/index.html".
                    if (line.startsWith("GET ") || line.startsWith("POST ")) {
                        header.put("method", line.substring(0, line.indexOf(' ')));
                        int start = line.indexOf("/");
                        int end = line.lastIndexOf("?");
                        if (end == -1) end = line.lastIndexOf(" ");
                        header.put("path", line.substring(start, end));
                    } else {
                        // The line is split on every ": ", but only the first two parts are kept,
                        // so a value keeps its trailing "\r\n" and is cut at any further ": ".
                        String[] vv = line.split(": ");
                        if (vv.length > 1) {
                            header.put(vv[0], vv[1]);
                        }
                    }
                }
            }
            String path = header.get("path");
            // No GET or POST line was seen, or the path was blank, so the connection is closed
            // without a reply.
            if (!TextUtils.isEmpty(path) && path.trim().length() != 0) {
                if (path.contains("%")) {
                    try {
                        // The decoder uses the platform default charset and also turns '+' into a
                        // space, so "/T%20Share.apk" becomes "/T Share.apk".
                        path = URLDecoder.decode(path);
                    } catch (IllegalArgumentException e) {
                        // Malformed escapes: the raw path is used as it is.
                    }
                }
                handlePath(path);
            } else {
                close();
            }
        } catch (IOException ioe) {
            close();
        }
    }
    
    /**
     * Receives the decoded path, beginning with '/' and without the query string. The
     * implementation is expected to call one of the send helpers, which close the connection.
     */
    protected abstract void handlePath(String uri);
    
    /**
     * Renders the drawable to a bitmap and sends it as PNG, shown inline rather than as an
     * attachment.
     */
    protected final void sendDrawable(Drawable drawable) {
        sendStream("image/png", DrawableUtils.toStream(DrawableUtils.toBitmap(drawable)), false);
    }
    
    /**
     * The MIME type is chosen in order: the type detected from the path, then defMimeType, then
     * "application/octet-stream". The file is sent as an attachment, and a missing file gets an
     * empty response.
     */
    protected final void sendFile(String path, String defMimeType) {
        try {
            FileInputStream fis = new FileInputStream(path);
            String mimeType = FileUtils.getMimeType(path);
            if (!TextUtils.isEmpty(mimeType)) {
            } else if (!TextUtils.isEmpty(defMimeType)) {
                mimeType = defMimeType;
            } else {
                mimeType = "application/octet-stream";
            }
            sendStream(mimeType, fis, true);
        } catch (FileNotFoundException e) {
            sendEmptyResponse();
        }
    }
    
    /**
     * A missing resource still gets "200 OK", with a zero-length body. The Date value uses the
     * device's default short date and time format. The connection is closed even if the write
     * failed.
     */
    protected final void sendEmptyResponse() {
        try {
            writeString("HTTP/1.1 200 OK\r\n");
            String date = "Date: {}\r\n";
            date = date.replace("{}", DateFormat.getInstance().format(new Date()));
            writeString(date);
            
            writeString("Content-Length: 0\r\n");
            writeString("\r\n");
            output.flush();
        } catch (IOException e) {
        }
        close();
    }

    /**
     * The resource name (package, type and entry) is what FileUtils uses to guess the MIME type.
     * If resId cannot be resolved, both the name and the stream come from defResId.
     */
    protected final void sendRawResource(int resId, int defResId) {
        String resType;
        try {
            resType = context.getResources().getResourceName(resId);
        } catch (Exception e) {
            resType = context.getResources().getResourceName(defResId);
            resId = defResId;
        }
        InputStream fis = context.getResources().openRawResource(resId);
        sendStream(FileUtils.getMimeType(resType), fis, true);
    }
    
    /**
     * Content-Length is the stream's available() count, taken before any byte is read. The body is
     * then copied in 1 KB chunks. Whatever happens, the finally block closes both the stream and
     * the connection.
     */
    protected final void sendStream(String mimeType, InputStream stream, boolean downloadFile) {
        try {
            int byteLen = stream.available();
            writeHeaders(byteLen, mimeType, downloadFile);
            
            byte[] buff = new byte[1024];
            int len = 0;
            while ((len = stream.read(buff)) > 0) {
                output.write(buff, 0, len);
            }
            output.flush();
        } catch (Exception e) {
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
            close();
        }
    }
    
    /**
     * The path is relative to the assets root, with no leading slash. If the asset cannot be
     * opened, the reply is an empty response.
     */
    protected final void sendAsset(String path) {
    	InputStream inputStream = null;
        try {
        	inputStream = context.getAssets().open(path);
        } catch (IOException e) {
            sendEmptyResponse();
            return;
        }
        
    	sendStream(FileUtils.getMimeType(path), inputStream, false);
    }
    
    /**
     * Output, input and socket are closed in that order. Each step ignores its own IOException so
     * the later ones still run. ShareServer.stop also calls this on every registered handler.
     */
    public final void close() {
    	if (output != null) {
    		try {
				output.close();
			} catch (IOException e) {
			}
    	}
    	
    	if (input != null) {
    		try {
				input.close();
			} catch (IOException e) {
			}
    	}
    	
        if (socket != null) {
        	try {
				socket.close();
			} catch (IOException e) {
			}
        }
    }
    
    /**
     * Writes the status line, then Content-Type and the attachment disposition only when a MIME
     * type is given, then Content-Length and the blank line that ends the headers. This method
     * does not close the connection.
     */
    final void writeHeaders(long contentLen, String mimeType, boolean downloadFile) {
    	try {
            writeString("HTTP/1.1 200 OK\r\n");
            if (!TextUtils.isEmpty(mimeType)) {
            	writeString("Content-Type: {}\r\n".replace("{}", mimeType));
            	if (downloadFile) {
            	    writeString("Content-disposition: attachment\r\n");
            	}
            }
            writeString("Content-Length: {}\r\n".replace("{}", String.valueOf(contentLen)));
            writeString("\r\n");
        } catch (IOException e) {
        }
    }
    
    /**
     * Encodes with the platform default charset.
     */
    final void writeString(String str) throws IOException  {
        output.write(str.getBytes());
    }
}
