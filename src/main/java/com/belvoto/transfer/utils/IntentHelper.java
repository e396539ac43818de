/*
 * Collects static helpers that launch outside apps through intents (store page, browser, email,
 * SMS, pickers, update dialog), turn incoming share URIs into transfer items, scan APK archives on
 * disk and rate them against installed packages, parse peer names into Device objects, and fill
 * stats events with file and category summaries. No state is kept between calls; each method works
 * from its arguments, the PackageManager, preferences or TheApplication.instance. Several
 * launchers add FLAG_ACTIVITY_NEW_TASK so they can be called with a non-Activity context, and
 * several catch a failed launch and fall back to a toast, dialog, log event or false return.
 */
package com.belvoto.transfer.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.belvoto.R;
import com.belvoto.transfer.PickTransferFileActivity;
import com.belvoto.transfer.TheApplication;
import com.belvoto.transfer.UpdateDialogActivity;
import com.belvoto.transfer.model.ApkFile;
import com.belvoto.transfer.model.BaseItem;
import com.belvoto.transfer.model.FileItem;
import com.belvoto.transfer.message.Device;
import com.belvoto.transfer.net.UpdateInfo;
import com.belvoto.transfer.widget.MessageDialog;
import com.belvoto.transfer.widget.RateUsDialog;
import com.belvoto.transfer.widget.RateUsListener;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 此类主要用于对外部Intent的处置
 *
 */
public final class IntentHelper {

    /**
     * Shows the no-related-app toast only when common.share.ShareUtils.openFacebookPage returns
     * false; when it returns true nothing else happens.
     */
    public static void toastIfNoRelatedApp(Context context) {
        if (!common.share.ShareUtils.openFacebookPage(context)) {
            ToastUtil.showToast(context, R.string.toast_open_file_fail_for_no_related_app);
        }
    }

