// Stand-in for the hera crash SDK's upload service (org.hera.crash.upload.HeraCrashService). The crash log
// stays in files/crash (written by app.crash); this build uploads nothing, so the service just stops.
package org.hera.crash.upload;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HeraCrashService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
