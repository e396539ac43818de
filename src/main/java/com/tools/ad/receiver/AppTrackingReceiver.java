package com.tools.ad.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.tools.ad.ExternalApp;
import com.tools.ad.core.InstallReporter;
import com.tools.ad.core.Maintenance;
import com.tools.ad.stats.EventLogger;
import com.tools.ad.tracking.TrackerHub;
import com.tools.ad.tracking.TrackingEvent;

/**
 * Handles only ACTION_PACKAGE_ADDED, and only while ExternalApp.trackingEnabled is set.
 */
public class AppTrackingReceiver extends BroadcastReceiver {

    public static long lastTrackTime = 0;
    private static long trackIntervalMs = 90 * 1000;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            EventLogger.log(11);
            if (!ExternalApp.trackingEnabled) {
                EventLogger.log(13);
                return;
            }

            // Any other action yields null, so the empty check below returns early; the package
            // name is the scheme-specific part of the broadcast's data URI.
            final String pkgName = Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) ? intent.getData().getEncodedSchemeSpecificPart() : null;
            if (TextUtils.isEmpty(pkgName)) return;

            final TrackerHub hub = TrackerHub.getInstance();

            long now = System.currentTimeMillis();
            // Within the interval after the last tracking, only the stored event is updated
            boolean needInter = now > lastTrackTime && now - lastTrackTime < trackIntervalMs;
            if (needInter) {
                // The stored-event update runs on its own thread so onReceive can return without
                // waiting for it.
                Thread thread = new Thread() {
                    @Override
                    public final void run() {
                        TrackingEvent event = hub.getEvent(pkgName);
                        event.setState(1);
                        hub.saveEvent(event);
                    }
                };
                thread.start();
            } else {
                InstallReporter r = new InstallReporter(context.getApplicationContext(), pkgName);
                r.start();
            }
        } catch (Throwable e) {
            // Resetting to 0 means the next broadcast makes a full InstallReporter run rather than
            // updating the stored event.
            lastTrackTime = 0;
            try {
                Thread thread = new Thread() {
                    @Override
                    public final void run() {
                        EventLogger.log(12);
                        TrackerHub hub = TrackerHub.getInstance();
                        if (hub.lastEvent != null) {
                            hub.lastEvent.setState(22);
                            hub.saveEvent(hub.lastEvent);
                        }
                        Maintenance.execute();
                    }
                };
                thread.start();
            } catch (Exception ex) {
            }
        }
    }
}
