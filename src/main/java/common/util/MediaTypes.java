package common.util;

import com.belvoto.transfer.utils.FileUtils;

import java.util.Locale;

/**
 * Tells pictures, videos and music apart by the file name's extension, using the app's MIME table.
 */
public final class MediaTypes {

    private MediaTypes() {
    }

    public static boolean isImage(String path) {
        return hasType(path, "image/");
    }

    public static boolean isVideo(String path) {
        return hasType(path, "video/");
    }

    public static boolean isAudio(String path) {
        return hasType(path, "audio/");
    }

    private static boolean hasType(String path, String prefix) {
        if (path == null) {
            return false;
        }
        String type = FileUtils.getMimeType(path.toLowerCase(Locale.US));
        return type != null && type.startsWith(prefix);
    }
}
