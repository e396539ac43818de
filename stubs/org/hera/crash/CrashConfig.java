// Stand-in for the hera crash SDK's config (org.hera.crash.CrashConfig): product identity for crash reports and
// the host's overridable hooks (extra info, channel, client id). Used by the app's bundled handler app.crash.
package org.hera.crash;

public class CrashConfig {
    public String clientId;
    public final String product;
    public final String versionName;
    public final String productKey;
    /** true: the report is handed to HeraCrashUploadActivity, false: to HeraCrashService. */
    public boolean useActivity;
    /** Optional host hook deciding that a crash kills the process without a report. */
    public Checker checker;

    public CrashConfig(String product, String versionName, String productKey) {
        this.product = product;
        this.versionName = versionName;
        this.productKey = productKey;
    }

    protected String getCrashInfo() {
        return null;
    }

    public String getChannel() {
        return null;
    }

    public String getClientId() {
        return null;
    }

    public String createClientId() {
        return getClientId();
    }

    public String getExtraInfo() {
        return getCrashInfo();
    }

    public interface Checker {
        boolean shouldKill();
    }
}
