package org.galvalor.sdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.belvoto.R;

import org.galvalor.sdk.settings.LockScreenSettings;

/**
 * The first-use guide of the charging lock screen: a dialog over the app that turns it on.
 */
public class TransparentGuideActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.first_show_guide_dialog);
        findViewById(R.id.guide_enable).setOnClickListener(this);
        findViewById(R.id.guide_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.guide_enable) {
            LockScreenSettings.getInstance(this).setEnabled(true);
        }
        finish();
    }
}
