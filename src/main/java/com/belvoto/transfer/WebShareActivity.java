/*
 * Runs the hotspot share page. It starts a hotspot and the share server, then shows the network
 * name and a URL built from the local IP and server port, with a QR code of that URL.
 * showShareInfo does the setup on a background task and then calls generateQrCode, which rebuilds
 * the URL every second through the handler and lets QrCodeLoader draw the image. Connection
 * requests arrive through MessageBus and raise a confirm dialog that times out after 15 seconds. A
 * broadcast receiver re-runs the setup on some Wi-Fi and hotspot changes.
 */
package com.belvoto.transfer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvoto.R;
import com.belvoto.transfer.model.BaseItem;
import com.belvoto.transfer.message.Device;
import com.belvoto.transfer.utils.CommonUtils;
import com.belvoto.transfer.utils.DeviceRoomManager;
import com.belvoto.transfer.utils.DialogHelper;
import com.belvoto.transfer.utils.HotspotUtil;
import com.belvoto.transfer.utils.IntentHelper;
import com.belvoto.transfer.utils.MessageBus;
import com.belvoto.transfer.utils.SafeHandler;
import com.belvoto.transfer.utils.StatsLogger;
import com.belvoto.transfer.utils.ToastUtil;
import com.belvoto.transfer.utils.WifiScanner;
import com.belvoto.transfer.widget.GradientLineDrawable;
import com.belvoto.transfer.widget.MessageDialog;

import common.server.ShareServer;

import java.util.ArrayList;

public class WebShareActivity extends BaseActivity implements SafeHandler.MessageCallback, MessageBus.MessageListener {
    ImageView qrCodeView;
    /**
     * Latest bitmap from generateQrCode; QrCodeLoader shows this instead of building a new one.
     */
    Bitmap qrCodeBitmap;
    /**
     * Set only in generateQrCode's onPostExecute; while it is empty, neither launch site starts
     * QrCodeLoader.
     */
    String shareUrl;
    DeviceRoomManager shareManager;
    MessageDialog connectDialog;
    /**
     * uuid of the device whose request dialog is showing; a repeat request from that device is
     * ignored, and any dismissal clears it.
     */
    String pendingPeerId;
    private ShareServer serverStateNotifier;
    /**
     * Last URL encoded; a new URL equal to it cancels the polling task, so the text and image are
     * left as they are.
     */
    private String lastQrUrl;
    private WifiManager wifiManager;

    /**
     * True when a hotspot is already up under our computed name, which skips starting the hotspot
     * and room server again.
     */
    private boolean hotspotActive;
    /**
     * -1 after a failed server start, which makes the page close with a toast.
     */
    private int serverPort;
    private boolean wifiWasDisconnected;
    private boolean sharingLocalFiles, isSingleSend, isMultiSend;

