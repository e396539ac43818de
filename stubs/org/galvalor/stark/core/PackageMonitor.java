// Stand-in for the maker's ad SDK package monitor (org.galvalor.stark.core.PackageMonitor + PackageReceiver):
// holds the package names TheApplication sets up and which of them are installed.
package org.galvalor.stark.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public final class PackageMonitor {
    private static PackageMonitor instance;

    public final Context context;
    public List<String> packages;
    public PackageReceiver receiver;
    public final List<String> installed = new ArrayList<>();

    private PackageMonitor(Context context) {
        this.context = context;
    }

    public static synchronized PackageMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new PackageMonitor(context);
        }
        return instance;
    }

    /** Re-reads which of the watched packages are installed. */
    public synchronized void refresh() {
        installed.clear();
        if (packages == null) {
            return;
        }
        PackageManager pm = context.getPackageManager();
        for (String p : packages) {
            try {
                pm.getPackageInfo(p.trim(), 0);
                installed.add(p.trim());
            } catch (Exception ignored) {
            }
        }
    }

    public static class PackageReceiver extends BroadcastReceiver {
        private final PackageMonitor monitor;

        public PackageReceiver(PackageMonitor monitor) {
            this.monitor = monitor;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            monitor.refresh();
        }
    }
}
