/*
 * Serves a web page that lists shared files, along with their thumbnails and downloads, from the
 * lists the listen thread passes in. handlePath routes by path: the index page, the app's own
 * package file, an avatar image, "/file/<id>/..." downloads, "/thumb/<id>" images, and any other
 * path as an asset. The index page is built from an HTML template plus one section per type code,
 * and its links point back to the "/thumb/" and "/file/" routes by item id. Both lists come from
 * ShareServer and are not modified here; appendTypeSection copies a list before merging into it.
 */
package common.server;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.SparseArray;

import com.belvoto.R;
import com.belvoto.transfer.model.TransProgressItem;
import com.belvoto.transfer.message.FileMessage;
import com.belvoto.transfer.message.FileTransferItem;
import com.belvoto.transfer.utils.AvatarHelper;
import com.belvoto.transfer.utils.StatsLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.ArrayList;

/**
 * Type codes: 11 video, 12 picture, 13 music, 14 app, 15 contact, other file;
 * type 18 is listed in the file section.
 */
public class ShareLocalHandler extends HttpRequestHandler {

    /**
     * Flat list searched by id for downloads and thumbnails, and counted for the page total.
     */
    private final ArrayList<FileTransferItem> files;
    /**
     * Per-type lists keyed by type code, used only to build the page sections.
     */
    private final SparseArray<ArrayList<FileTransferItem>> filesByType;
    
    public ShareLocalHandler(Socket socket,
            ArrayList<FileTransferItem> files,
            SparseArray<ArrayList<FileTransferItem>> filesByType) throws IOException {
        super(socket);
        this.files = files;
        this.filesByType = filesByType;
    }

    @Override
    protected final void handlePath(String uri) {
        // Both "/" and "/index.html" serve the page, but only "/index.html" is logged as a QR-code
        // access.
        if (uri.equals("/")) {
            sendIndexPage();
        } else if (uri.equals("/index.html")) {
        	StatsLogger.logEventWithValue("event_accessQRCodeAddress", "webShareLocal", true);
            sendIndexPage();
            
        } else if (uri.equals("/T Share.apk")) {
            // getPackageCodePath is the installed package file of this app. With a null default,
            // the MIME type comes from the path or falls back to octet-stream.
            sendFile(context.getPackageCodePath(), null);
            StatsLogger.logEvent("event_downloadOwnAppInShareLocalPage");
            
        } else if (uri.equals("/image/elves.png")) {
            sendRawResource(AvatarHelper.getAvatar(context), 0);
            
        } else if (uri.startsWith("/file/")) {
            // Download links look like "/file/<id>/<name>". For "/file/42/a.mp4" the search from
            // index 7 finds the '/' at 8, so id = substring(6, 8) = "42". If there is no slash
            // after the id, i is -1, substring throws, and the reply is an empty response.
            int i = uri.indexOf("/", 7);
            String id;
            try {
                id = uri.substring(6, i);
            } catch (Exception e) {
                sendEmptyResponse();
                return;
            }
            for (FileTransferItem fti : files) {
                if (TextUtils.equals(fti.id, id)) {
                    String path = fti.file.getAbsolutePath();
                    String mimeType;
                    // This type-based value is used only when FileUtils cannot detect a type from
                    // the file path.
                    switch (fti.type) {
                    case 11:
                        mimeType = "video/*";
                        break;
                    case 12:
                        mimeType = "image/*";
                        break;
                    case 13:
                        mimeType = "audio/*";
                        break;
                    default:
                        mimeType = "*/*";
                        break;
                    }
                    // Only the id picks the file; the name part of the URL is ignored.
                    sendFile(path, mimeType);
                    
                    StatsLogger.logEventWithValue("event_downloadSharedFileInShareLocalPage", 
                            "content", "type=" + fti.type + ", sizeStr='" + fti.sizeText);
                    return;
                }
            }
            
            sendEmptyResponse();
        } else if (uri.startsWith("/thumb/")) {
            sendThumbnail(uri);
        } else {
            // The leading slash is dropped to form an asset path, so "/css/a.css" opens the asset
            // "css/a.css".
            sendAsset(uri.substring(1));
        }
    }
    
    /**
     * Fills the template's {NAME}, {totalNum} and {BODY} placeholders. The same StringBuilder is
     * emptied and reused for the body sections.
     */
    private void sendIndexPage() {
    	StatsLogger.logEvent("accessShareLocalPage");
        BufferedReader reader;
        try {
            reader = new BufferedReader(new InputStreamReader(context.getAssets().open("t-share-files.html")));
            StringBuilder sb = new StringBuilder();
            while (reader.ready()) {
                String line = reader.readLine();
                sb.append(line);
            }
            reader.close();
            
            String html = sb.toString();
            html = html.replace("{NAME}", AvatarHelper.getUserName(context));
            // The total counts every shared item, including types that have no section on the
            // page.
            html = html.replace("{totalNum}", String.valueOf(files.size()));
            sb.delete(0, sb.length());
            
            // Sections appear in this fixed order. Type 18 is folded into section 16, so items
            // with any other code (such as 17) appear in no section but can still be downloaded by
            // id.
            appendTypeSection(sb, 11);
            appendTypeSection(sb, 12);
            appendTypeSection(sb, 13);
            appendTypeSection(sb, 14);
            appendTypeSection(sb, 15);
            appendTypeSection(sb, 16);
            html = html.replace("{BODY}", sb.toString());
            
            // Content-Length must be the encoded byte count, not the character count, so it is
            // taken from the bytes.
            byte[] bytes = html.getBytes();
            writeHeaders(bytes.length, "text/html", false);
            output.write(bytes);
            super.writeString("\r\n");
            output.flush();
            close();
        } catch (IOException e) {
        }
    }
    