    private WifiStateReceiver wifiStateReceiver;
    private IntentFilter receiverFilter;
    private boolean waitingForWifi;
    private TextView stepOneContent;
    private TextView stepTwoContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_web_share);
        findViewById(R.id.vRootLayout).setBackgroundDrawable(GradientLineDrawable.getInstance());

        View view = findViewById(R.id.vStep1);
        ((TextView) view.findViewById(R.id.tvStepNum)).setText("1");
        ((TextView) view.findViewById(R.id.tvItemTitle)).setText(R.string.invite_friend_step1_content);
        stepOneContent = ((TextView) view.findViewById(R.id.tvItemContent));

        view = findViewById(R.id.vStep2);
        ((TextView) view.findViewById(R.id.tvStepNum)).setText("2");
        ((TextView) view.findViewById(R.id.tvItemTitle)).setText(R.string.invite_friend_step2_content);
        stepTwoContent = ((TextView) view.findViewById(R.id.tvItemContent));

        qrCodeView = (ImageView) findViewById(R.id.ivQRCode);
        qrCodeView.setAlpha(0.75f);
        // The loader is started by whichever comes last, the first layout or the URL. This
        // listener fires once and removes itself, and it needs a nonzero width because the code is
        // drawn at the view's size. generateQrCode's onPostExecute checks the same condition.
        qrCodeView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                qrCodeView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                if (qrCodeView.getWidth() != 0 && !TextUtils.isEmpty(shareUrl) && qrCodeView.getVisibility() != View.VISIBLE) {
                    new QrCodeLoader(WebShareActivity.this).execute();
                }
            }
        });

        findViewById(R.id.ivBack).setOnClickListener(this);

        shareManager = DeviceRoomManager.getInstance();
        shareManager.setDiscoverable(true);
        // Else the heartbeat drops an asking phone before the user answers its dialog.
        shareManager.setTransferEnabled(true);
        serverStateNotifier = ShareServer.getInstance();
        final String action = getIntent().getAction();
        // Single and multiple send intents both count as sharing local files; only these snapshot
        // the Wi-Fi state, which onDestroy restores under the same condition.
        isSingleSend = TextUtils.equals(action, Intent.ACTION_SEND);
        isMultiSend = TextUtils.equals(action, Intent.ACTION_SEND_MULTIPLE);
        if (isSingleSend || isMultiSend) {
            shareManager.snapshotWifiState();
        }

        // Besides send intents, the boolean extra "extra_shareLocalFiles" also switches the page
        // to local-file sharing and its title.
        sharingLocalFiles = isSingleSend || isMultiSend || getIntent().getBooleanExtra("extra_shareLocalFiles", false);
        if (sharingLocalFiles) {
            ((TextView) findViewById(R.id.tvTitleBarText)).setText(R.string.share_local_files_title);
        }

        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // Registers for bus messages 1, 11 and 21; onMessage acts on 11 and 1, and anything else
        // falls to default.
        MessageBus.register(new int[]{1, 11, 21}, this);
        showShareInfo();
        if (sharingLocalFiles) {
            // Mode 1 is set only when sharing local files, and onDestroy sets it back to 0 under
            // the same condition.
            serverStateNotifier.setMode(1);
        }

        StatsLogger.logEventWithValue("event_access_web_share_page", "webShareLocal", sharingLocalFiles);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The filter is built once: the hotspot state action from HotspotUtil if it gives one,
        // plus Wi-Fi state and connectivity changes.
        if (receiverFilter == null) {
            receiverFilter = HotspotUtil.getStateChangeFilter();
            if (receiverFilter == null) {
                receiverFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
            } else {
                receiverFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            }
            receiverFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        }

        if (wifiStateReceiver == null) {
            wifiStateReceiver = new WifiStateReceiver(this);
        }
        // Registered on each resume and unregistered in onPause, so broadcasts reach the receiver
        // only between those two calls.
        registerReceiver(wifiStateReceiver, receiverFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(wifiStateReceiver);
    }

    @Override
    public void onClick(View v) {
        finish();
    }

    /**
     * Resets the flags and runs the setup; called from onCreate and again by the receiver. The
     * background task starts the hotspot and room server unless they are already running, reads
     * the share server's port and, for local files, turns sent streams into items and starts the
     * server. onPostExecute then either closes the page or begins QR generation.
     */
    private void showShareInfo() {
        wifiWasDisconnected = false;
        waitingForWifi = true;
        final String ssid = HotspotUtil.getHotspotName(appContext);
        stepOneContent.setText(ssid);

        hotspotActive = false;
        if (HotspotUtil.isHotspotActive(wifiManager)) {
            // hotspot already running under our name: no need to start it again
            WifiConfiguration config = HotspotUtil.getHotspotConfig(wifiManager);
            // A hotspot running under a different SSID is not reused; it is started again under
            // ours.
            if (config != null && ssid.equals(config.SSID)) {
                hotspotActive = true;
            }
        }
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                if (!hotspotActive) {
                    WifiScanner.getInstance().startHotspot(wifiManager, ssid);
                    DeviceRoomManager.getInstance().startServer();
                }

                ShareServer shareServer = ShareServer.getInstance();
                // This port is kept as is when not sharing local files, since start is only called
                // inside the branch below.
                serverPort = shareServer.port;

                if (sharingLocalFiles) {
                    if (isSingleSend || isMultiSend) {
                        final Intent intent = getIntent();
                        ArrayList<Uri> uris;
                        // A single send carries one stream Uri; it is wrapped in a list so both
                        // cases go through the same collector.
                        if (isSingleSend) {
                            final Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                            uris = new ArrayList<>();
                            uris.add(uri);
                        } else {
                            uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                        }
                        ArrayList<BaseItem> paths = IntentHelper.collectFilesFromUris(appContext, uris, intent.getType());
                        // A null or empty result leaves the peers unchanged.
                        if (paths != null && paths.size() > 0) {
                            shareManager.setPeers(paths);
                        }
                    }
                    // The server is started when we brought up the hotspot ourselves or it isn't
                    // running; its return value replaces the port read above.
                    if (!hotspotActive || !shareServer.running) {
                        serverPort = shareServer.start();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute((Void) o);
                // A port of -1 means the start failed, so a toast shows and the page closes;
                // otherwise the first QR build runs with the 2-second wait.
                if (serverPort == -1) {
                    ToastUtil.showToast(appContext, R.string.invite_friend_enable_server_fail_toast);
                    finish();
                } else {
                    generateQrCode(true);
                }
            }
        }.execute(ssid);
    }

    /**
     * Only the first call after setup passes true, which delays reading the local IP by 2000 ms;
     * later polls read it at once.
     */
    private void generateQrCode(final boolean waitBeforeJoin) {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                if (waitBeforeJoin) {
                    SystemClock.sleep(2000);
                }
                String url = getString(R.string.web_share_url,
                        HotspotUtil.getLocalIp(appContext), serverPort);
                // An unchanged URL cancels the task, so onPostExecute does not run and the UI
                // stays as it is. A new URL is stored and, if the view has a width, encoded into
                // qrCodeBitmap.
                if (TextUtils.equals(lastQrUrl, url)) {
                    cancel(true);
                } else {
                    lastQrUrl = url;
                    if (qrCodeView.getWidth() != 0) {
                        qrCodeBitmap = CommonUtils.createQrCode(url + "/index.html", qrCodeView.getWidth(),
                                qrCodeView.getHeight());
                    }
                }
                // Sent on both paths while the page is alive, so polling stops once it is destroyed.
                if (!isDestroyed) {
                    // Polls every 1000 ms. Example: the hotspot IP changes between polls, the next
                    // pass sees a different URL, stores it and builds a new bitmap.
                    handler.sendEmptyMessageDelayed(MSG_WHAT_GENERATE_QRCODE, 1000);
                }
                return url;
            }

            @Override
            protected void onPostExecute(Object o) {
                shareUrl = (String) o;
                stepTwoContent.setText(shareUrl);
                stepTwoContent.setVisibility(View.VISIBLE);
                // The loader starts only while the image is still hidden, so after the first
                // display later passes update the text line only.
                if (qrCodeView.getWidth() != 0 && !TextUtils.isEmpty(shareUrl) && qrCodeView.getVisibility() != View.VISIBLE) {
                    new QrCodeLoader(WebShareActivity.this).execute();
                }
            }
        }.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MessageBus.unregister(this);
        if (sharingLocalFiles) {
            serverStateNotifier.setMode(0);
        }
        if (connectDialog != null) {
            connectDialog.dismiss();
        }
        // Drops pending polls and the dialog timeout; the isDestroyed check in the poll keeps a
        // running pass from posting another.
        handler.removeCallbacksAndMessages(null);

        if (isSingleSend || isMultiSend) {
            // Paired with snapshotWifiState in onCreate, under the same send-intent condition.
            shareManager.restoreWifiState();
        }
    }

    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
            case 11: // a peer asks to connect
                final Device device = ((MessageBus.MessageObj) msg.obj).device;
                // Ignored after destroy, and for a repeat request from the device whose dialog is
                // already showing.
                if (isDestroyed || TextUtils.equals(device.uuid, pendingPeerId)) {
                    return;
                }

                if (connectDialog != null && connectDialog.isShowing()) {
                    // another request is already pending, reject this one
                    shareManager.sendBusyState(device, true);
                } else {
                    // show share confirm dialog
                    connectDialog = new MessageDialog(this).setMessage(
                            Html.fromHtml(
                                    getString(R.string.dialog_connect_confirm_content, device.name)))
                            .setLeftButton(getString(R.string.reject), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    shareManager.sendBusyState(device, true);
                                }
                            })
                            .setRightButton(R.string.allow, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // On allow, the device goes to MainActivity with its start
                                    // intent (posted there as message 22 once it listens) and the
                                    // task is cleared back to MainActivity.
                                    Intent intent = new Intent(WebShareActivity.this, MainActivity.class);
                                    intent.putExtra("device", device);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                    finish();
                                }
                            });
                    // Back or the 15-second timeout cancel the dialog, and either one answers the
                    // peer busy, just as Reject does.
                    connectDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            shareManager.sendBusyState(device, true);
                        }
                    });
                    connectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // On any dismissal, listeners, the pending timeout and pendingPeerId
                            // are cleared, so the next request from this device gets a fresh
                            // dialog.
                            DialogHelper.clearDialogListeners(connectDialog);
                            handler.removeMessages(MSG_WHAT_CLOSE_CONNECT_DIALOG);
                            pendingPeerId = null;
                        }
                    });
                    connectDialog.show();

                    pendingPeerId = device.uuid;
                    // After 15000 ms, message 16 reaches handleMessage, which cancels the dialog
                    // and so triggers the busy answer.
                    handler.sendEmptyMessageDelayed(MSG_WHAT_CLOSE_CONNECT_DIALOG, 15000L);
                }
                break;
            case 1: // a peer has connected
                final Device connectDevice = (Device) msg.obj;
                ToastUtil.showToast(appContext,
                        getString(R.string.invite_friend_others_connect_toast, connectDevice.name));
                break;
            default:
                break;
        }
    }

    private static final int MSG_WHAT_GENERATE_QRCODE = 2;
    private static final int MSG_WHAT_CLOSE_CONNECT_DIALOG = 16;
    /**
     * SafeHandler forwards every message to handleMessage, which serves the QR polling and the
     * dialog timeout.
     */
    SafeHandler handler = new SafeHandler(new SafeHandler.MessageCallback() {
        @Override
        public void onMessage(Message msg) {
            handleMessage(msg);
        }
    });

    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_WHAT_GENERATE_QRCODE:
            // A message with what 1 regenerates the URL at once without the join delay, the same
            // as a poll tick.
            case 1:
                generateQrCode(false);
                break;
            case MSG_WHAT_CLOSE_CONNECT_DIALOG:
                if (connectDialog != null && connectDialog.isShowing()) {
                    // Uses cancel rather than dismiss so that the cancel listener sends the busy
                    // answer before the dismiss listener cleans up.
                    connectDialog.cancel();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Turns broadcasts from onResume's filter into re-runs of showShareInfo. Connectivity loss and
     * Wi-Fi disabled go through refreshShareInfo. A hotspot change re-runs the setup when it
     * reports disabled more than 2 s after the last enabled event.
     */
    static final class WifiStateReceiver extends BroadcastReceiver {
        WebShareActivity activity;

        public WifiStateReceiver(WebShareActivity activity) {
            this.activity = activity;
        }

        /**
         * Time of the last hotspot-enabled event, used to ignore a disable that follows it
         * closely.
         */
        private long lastEventTime;

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (TextUtils.equals(ConnectivityManager.CONNECTIVITY_ACTION, action)) {
                if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                    refreshShareInfo();
                }
            } else if (TextUtils.equals(WifiManager.WIFI_STATE_CHANGED_ACTION, action)) {
                WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                int state = manager.getWifiState();
                if (state == WifiManager.WIFI_STATE_DISABLED) {
                    refreshShareInfo();
                }
            } else {
                // hotspot state: 13 enabled, 11 disabled
                int state = HotspotUtil.getStateFromIntent(intent);
                if (state == 13) {
                    lastEventTime = System.currentTimeMillis();
                }

                // Example: enabled at t=0, then disabled at t=1500 ms is ignored; disabled at
                // t=2500 ms re-runs the setup, provided the page is waiting for Wi-Fi.
                if (activity.waitingForWifi && state == 11
                        && System.currentTimeMillis() - lastEventTime > 2000) {
                    activity.showShareInfo();
                }
            }
        }

        private void refreshShareInfo() {
            // Proceeds only when the page's disconnected flag is set; showShareInfo clears that
            // flag before running the setup.
            if (activity.wifiWasDisconnected) {
                activity.showShareInfo();
            }
        }
    }
}