    public static void openGooglePlayPage(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=com.belvoto"));
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> infos = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo info : infos) {
            ActivityInfo activityInfo = info.activityInfo;
            if (!"com.android.vending".equals(activityInfo.packageName)) {
                continue;
            }
            intent.setComponent(new ComponentName(activityInfo.packageName, activityInfo.name));
            // NEW_TASK lets this run from a non-Activity context such as the application.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // A failed start is swallowed so the loop can continue and the browser fallback after
            // it still runs.
            try {
                context.startActivity(intent);
                return;
            } catch (Exception e) {
            }
        }
        openUri(context, context.getString(R.string.gp_url, "com.belvoto"));
    }

    /**
     * Any start failure, not only a missing handler, ends in the no-related-app toast rather than
     * an exception.
     */
    public static void openUri(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            ToastUtil.showToast(context, R.string.toast_open_file_fail_for_no_related_app);
        }
    }

    /**
     * Only ActivityNotFoundException is caught, and with no mail app a dialog explains instead;
     * other exceptions reach the caller.
     */
    public static void sendFeedbackEmail(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        Resources res = activity.getResources();
        intent.setData(Uri.parse("mailto:" + res.getString(R.string.feedback_email_address)));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Intent.EXTRA_SUBJECT, res.getString(R.string.feedback));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            new MessageDialog(activity).setTitleText(R.string.dialog_feedback_title)
                    .setMessage(R.string.dialog_feedback_content)
                    .setRightButton(R.string.ok, null)
                    .show();
        }
    }

    /**
     * Returns null for null, empty or non-matching names. Example: "\"xTShare-My-Phone-3\"" loses
     * its quotes and matches; the first '-' and the last '-' bound the device name "My-Phone", and
     * the final digit gives version 3. The Device keeps the unquoted full name.
     */
    public static Device parseTShareName(String tshareName) {
        if (!TextUtils.isEmpty(tshareName)) {
            // strip surrounding quotes
            if (tshareName.startsWith("\"") && tshareName.endsWith("\"")) {
                tshareName = tshareName.substring(1, tshareName.length() - 1);
            }
            // expected form: [x]TShare-<device name>-<version digit>
            if (tshareName.matches("^.?TShare-.*-\\d$")) {
                int preIdx = tshareName.indexOf('-');
                int sufIdx = tshareName.lastIndexOf('-');
                String deviceName = tshareName.substring(preIdx + 1, sufIdx);
                // The regex guarantees a single trailing digit, so subtracting '0' yields 0 to 9.
                int version = tshareName.charAt(tshareName.length() - 1) - '0';
                return new Device(deviceName, tshareName, version);
            }
        }
        return null;
    }

    /**
     * 根据各类型的数量生成描述信息，如2 image 和 3 music
     * 则最终返回 2张图片 and 3首歌曲
     */
    public static String buildCountSummary(SparseIntArray counts, Context context) {
        StringBuilder sb = new StringBuilder();
        Resources res = context.getResources();
        final int typeCount = counts.size();
        // Items are separated by ", " except the last, which gets " and ". SparseIntArray keeps
        // keys ascending, so keys 11, 12 and 13 produce the video_count, pic_count and music_count
        // texts in that order, as "A, B and C".
        for (int i = 0; i < typeCount; ++i) {
            if (i > 0) {
                if (i < typeCount - 1) {
                    sb.append(", ");
                } else if (i == typeCount - 1) {
                    sb.append(" and ");
                }
            }
            int type = counts.keyAt(i);
            // Each type number picks a resource pattern that MessageFormat fills with that type's
            // count; types 16 and 17 share file_count.
            switch (type) {
                case 12:
                    sb.append(MessageFormat.format(res.getString(R.string.pic_count), counts
                            .get(type)));
                    break;
                case 13:
                    sb.append(MessageFormat.format(res.getString(R.string.music_count), counts
                            .get(type)));
                    break;
                case 11:
                    sb.append(MessageFormat.format(res.getString(R.string.video_count), counts
                            .get(type)));
                    break;
                case 14:
                    sb.append(MessageFormat.format(res.getString(R.string.kind_count), counts
                            .get(type)));
                    break;
                case 15:
                    sb.append(MessageFormat.format(res.getString(R.string.contact_count), counts
                            .get(type)));
                    break;
                case 17:
                case 16:
                    sb.append(MessageFormat.format(res.getString(R.string.file_count), counts
                            .get(type)));
                    break;
                case 18:
                    sb.append(MessageFormat.format(res.getString(R.string.doc_count), counts
                            .get(type)));
                    break;
            }
        }
        // The whole summary is lower-cased with the device locale, so capitals from the resource
        // strings don't survive.
        return sb.toString().toLowerCase(Locale.getDefault());
    }

    /**
     * Returns null, not an empty list, when uris is null or empty or type is empty; otherwise the
     * one MIME type decides how every URI in the list is read.
     */
    public static ArrayList<BaseItem> collectFilesFromUris(Context context,
                                                           ArrayList<Uri> uris, String type) {
        ArrayList<BaseItem> files = null;
        if (uris != null && uris.size() != 0 && !TextUtils.isEmpty(type)) {
            files = new ArrayList<BaseItem>();
            int count = uris.size();
            for (int i = 0; i < count; i++) {
                Uri uri = uris.get(i);
                if (type.startsWith("image/")) {
                    files.addAll(MediaScanner.queryImageItems(context, uri, false));
                } else if (type.startsWith("video/")) {
                    files.addAll(MediaScanner.queryVideoItems(context, uri, false));
                } else if (type.startsWith("audio/")) {
                    files.addAll(MediaScanner.queryAudioTracks(context, uri, false));
                } else if (type.equals("text/x-vcard")) {
                    // For a vCard URI, the contact id in the first row is read back through the
                    // Contacts table URI; the cursor is closed whether or not a row was found.
                    Cursor cursor = context.getContentResolver().query(uri, new String[]{ContactsContract.Contacts._ID}, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        long contactId = cursor.getLong(0);
                        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
                        files.addAll(MediaScanner.queryContacts(context, contactUri, true));
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                } else if (type.equals("application/vnd.android.package-archive")) {
                    PackageManager pm = context.getPackageManager();
                    // The URI's path is used directly as the archive's file path; an archive that
                    // yields no PackageInfo adds nothing.
                    String path = uri.getPath();
                    PackageInfo packageInfo = pm.getPackageArchiveInfo(path, 0);
                    if (packageInfo != null) {
                        ApplicationInfo appInfo = packageInfo.applicationInfo;
                        ApkFile item = new ApkFile();
                        item.path = path;
                        item.name = appInfo.loadLabel(pm).toString();
                        item.icon = appInfo.loadIcon(pm);
                        File file = new File(path);
                        item.setSize(file.length());
                        files.add(item);
                    }
                } else {
                    // Any other type becomes a FileItem built from the URI path; a failure here
                    // silently skips that URI.
                    try {
                        String path = uri.getPath();
                        files.add(new FileItem(new File(path)));
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        return files;
    }

    /**
     * Showing uses SHOW_FORCED; hiding works through the given view's window token.
     */
    public static void toggleSoftInput(Context context, View view, boolean show) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (show) {
            imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
        } else {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }


    public static void showUpdateDialog(Context context, UpdateInfo info, boolean forced) {
        Intent intent = new Intent(context, UpdateDialogActivity.class);
        // NEW_TASK allows this to be called with the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("info", info);
        intent.putExtra("force", forced);
        context.startActivity(intent);

    }

    /**
     * Due when more than 24 h (86,400,000 ms) have passed since the stored time, or when that time
     * lies in the future (diff < 0, e.g. after the clock was set back); with no stored value, the
     * default of 0 makes it due.
     */
    public static boolean isUpdateCheckDue(Context context) {
        long lastOpenTime = PreferenceHelper.getLong2(context,
                PreferenceHelper.LAST_SHOWN_UPDATE_DIALOG, 0L);
        long diff = System.currentTimeMillis() - lastOpenTime;
        return diff > 24 * 60 * 60 * 1000 || diff < 0;
    }


    /**
     * Puts the item count, a size/file/folder summary and one tally per file name into event.
     */
    public static void fillFileInfo(StatsLogger.EventBuilder event, ArrayList<com.belvoto.transfer.utils.filemanager.FileItem> files) {
        event.put("count", files.size());
        // As read here, the returned array holds the file count at [0], the folder count at [1]
        // and the total size at [2].
        long[] items = new DiskScanner().getContains(files);
        long fileSize = items[2];
        long fileCount = items[0];
        long folderCount = items[1];
        event.put("info", CommonUtils.formatFileSize(fileSize) + ", " +
                MessageFormat.format(TheApplication.instance.getString(R.string.file_count), fileCount) + ", " +
                MessageFormat.format(TheApplication.instance.getString(R.string.folder_count), folderCount));

        HashMap<String, Integer> map = new HashMap<>();
        // All directories count under "dir" and each file counts under its name, with empty names
        // skipped: two "a.txt" files and one folder give a.txt=2 and dir=1.
        for (com.belvoto.transfer.utils.filemanager.FileItem item : files) {
            String key;
            if (item.isDirectory()) {
                key = "dir";
            } else {
                key = item.getName();
                if (TextUtils.isEmpty(key)) {
                    continue;
                }
            }
            Integer count = map.get(key);
            if (count == null) {
                map.put(key, 1);
            } else {
                map.put(key, count + 1);
            }
        }
        // The tallies are added as extra keys next to "count" and "info".
        for (Map.Entry<String, Integer> entry : map.entrySet()) {
            event.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * SparseIntArray.get returns 0 for an absent key, so each type's tally starts at 1 on its
     * first item; the tallies then feed buildCountSummary for the "info" text.
     */
    public static void fillCategoryInfo(StatsLogger.EventBuilder event, HashSet<BaseItem> items) {
        event.put("count", items.size());
        SparseIntArray map = new SparseIntArray();
        for (BaseItem item : items) {
            int type = item.getType();
            int count = map.get(type);
            map.put(type, count + 1);
        }
        event.put("info", buildCountSummary(map, TheApplication.instance));
    }


    /**
     * Sets the title only when one is given, shows the dialog, logs the "showRateDialog" event and
     * returns the dialog so the caller can dismiss it.
     */
    public static Dialog showRateDialog(Activity activity, CharSequence title, RateUsListener listener) {
        RateUsDialog dialog = new RateUsDialog(activity, listener);
        if (!TextUtils.isEmpty(title)) {
            dialog.setTitle(title);
        }

        dialog.show();
        StatsLogger.logEvent("showRateDialog");
        return dialog;
    }

    /**
     * query the apk files found on the disk.
     */
    public static ArrayList<ApkFile> queryInstalledApks(PackageManager pm) {
        // Paths come from a disk scan, not from installed packages. Each readable archive becomes
        // an ApkFile, and the list is sorted by name with case-sensitive String.compareTo; the
        // result is an empty list when pm is null.
        ArrayList<ApkFile> list = new ArrayList<>();
        if (pm != null) {
            List<String> paths = new ArrayList<>(new DiskScanner().queryApks());
            String path;
            PackageInfo pInfo;
            for (int i = 0, n = paths.size(); i < n; i++) {
                path = paths.get(i);
                pInfo = pm.getPackageArchiveInfo(path, 0);
                if (pInfo != null) {
                    ApplicationInfo appInfo = pInfo.applicationInfo;
                    /* Required path is pkg file path */
                    appInfo.sourceDir = path;
                    // Pointing both source dirs at the archive lets loadLabel read resources from
                    // that file rather than from an installed copy.
                    appInfo.publicSourceDir = path;

                    ApkFile item = new ApkFile();
                    // If the label can't be loaded, the package name is used as the name.
                    try {
                        item.name = appInfo.loadLabel(pm).toString();
                    } catch (Exception e) {
                        item.name = appInfo.packageName;
                    }
                    item.path = path;
                    item.label = "ApkFile:" + path;
                    File file = new File(path);
                    item.setSize(file.length());
                    item.sizeStr += "    v" + pInfo.versionName;
                    // Compares the archive's versionCode with any installed copy of the same
                    // package.
                    item.flag = getApkInstallState(pm, pInfo.packageName, pInfo.versionCode);
                    list.add(item);
                }
            }
            Collections.sort(list, new Comparator<ApkFile>() {
                @Override
                public int compare(ApkFile lhs, ApkFile rhs) {
                    return lhs.name.compareTo(rhs.name);
                }
            });
        }
        return list;
    }

    /**
     * NEW when the package isn't installed (NameNotFoundException). Otherwise the archive version
     * is compared with the installed one: 5 against 3 gives UPDATE, 3 against 3 gives CURRENT, and
     * 2 against 3 gives OLD.
     */
    private static ApkFile.ApkFlag getApkInstallState(PackageManager pm,
                                                      String pkgName, int versionCode) {
        ApkFile.ApkFlag flag = ApkFile.ApkFlag.NEW;
        try {
            PackageInfo info = pm.getPackageInfo(pkgName, 0);
            if (info != null) {
                int version = info.versionCode;
                if (versionCode > version) {
                    flag = ApkFile.ApkFlag.UPDATE;
                } else if (versionCode == version) {
                    flag = ApkFile.ApkFlag.CURRENT;
                } else {
                    flag = ApkFile.ApkFlag.OLD;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // do nothing
        }

        return flag;
    }

    /**
     * The picker receives picktype under the "pickType" extra; no NEW_TASK is needed, since an
     * Activity starts it.
     */
    public static void openPickFileActivity(Activity activity, int picktype) {
        Intent intent = new Intent(activity, PickTransferFileActivity.class);
        intent.putExtra("pickType", picktype);
        activity.startActivity(intent);
    }

    /**
     * The empty mailto: leaves the recipient to the user; any start failure is logged with its
     * message and returns false.
     */
    public static boolean sendEmail(Context context, String subject, String content) {
        Intent i = new Intent(Intent.ACTION_SENDTO);
        i.setData(Uri.parse("mailto:"));
        if (!TextUtils.isEmpty(subject)) {
            i.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (!TextUtils.isEmpty(content)) {
            i.putExtra(Intent.EXTRA_TEXT, content);// body
        }
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(i);
            return true;
        } catch (Exception e) {
            StatsLogger.logEventWithValueAndDefaults("event_sendEmailFail", "content", e.getMessage());
            return false;
        }
    }

    /**
     * Follows the same pattern as sendEmail with the smsto: scheme; the body goes in the
     * "sms_body" extra.
     */
    public static boolean sendSms(Context context, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("smsto:"));
        if (!TextUtils.isEmpty(body)) {
            intent.putExtra("sms_body", body); //body
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            StatsLogger.logEventWithValueAndDefaults("event_sendSMSFail", "content", e.getMessage());
            return false;
        }
    }


    /**
     * False for an empty name or for a package the PackageManager doesn't know.
     */
    public static boolean isPackageInstalled(Context context, String pkg) {
        boolean flag = false;
        if (!TextUtils.isEmpty(pkg)) {
            try {
                ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(pkg, 0);
                flag = applicationInfo != null;
            } catch (PackageManager.NameNotFoundException ignored) {

            }
        }
        return flag;
    }

    /**
     * Passes tag and the salt through org.a.a.e.k.a, passes that result through its one-argument
     * form, then URL-encodes it as UTF-8; it returns null if the encoding throws.
     */
    public static String urlEncode(String tag) {
        String salt = "YOUR_SALT_HERE";
        String s = org.a.a.e.k.a(org.a.a.e.k.a(tag, salt));
        String result = null;
        try {
            result = URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException ignored) {
        }
        return result;
    }
}