    /**
     * Emits a heading "label (count)" and then the item rows. For example, three pictures give the
     * picture label followed by "(3)". A missing or empty list adds nothing.
     */
    private void appendTypeSection(StringBuilder sb, int type) {
        ArrayList<FileTransferItem> filesByType = this.filesByType.get(type);
        
        // Example: two type-16 items and one type-18 item make a single section with "(3)".
        if (type == 16) {
            ArrayList<FileTransferItem> files = this.filesByType.get(18);
            if (files != null && files.size() > 0) {
                // work on a copy so the shared per-type list is not extended on every request
                filesByType = filesByType == null ? new ArrayList<FileTransferItem>()
                        : new ArrayList<FileTransferItem>(filesByType);
                filesByType.addAll(files);
            }
        }
        
        if (filesByType != null) {
            int size = filesByType.size();
            if (size > 0) {
                int resId;
                switch (type) {
                case 11:
                    resId = R.string.video;
                    break;
                case 12:
                    resId = R.string.picture;
                    break;
                case 13:
                    resId = R.string.music;
                    break;
                case 14:
                    resId = R.string.app;
                    break;
                case 15:
                    resId = R.string.contact;
                    break;
                default:
                    resId = R.string.file;
                    break;
                }
                sb.append(String.format("<div class=\"files-type\">%s (%d)</div>",
                        context.getString(resId), size));
                appendFileItems(sb, filesByType, size);
            }
        }
    }
    
    /**
     * size is passed in so the loop can tell which row is the last one.
     */
    private static void appendFileItems(StringBuilder sb,
            ArrayList<FileTransferItem> filesByType, int size) {
        for (int i = 0; i < size; i++) {
            FileTransferItem fti = filesByType.get(i);
            String id = fti.id;
            // The HTML-escaped name is used both for the displayed text and in the download link.
            String name = TextUtils.htmlEncode(fti.fileName);
            String item = "<div class=\"files bottom-border\">"
                    + "<div class=\"icon\" style=\"background:url('{fileIcon}') "
                    + "center center no-repeat ;background-size:100% auto;\">"
                    + "<img class=\"icon-space\" src=\"image/icon_space.png\"/></div>"
                    + "<div class=\"files-info\"><span class=\"file-name\">{fileName}</span>"
                    + "<span class=\"file-size\">{fileSize}</span></div>"
                    + "<a class=\"download\" href=\"{downUrl}\">DOWNLOAD</a></div>";
            // The links are relative, so they resolve against the page at "/" to "/thumb/<id>" and
            // "/file/<id>/<name>", which handlePath routes back here.
            item = item.replace("{fileIcon}", "thumb/" + id).replace("{fileName}", name)
                    .replace("{fileSize}", fti.sizeText).replace("{downUrl}", "file/" + id + "/" + name);
            
            TransProgressItem task = fti.task;
            // When no drawable is loaded yet but an icon file exists, the file is decoded and
            // passed to the item's setThumbnail before the orientation check below.
            if (task.iconDrawable == null) {
                if (!TextUtils.isEmpty(task.iconPath)) {
                    Bitmap bm = BitmapFactory.decodeFile(task.iconPath);
                    ((FileMessage) fti).setThumbnail(bm);
                }
            }
            
            // A wider-than-tall icon switches background-size from "100% auto" to "auto 100%" so
            // it fills the height. For example, a 200x100 icon is switched.
            if (task.iconDrawable instanceof BitmapDrawable) {
                BitmapDrawable bd = (BitmapDrawable) task.iconDrawable;
                if (bd.getIntrinsicWidth() > bd.getIntrinsicHeight()) {
                    item = item.replace("100% auto", "auto 100%");
                }
            }
            // The last row drops the bottom-border class.
            if (i == size - 1) item = item.replace(" bottom-border", "");
            sb.append(item);
        }
    }
    
    /**
     * The id is everything after "/thumb/". Sources are tried in order: icon file, drawable, icon
     * resource, then a per-type default. An unknown id gets an empty response.
     */
    private void sendThumbnail(String url) {
        // Everything after "/thumb/" is the id, so "/thumb/42" gives "42".
        String id = url.substring(7);
        for (FileTransferItem file : files) {
            if (TextUtils.equals(file.id, id)) {
                TransProgressItem task = file.task;
                if (!TextUtils.isEmpty(task.iconPath)) {
                    sendFile(task.iconPath, null);
                    
                } else if (task.iconDrawable != null) {
                    sendDrawable(task.iconDrawable);
                    
                } else if (task.iconRes > 0) {
                    // The item's own icon resource, with the generic file icon as the fallback if
                    // it cannot be resolved.
                    sendRawResource(task.iconRes, R.drawable.icon_item_file);
                    
                } else {
                    // No icon source is set, so a default drawable is chosen by type code.
                    int resId;
                    switch (file.type) {
                    case 11:
                        resId = R.drawable.icon_movie_list_item_default;
                        break;
                    case 12:
                        resId = R.drawable.icon_picture_empty;
                        break;
                    case 13:
                        resId = R.drawable.icon_item_music;
                        break;
                    case 14:
                        resId = R.drawable.icon_app_empty;
                        break;
                    case 15:
                        resId = R.drawable.icon_item_contact;
                        break;
                    default:
                        resId = R.drawable.icon_item_file;
                        break;
                    }
                    sendRawResource(resId, R.drawable.icon_item_file);
                }
                return;
            }
        }
        sendEmptyResponse();
    }
}
