// Stand-in for the hera crash SDK's upload screen (org.hera.crash.upload.HeraCrashUploadActivity). This build
// uploads nothing, so it closes at once.
package org.hera.crash.upload;

import android.app.Activity;
import android.os.Bundle;

public class HeraCrashUploadActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
