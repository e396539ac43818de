// Stand-in for the maker's org.base.lib.util.ClientInfo: the install channel id (also set through the
// obfuscated org.a.a.e.a_2.a(Context,String) in ReferrerReceiver; callers point here). The channel is the
// referrer's partner id kept in the "reg" preferences under "pid" (the key ReferrerReceiver and
// ActiveRequest use). The client id is read through the app's own RegPrefs.getClientId; setClientId stands
// in for org.base.core.util.ClientIdentity.setClientId.
package org.base.lib.util;

import android.content.Context;

public final class ClientInfo {
    private ClientInfo() {
    }

    public static String getChannel(Context context, String def) {
        return context.getSharedPreferences("reg", Context.MODE_PRIVATE).getString("pid", def);
    }

    public static void setChannel(Context context, String channel) {
        context.getSharedPreferences("reg", Context.MODE_PRIVATE).edit().putString("pid", channel).apply();
    }

    /** Stores the registered client id where RegPrefs.getClientId reads it ("reg"/"client_id"). */
    public static void setClientId(Context context, String clientId) {
        context.getSharedPreferences("reg", Context.MODE_PRIVATE).edit().putString("client_id", clientId).apply();
    }
}
