// Stand-in for Google Analytics' Tracker (com.google.android.gms.analytics.Tracker): called members only;
// keeps the two switches TheApplication sets, reports nothing.
package com.google.android.gms.analytics;

public final class Tracker {
    final String trackingId;
    boolean exceptionReporting;
    boolean autoActivityTracking;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void enableExceptionReporting(boolean enable) {
        exceptionReporting = enable;
    }

    public void enableAutoActivityTracking(boolean enable) {
        autoActivityTracking = enable;
    }
}
