/*
 * Lists the non-system installed apps in two shapes. getInstalledAppInfos returns name, package,
 * icon and version entries. scanUserApps builds ApkFile entries pointing at each app's APK and
 * publishes them, sorted by name, into AppCache.ContactCache.fileList. scanUserApps also reads and
 * resets the shared SelectionState, so that packages selected earlier come back checked once.
 * Package manager failures yield an empty result, and per-app failures only drop that app.
 */
package com.belvoto.transfer.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.belvoto.imageloader.core.CacheKeys;
import com.belvoto.transfer.model.ApkFile;
import com.belvoto.transfer.message.AppListMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public final class AppUtils {

    public static ArrayList<AppListMessage.AppInfo> getInstalledAppInfos(final Context ctx) {
        final ArrayList<AppListMessage.AppInfo> infos = new ArrayList<>();

        final PackageManager pm = ctx.getPackageManager();
        final List<PackageInfo> raws;
        try {
            // This query can throw, for example when the package list is too large to pass back;
            // the empty list is returned then.
            raws = pm.getInstalledPackages(0);
        } catch (Exception e) {
            return infos;
        }

        if (raws != null) {
            for (PackageInfo rawInfo : raws) {
                ApplicationInfo appInfo = rawInfo.applicationInfo;

                // Apps carrying FLAG_SYSTEM are skipped, so only user-installed apps are listed.
                boolean isSystem = ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM);

                if (isSystem) continue;

                // Loading the label or icon can fail for a single package; catching Throwable
                // drops just that app and keeps the loop going.
                try {
                    final AppListMessage.AppInfo info = new AppListMessage.AppInfo();
                    info.name = appInfo.loadLabel(pm).toString();
                    info.packageName = rawInfo.packageName;
                    info.icon = appInfo.loadIcon(pm);
                    info.versionCode = rawInfo.versionCode;

                    infos.add(info);
                } catch (Throwable e) {
                }
            }
        }

        return infos;
    }

    /**
     * Returns how many user apps were collected, or 0 when the package query fails.
     */
    public static int scanUserApps(Context context) {
        PackageManager pm = context.getPackageManager();

        List<ApplicationInfo> apps;
        try {
            apps = pm.getInstalledApplications(0);
        } catch (Exception e) {
            return 0;
        }

        final ArrayList<ApkFile> list = new ArrayList<ApkFile>();

        final HashSet<String> pkgs = SelectionState.stringIds;
        // Earlier checks are restored only when the saved selection position is 14 and a non-empty
        // set of package names was saved.
        final boolean keep = SelectionState.selectedPosition == 14
                && pkgs != null && pkgs.size() > 0;

        // Reset before the loop, so the saved selection is applied by this one scan only.
        SelectionState.selectedPosition = -1;

        for (ApplicationInfo app : apps) {
            final boolean systemApp = ((app.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM);
            if (systemApp) continue;

            try {
                final ApkFile file = new ApkFile();
                file.path = app.sourceDir;
                file.name = app.loadLabel(pm).toString();
                file.packageName = app.packageName;
                file.label = CacheKeys.buildPackageKey(app.packageName);
                // The size is the length of the APK at sourceDir; File.length gives 0 when the
                // file cannot be read.
                file.setSize(new File(app.sourceDir).length());

                list.add(file);

                if (keep && pkgs.contains(app.packageName)) {
                    file.checked = true;
                }
            } catch (Exception e) {
            }
        }

        final int count = list.size();

        if (count > 0) {
            // Sorting is case-insensitive by display label, so "alpha" sorts before "Beta".
            Collections.sort(list, new Comparator() {
                public int compare(Object object, Object object1) {
                    ApkFile file = (ApkFile) object;
                    ApkFile apkfile1 = (ApkFile) object1;

                    int result = file.name.compareToIgnoreCase(apkfile1.name);

                    return result;
                }
            });

            // The cache is replaced only when at least one app was found; an empty scan leaves the
            // previous list in place.
            AppCache.ContactCache.fileList = list;
        }

        return count;
    }

}
