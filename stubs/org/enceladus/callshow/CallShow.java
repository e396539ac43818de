// Stand-in for the maker's caller-show module (org.enceladus.callshow.CallShow): keeps the host's logger; the
// module shows nothing in this build.
package org.enceladus.callshow;

import android.content.Context;

public final class CallShow {
    static StatisticLogger logger;

    private CallShow() {
    }

    public static void checkActiveCallShowModule(Context context) {
    }

    public static void setStatisticLogger(StatisticLogger statisticLogger) {
        logger = statisticLogger;
    }

    public interface StatisticLogger {
        void onStatistic(Context context, int event);
    }
}
