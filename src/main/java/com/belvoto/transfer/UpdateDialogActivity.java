/*
 * Shows an update prompt for the UpdateInfo passed in the "info" extra and reports the user's
 * choice to the rest of the app through local broadcasts. onCreate reads the info and a "force"
 * flag and finishes at once when no info is present. onResume builds and shows the MessageDialog
 * only once and records when it was shown. Both buttons and a cancel send the exit broadcast when
 * forced and the update_cancel broadcast otherwise, then finish. Dismissing clears the dialog's
 * listeners and finishes, and onDestroy dismisses the dialog quietly.
 */
package com.belvoto.transfer;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.flurry.android.FlurryAgent;
import com.belvoto.R;
import com.belvoto.transfer.net.UpdateInfo;
import com.belvoto.transfer.utils.DialogHelper;
import com.belvoto.transfer.utils.IntentHelper;
import com.belvoto.transfer.utils.PreferenceHelper;
import com.belvoto.transfer.utils.SafeHandler;
import com.belvoto.transfer.utils.ToastUtil;
import com.belvoto.transfer.widget.MessageDialog;

public class UpdateDialogActivity extends Activity implements SafeHandler.MessageCallback {
    private MessageDialog dialog;
    private UpdateInfo updateInfo;
    private boolean forced;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_update);
        Intent intent = getIntent();
        this.updateInfo = (UpdateInfo) intent.getSerializableExtra("info");
        // No dialog can be built without info, so the activity closes; onResume also checks
        // updateInfo before using it.
        if (updateInfo == null) {
            finish();
            return;
        }
        // A "force" extra wins when present; otherwise updateInfo.isMerged() decides.
        forced = intent.getBooleanExtra("force", updateInfo.isMerged());
    }

    public final void onMessage(Message msg) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        FlurryAgent.onPageView();
        // The null check means returning to this activity never creates a second dialog.
        if (dialog == null && updateInfo != null) {
            PreferenceHelper.putLong2(this, PreferenceHelper.LAST_SHOWN_UPDATE_DIALOG, System.currentTimeMillis());
            dialog = new MessageDialog(this)
                    .setTitleText(R.string.dialog_update_title)
                    .setMessage(updateInfo.desc == null ? "" : updateInfo.desc.replace("\\n", "\n"));
            dialog.setRightButton(R.string.dialog_update_right_btn, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When isAutoDownload is true, the Play Store page opens. Otherwise
                    // updateInfo.url is queued with the system DownloadManager into the public
                    // Downloads folder as TShare.apk, with the package-archive MIME type and a
                    // notification on completion.
                    if (updateInfo.isAutoDownload()) {
                        IntentHelper.openGooglePlayPage(UpdateDialogActivity.this);
                    } else {
                        DownloadManager m = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                        DownloadManager.Request req = new DownloadManager.Request(Uri.parse(updateInfo.url));
                        req.allowScanningByMediaScanner();
                        req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "TShare.apk");
                        req.setMimeType("application/vnd.android.package-archive");
                        long id = m.enqueue(req);
                        // The id returned by enqueue is stored under the DEVICE_ID preference key.
                        PreferenceHelper.putLong2(getApplicationContext(), PreferenceHelper.DEVICE_ID, id);
                    }
                    // LocalBroadcastManager delivers only to receivers registered in this process.
                    if (forced) {
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.belvoto.intent.action.exit"));
                    } else {
                        LocalBroadcastManager.getInstance(getApplicationContext())
                                .sendBroadcast(new Intent("com.belvoto.intent.action.update_cancel"));
                    }
                    finish();
                }
            });
            // The left button reads Exit when forced and Later otherwise, and sends the same
            // broadcast as the right button without downloading.
            dialog.setLeftButton(forced ? R.string.exit : R.string.later, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (forced) {
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.belvoto.intent.action.exit"));
                    } else {
                        LocalBroadcastManager.getInstance(getApplicationContext())
                                .sendBroadcast(new Intent("com.belvoto.intent.action.update_cancel"));
                    }
                    finish();
                }
            });

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Clears the listeners of the dialog field; the callback parameter shadows
                    // that name, hence the qualified reference.
                    DialogHelper.clearDialogListeners(UpdateDialogActivity.this.dialog);
                    finish();
                }
            });

            // A cancel, such as a back press, sends the same broadcast as the left button.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (forced) {
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.belvoto.intent.action.exit"));
                    } else {
                        LocalBroadcastManager.getInstance(getApplicationContext())
                                .sendBroadcast(new Intent("com.belvoto.intent.action.update_cancel"));
                    }
                    finish();
                }
            });

            dialog.show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // dialog is still null when onCreate finished early or onResume never built it.
        if(dialog != null) {
        ToastUtil.dismissQuietly(dialog);
        }
    }
}
