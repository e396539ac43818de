package com.belvoto.transfer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.belvoto.NewMainActivity;
import com.belvoto.R;

import java.util.Locale;

public class AppLinkActivity extends BaseActivity {

    /**
     * The class is sent as a serializable extra that onCreate reads back; only NewMainActivity and
     * MainActivity are launched from it.
     */
    public static Intent createIntent(Context context, Class clazz) {
        Intent launchIntent = new Intent(context, AppLinkActivity.class);
        launchIntent.putExtra("extra_class", clazz);
        return launchIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            Uri uri = intent.getData();
            intent.getAction();
            Class appClass;
            boolean handled = false;
            if ((appClass = (Class) intent.getSerializableExtra("extra_class")) != null) {
                Intent launchIntent = new Intent();
                // For any other class the intent gets no component, so handled stays false and URI
                // routing runs instead.
                if (appClass == NewMainActivity.class || appClass == MainActivity.class) {
                    launchIntent.setClass(this, appClass);
                }
                if (launchIntent.getComponent() != null) {
                    startActivity(launchIntent);
                    handled = true;
                }
            }
            if (!handled && uri != null) {
                // Lowercased so a scheme such as TSHARE still matches.
                String scheme = uri.getScheme().toLowerCase(Locale.getDefault());
                if (TextUtils.equals("tshare", scheme)) {
                    String host = uri.getHost();
                    if (TextUtils.equals(host, "transfer")) {
                        NewMainActivity.start(this);
                        handled = true;
                    }
                } else if (TextUtils.equals("tshare_url", scheme)) {
                    String url = uri.getHost();
                    String targetUrl = null;
                    if (TextUtils.equals("terms_service", url)) {
                        targetUrl = getString(R.string.url_terms_service);
                    } else if (TextUtils.equals("privacy_policy", url)) {
                        targetUrl = getString(R.string.url_privacy_policy);
                    }
                    // An unknown host leaves targetUrl null, which counts as empty, so control
                    // falls to the main-screen fallback.
                    if (!TextUtils.isEmpty(targetUrl)) {
                        WebViewActivity.launch(this, targetUrl);
                        handled = true;
                    }
                }
            }
            if (!handled) {
                NewMainActivity.start(this);
            }
            // Reached on every path inside the non-null intent branch, so the activity closes
            // after routing.
            finish();
        }
    }

    private static final String TAG = AppLinkActivity.class.getSimpleName();

}
