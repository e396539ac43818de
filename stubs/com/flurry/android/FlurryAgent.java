// Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent): called members only, records
// and sends nothing.
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public final class FlurryAgent {
    private FlurryAgent() {
    }

    public static void setVersionName(String versionName) {
    }

    public static void setLogEnabled(boolean enabled) {
    }

    public static void setLogEvents(boolean enabled) {
    }

    public static void setReportLocation(boolean enabled) {
    }

    public static void setCaptureUncaughtExceptions(boolean enabled) {
    }

    public static void setPulseEnabled(boolean enabled) {
    }

    public static void init(Context context, String apiKey) {
    }

    public static void onPageView() {
    }

    public static void logEvent(String eventName) {
    }

    public static void logEvent(String eventName, Map<String, String> params) {
    }
}
