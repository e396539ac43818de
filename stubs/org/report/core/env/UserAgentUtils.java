// Stand-in for the maker's org.report.core.env.UserAgentUtils: the system HTTP user agent.
package org.report.core.env;

public final class UserAgentUtils {
    private UserAgentUtils() {
    }

    public static String getUserAgent() {
        final String ua = System.getProperty("http.agent");
        return ua != null ? ua : "Dalvik/2.1.0";
    }
}
