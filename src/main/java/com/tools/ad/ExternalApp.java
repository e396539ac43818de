package com.tools.ad;

import android.content.Context;

import com.tools.ad.stats.EventLogger;

public class ExternalApp implements NoProguard {
    public static boolean trackingEnabled = false;
    public static Context appContext = null;
    public static String channelId = "";

    public static void inject(Context context, boolean enableTracking) {
        inject(context, enableTracking, "");
    }

    /**
     * Only the first call that finds appContext null stores the context; later calls keep it but
     * still overwrite the tracking flag and the channel.
     */
    public static void inject(Context context, boolean enableTracking, String channel) {
        if (appContext == null) {
            appContext = context;
            EventLogger.log(1);
        } else {
            EventLogger.log(2);
        }

        // A null context always forces tracking off, whatever the caller asked for.
        if (context == null) enableTracking = false;
        trackingEnabled = enableTracking;

        channelId = channel;
    }

    public static void setChannelId(String channel) {
        channelId = channel;
    }

    public static void setQA() {
        AdConfig.qaMode = true;
    }

    public static String getLMVersion() {
        return "1.0.5." + AdConfig.buildNumber;
    }
}
