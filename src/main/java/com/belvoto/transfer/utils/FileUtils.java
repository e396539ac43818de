/*
 * File and path helpers built around one app directory. It is on external storage when that is
 * mounted, and in the internal files directory otherwise. Category, temp and thumbnail paths all
 * derive from getAppDirectory. Caller-supplied names are canonicalised and checked to stay inside
 * their base folder. Other helpers open files or APKs through ACTION_VIEW intents using the
 * extension-to-MIME table, hash URLs into storage names, and list folders by parsing shell "ls -l"
 * output.
 */
package com.belvoto.transfer.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.belvoto.R;
import com.belvoto.transfer.FileExplorerActivity;
import com.belvoto.transfer.TheApplication;
import com.belvoto.transfer.model.FileItem;
import com.belvoto.transfer.utils.filemanager.FileListParser;
import com.belvoto.transfer.utils.filemanager.ShellFileEntry;
import com.belvoto.transfer.utils.filemanager.libsuperuser.Shell;

import org.common.lib.utils.FileOperations;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class FileUtils {
    private static final HashMap<String,String> MIME_TYPES;

    public static String readStream(InputStream inputStream) throws IOException {
        StringBuilder content = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        // Stops as soon as no data is buffered, so a slow stream can end early. Lines are joined
        // with no separator between them.
        while (reader.ready()) {
            String line = reader.readLine();
            content.append(line);
        }
        return content.toString();
    }

    public static String getCategoryFilePath(Context context, String fileName, int category) {
        File parent = getAppDirectory(context);
        StringBuilder relativePath = new StringBuilder();
        // Example: category 12 with "a.jpg" gives "<appdir>/Photo/a.jpg". Category 19 puts the
        // file directly in the app directory. Any unlisted category goes to "File".
        switch (category) {
            case 11:
				relativePath.append("Video").append(File.separator);
                break;
            case 12:
				relativePath.append("Photo").append(File.separator);
                break;
            case 13:
				relativePath.append("Music").append(File.separator);
                break;
            case 14:
				relativePath.append("Apk").append(File.separator);
                break;
            case 15:
				relativePath.append("Contact").append(File.separator);
                break;
            case 19:
                // stored directly in the app directory
                break;
            default:
				relativePath.append("File").append(File.separator);
                break;
        }
        // Base is computed before the name is appended so the containment check can reject names
        // like "../x" that leave the category folder.
        File base = new File(parent, relativePath.toString());
        relativePath.append(fileName);
        File file = new File(parent, relativePath.toString());
        if (!isInsideDirectory(base, file)) {
            return null;
        }
        File dir = file.getParentFile();
        // The parent is created here because the file name may contain subfolders.
        dir.mkdirs();
        String absolutePath = null;
        if (dir.exists()) {
            absolutePath = uniqueFilePath(file);
        } else {
            try {
                file.createNewFile();
            } catch (Exception exp) {
            }
        }
        return absolutePath;
    }

    private static boolean isInsideDirectory(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            // The trailing separator stops "/a/Video2/x" from passing as inside "/a/Video".
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns the path unchanged if no file exists there. Otherwise it inserts "(n)" before the
     * extension. Example: if "/d/a.jpg" exists, it tries "/d/a(1).jpg", then "/d/a(2).jpg", and so
     * on.
     */
    private static String uniqueFilePath(File file) {
        String absolutePath = file.getAbsolutePath();
        String path = null;
        if (file.exists()) {
            String extension;
            String fileName;
            int extPos = absolutePath.lastIndexOf('.');
            int namePos = absolutePath.lastIndexOf(File.separatorChar) + 1;
            // No dot in the name, or a dot at its start, means no extension, so the suffix goes at the end.
            if (extPos <= namePos) {
                extPos = absolutePath.length();
                extension = "";
            } else {
                extension = absolutePath.substring(extPos);
            }
            file = null;
            // Tries n from 1 to 100. If every candidate exists, the "(100)" name is returned.
            for (int index = 1; index < 101; ++index) {
                StringBuilder fileName1 = new StringBuilder(absolutePath.substring(0, extPos));
                fileName1.append('(').append(index).append(')').append(extension);
                fileName = fileName1.toString();
                file = new File(fileName);
                if (!file.exists()) {
                    break;
                }
            }
            path = file.getAbsolutePath();
        } else {
            path = absolutePath;
        }
        return path;
    }

    public static String createThumbnailPath(Context context) {
        File parent = getAppDirectory(context);
        // The name is the current millisecond time with ".jpg", placed in a hidden ".thumb"
        // folder.
        File file = new File(parent, ".thumb" + File.separator + System.currentTimeMillis() + ".jpg");
        File dir = file.getParentFile();
        if (dir.exists() || dir.mkdirs()) {
            return file.getAbsolutePath();
        }
        return null;
    }

    public static String getParentPath(String path) {
        String parent = null;
        if (!TextUtils.isEmpty(path)) {
            int pos = path.lastIndexOf('/');
            // pos > 0 excludes a slash at index 0, so "/a" yields null while "x/y" yields "x".
            if (pos > 0) {
                parent = path.substring(0, pos);
            }
        }
        return parent;
    }

    private static boolean ensureDirectory(File directory) {
        if (!directory.exists()) {
            // Creates missing ancestors first, top-down, and fails if any mkdir fails.
            return ensureDirectory(directory.getParentFile()) && directory.mkdir();
        }
        return true;
    }

    public static String getStorageFilePath(Context context, String url) {
        // The MD5 hex of the URL is the file name, so the same URL always maps to the same path.
        String fileName = Md5Utils.md5(url);
        File root;
        if (TextUtils.equals(Environment.MEDIA_MOUNTED, Environment.getExternalStorageState())) {
            root = Environment.getExternalStorageDirectory();
        } else {
            root = context.getFilesDir();
        }
        if (!root.exists()) {
            root.mkdirs();
        }
        return root.getAbsolutePath() + File.separator + fileName;
    }

    public static String getTempFilePath(Context context, String fileName) {
        File parent = new File(getAppDirectory(context), ".tmp");
        // ensureDirectory's result is ignored; the exists-or-mkdirs check below decides.
        ensureDirectory(parent);
        String path = null;
        if (parent.exists() || parent.mkdirs()) {
            File tmpFile = new File(parent, fileName);
            if (!isInsideDirectory(parent, tmpFile)) {
                return null;
            }
            // Any stale file is removed so the caller starts from an empty path.
            if (tmpFile.exists()) {
                tmpFile.delete();
            }
            path = tmpFile.getAbsolutePath();
        }
        return path;
    }

    public static String getFileExtension(File file) {
        String fileName = file.getName();
        int pos = fileName.lastIndexOf('.');
        // The returned extension includes the dot, for example ".png". A name with no dot yields
        // "unknown".
        if (pos != -1) {
            return fileName.substring(pos);
        }
        return "unknown";
    }

    public static boolean installApk(Context context, String apkPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Passes a file URI with the package-archive type so the system installer handles it.
        intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static String getMimeType(String urlString) {
        String ext;
        int lastIndexOf = urlString.lastIndexOf('.');
        // Requires at least one character after the last dot. The lookup is case-sensitive, so
        // ".JPG" maps to null here.
        if (lastIndexOf != -1 && lastIndexOf < urlString.length() - 1) {
            ext = urlString.substring(lastIndexOf);
            return MIME_TYPES.get(ext);
        } else {
            return null;
        }
    }

    static {
        // Keys include the leading dot and are lowercase, matching what openFile and getMimeType
        // extract.
        MIME_TYPES = new HashMap<String,String>();
        MIME_TYPES.put(".apk", "application/vnd.android.package-archive");
        MIME_TYPES.put(".avi", "video/x-msvideo");
        MIME_TYPES.put(".bmp", "image/*");
        MIME_TYPES.put(".doc", "application/msword");
        MIME_TYPES.put(".docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        MIME_TYPES.put(".xls", "application/vnd.ms-excel");
        MIME_TYPES.put(".xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        MIME_TYPES.put(".gif", "image/*");
        MIME_TYPES.put(".jpeg", "image/*");
        MIME_TYPES.put(".jpg", "image/*");
        MIME_TYPES.put(".mp3", "audio/x-mpeg");
        MIME_TYPES.put(".mp4", "video/mp4");
        MIME_TYPES.put(".ogg", "audio/ogg");
        MIME_TYPES.put(".pdf", "application/pdf");
        MIME_TYPES.put(".png", "image/*");
        MIME_TYPES.put(".ppt", "application/vnd.ms-powerpoint");
        MIME_TYPES.put(".pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        MIME_TYPES.put(".rmvb", "audio/x-pn-realaudio");
        MIME_TYPES.put(".wma", "audio/x-ms-wma");
        MIME_TYPES.put(".wmv", "video/x-ms-wmv");
        MIME_TYPES.put(".wps", "application/vnd.ms-works");
        MIME_TYPES.put(".vcf", "text/x-vcard");
        MIME_TYPES.put(".vcf", "text/x-vcard");
        MIME_TYPES.put(".flv", "video/*");
        MIME_TYPES.put(".txt", "text/plain");
        MIME_TYPES.put(".html", "text/html");
        MIME_TYPES.put(".htm", "text/html");
    }

    public static boolean openFile(Context context, File file) {
        boolean success = false;
        if (file != null && file.exists()) {
            String type = "*/*";
            String filePath = file.getAbsolutePath();
            if (file.isFile()) {
                int extPos = filePath.lastIndexOf('.');
                if (extPos != -1) {
                    String ext = filePath.substring(extPos).toLowerCase();
                    if (MIME_TYPES.containsKey(ext)) {
                        type = MIME_TYPES.get(ext);
                    }
                }
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uri = Uri.fromFile(new File(filePath));
            intent.setDataAndType(uri, type);
            try {
                context.startActivity(intent);
                success = true;
            } catch (ActivityNotFoundException exp) {
                ToastUtil.showToast(context, R.string.toast_open_file_fail_for_no_related_app);
            }
        }
        return success;
    }

    public static void openFileExplorer(Context context, String folderPath) {
        Intent intent = new Intent(context, FileExplorerActivity.class);
        // A non-Activity context has no task to start into, so a new task is requested.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("extra_directory", folderPath);
        context.startActivity(intent);
    }
    
    public static File getAppDirectory(Context context) {
        File root;
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            root = new File(Environment.getExternalStorageDirectory(), "T Share");
        } else {
            root = context.getFilesDir();
        }
        if (!root.exists()) {
            // A single mkdir, because the parent storage root is expected to exist.
            root.mkdir();
        }
        return root;
    }

    public static boolean openFileByPath(Context context, String filePath) {
        boolean success = false;
        File file = new File(filePath);
        success = openFile(context, file);
        return success;
    }

    public static void scanMediaFile(Context context, String path) {
        if (!TextUtils.isEmpty(path)) {
            MediaScannerConnection.scanFile(context, new String[] {path}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {

                        }
                    });
        }
    }

    public static boolean fileExists(String filePath) {
        return !TextUtils.isEmpty(filePath) && new File(filePath).exists();
    }

    public static ArrayList<FileItem> listDirectoryFiles(Activity activity, File folder) {
        ArrayList<FileItem> fileItems = new ArrayList<FileItem>();
        // path is single-quoted so shell metacharacters in names are not interpreted
        List<String> fileLines = Shell.run("sh",
                new String[] {"ls -l '" + folder.getPath().replace("'", "'\\''") + "'"});
        // A null result from the shell yields an empty list.
        if (fileLines != null) {
            List<ShellFileEntry> fileItemList = FileListParser.parse(activity, folder.getAbsolutePath(), fileLines).files;
            int count = fileItemList.size();
            for (int i = 0; i < count; ++i) {
                fileItems.add(new FileItem(fileItemList.get(i)));
            }
        }
        return fileItems;
    }

    public static String getAppFilePath(String s) {
        // Resolves against the application instance, so it needs no Context argument.
        return getAppDirectory(TheApplication.instance) + File.separator + s;
    }

    public static void deleteFile(String sentFile) {
        File f = new File(sentFile);
        // The delete result is ignored, so a missing file is not an error.
        f.delete();
    }

	public static void deleteRecursively(File file) {
		try {
			FileOperations.delete(file);
		} catch (IOException e) {
			//ignore
		}
	}

    public static String getDcimPath() {
        if (TextUtils.equals(Environment.getExternalStorageState(), Environment.MEDIA_MOUNTED)) {
            return Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/";
        }
        // Used when external storage is not mounted.
        return "/sdcard/DCIM/";
    }

}
