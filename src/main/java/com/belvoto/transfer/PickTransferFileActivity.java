/*
 * Hosts a six-page ViewPager of pick fragments plus a slide-in send bar, and collects the items
 * the fragments select into the shared transfer list from AppCache. Fragments call setSelected,
 * which updates that list and animates the bar in or out. Page changes go through selectPage and a
 * handler message so only the visible page's fragment is loaded: ensureLoaded is called, or the
 * load is deferred until the adapter builds the fragment. sendFiles logs statistics on a
 * background thread and then routes to the main screen, web sharing, or back to the caller. A
 * local "ACTION_DISCONNECT" broadcast is turned into a handler message that shows a dialog and
 * finishes the activity.
 */
package com.belvoto.transfer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvoto.R;
import com.belvoto.transfer.fragment.AudioPickFragment;
import com.belvoto.transfer.fragment.BasePickFragment;
import com.belvoto.transfer.fragment.PickAppFragment;
import com.belvoto.transfer.fragment.PickContactFragment;
import com.belvoto.transfer.fragment.PickFileCategoryFragment;
import com.belvoto.transfer.fragment.PickPictureFragment;
import com.belvoto.transfer.fragment.PickVideoFragment;
import com.belvoto.transfer.model.BaseItem;
import com.belvoto.transfer.network.DaemonThread;
import com.belvoto.transfer.utils.ActivityLauncher;
import com.belvoto.transfer.utils.AppCache;
import com.belvoto.transfer.utils.CommonUtils;
import com.belvoto.transfer.utils.DeviceRoomManager;
import com.belvoto.transfer.utils.DialogHelper;
import com.belvoto.transfer.utils.SafeHandler;
import com.belvoto.transfer.utils.SelectionState;
import com.belvoto.transfer.utils.StatsLogger;
import com.belvoto.transfer.utils.ToastUtil;
import com.belvoto.transfer.widget.GradientLineDrawable;
import com.belvoto.transfer.widget.MessageDialog;
import com.belvoto.transfer.widget.PagerHeader;

import common.util.Throttle;

import java.util.ArrayList;

/**
 * Six pick pages: 0 music, 1 pictures, 2 files, 3 videos, 4 apps, 5 contacts. The title switch and
 * FilePagerAdapter.getItem must keep this same order.
 */
public class PickTransferFileActivity extends BaseActivity implements ViewPager.OnPageChangeListener, SafeHandler.MessageCallback {

    /**
     * Send bar; setSelected moves it between translationY 0 (shown) and 200 (hidden).
     */
    View bottomLayout;

    private ViewPager viewPager;

    /**
     * 通过pickType指定了文件类型时为true
     */
    private boolean isPickMode;

    /**
     * Page index last passed to selectPage; the load message reads it instead of the message
     * argument.
     */
    private int currentPage;

    private FilePagerAdapter pagerAdapter;

    private View sendButton;

    /**
     * The same list object that AppCache.getTransferList() returns, not a copy; onDestroy calls
     * AppCache.clearAll().
     */
    private ArrayList<BaseItem> selectedFiles;

    private ObjectAnimator hideAnimator;

    private ObjectAnimator showAnimator;

    /**
     * Tracks the intended bar state, so repeated selections do not restart the show animation.
     */
    public boolean bottomBarShown;

    /**
     * Value of the "from" extra, or -1 when absent; value 2 changes where sendFiles goes.
     */
    private int fromSource;

    public boolean shareLocal;

    /**
     * Type code from the "pickType" extra, in the same 11–16 scheme that sendFiles uses for item
     * types. onResume resets it to 0 after its first use.
     */
    private int pickType;

    private MessageDialog dialog;

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private DisconnectReceiver disconnectReceiver = new DisconnectReceiver();

    /**
     * Receives the load message (what 1) and the disconnect message (what 10) through onMessage.
     */
    private SafeHandler handler = new SafeHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_pick_transfer_file);

        findViewById(R.id.vRootLayout).setBackgroundDrawable(GradientLineDrawable.getInstance());

        // 注册断开广播
        LocalBroadcastManager.getInstance(appContext).registerReceiver(disconnectReceiver,
                new IntentFilter("ACTION_DISCONNECT"));

        findViewById(com.belvoto.R.id.ivBack).setOnClickListener(this);
        // Gets a click listener only when "extra_showWebShareInfo" is true; otherwise it is
        // hidden.
        View helpSelfView = findViewById(R.id.ivHelpSelf);
        bottomLayout = findViewById(R.id.vSendButtonLayout);
        sendButton = findViewById(R.id.btnSend);
        sendButton.setOnClickListener(this);

        viewPager = (ViewPager) findViewById(com.belvoto.R.id.viewpager);
        pagerAdapter = new FilePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);

        PagerHeader pagerHeader = (PagerHeader) findViewById(com.belvoto.R.id.pagerHeader);
        final LayoutInflater inflater = getLayoutInflater();
        final Resources resources = getResources();

        pagerHeader.setTitleViewCreator(new PagerHeader.TitleViewCreator() {
            @Override
            public View createTitleView(int position, View reusableView, ViewGroup parent) {
                View view;
                // Reuses a title view when PagerHeader supplies one; otherwise inflates the tab
                // title layout.
                if (reusableView != null) {
                    view = reusableView;
                } else {
                    view = inflater.inflate(R.layout.item_pick_file_tab_title, parent, false);
                }
                TextView titleView = (TextView) view;
                int titleRes;
                switch (position) {
                    case 0:
                        titleRes = R.string.music;
                        break;
                    case 1:
                        titleRes = R.string.pictures;
                        break;
                    case 3:
                        titleRes = R.string.videos;
                        break;
                    case 4:
                        titleRes = R.string.apps;
                        break;
                    case 5:
                        titleRes = R.string.contacts;
                        break;

                    // Covers position 2 (files) and any position outside 0–5.
                    default:
                        titleRes = R.string.files;
                        break;
                }
                titleView.setText(resources.getString(titleRes));
                return view;
            }
        });
        pagerHeader.setViewPager(viewPager);

        selectedFiles = AppCache.getTransferList();

        Intent intent = getIntent();
        // With no intent, no initial page is selected here and isPickMode stays false.
        if (intent != null) {
            boolean showWebShareInfo = intent.getBooleanExtra("extra_showWebShareInfo", false);
            if (showWebShareInfo) {
                helpSelfView.setOnClickListener(this);
            } else {
                helpSelfView.setVisibility(View.GONE);
            }

            shareLocal = intent.getBooleanExtra("extra_shareLocal", false);
            fromSource = intent.getIntExtra("from", -1);
            pickType = intent.getIntExtra("pickType", 0);
            int selectedPage = intent.getIntExtra("extra_selectedPage", 0);

            // Page 0 is already current, so setCurrentItem(0) would report no page change and
            // nothing would reach selectPage. Any other page goes through the page-change callback
            // onPageSelected.
            if (selectedPage == 0) {
                selectPage(0);
            } else {
                viewPager.setCurrentItem(selectedPage);
            }
        }

        // Computed once from the intent, so it keeps its value after onResume clears pickType.
        isPickMode = pickType != 0;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A value of -1 means there is no preselected page. The value is not cleared here, so it
        // is applied again on every resume while it stays set.
        int selectedPosition = SelectionState.selectedPosition;
        if (selectedPosition != -1) { // SelectionState中有预选中页
            int page;
            Bundle extras = new Bundle();
            // Passed to the target fragment through pendingArgs, and only if the adapter builds
            // that fragment after this call.
            extras.putBoolean("autoChoose", true);
            switch (selectedPosition) {
                case 11:
                    // 选择视频页
                    page = 3;
                    // Code 11 is video and maps to page 3; 12 (pictures) maps to 1, 13 (music) to
                    // 0 and 14 (apps) to 4.
                    showPage(page, extras);
                    break;

                case 12:
                    // 选择照片页
                    page = 1;
                    showPage(page, extras);
                    break;

                case 13:
                    // 选择音乐页
                    page = 0;
                    showPage(page, extras);
                    break;

                case 14:
                    // 选择应用页
                    page = 4;
                    showPage(page, extras);
                    break;
            }
        } else if (pickType != 0) {
            // 跳转到指定的页
            int item = -1;
            // For example, pickType 16 (files) gives item 2; codes without a case, such as 15,
            // leave item at -1 and no jump happens.
            switch (pickType) {
                case 11:
                    item = 3;
                    break;
                case 12:
                    item = 1;
                    break;
                case 13:
                    item = 0;
                    break;
                case 14:
                    item = 4;
                    break;

                case 16:
                    item = 2;
                    break;
            }
            // Cleared so later resumes do not force the page again.
            pickType = 0;
            if (item != -1) {
                viewPager.setCurrentItem(item);
            }
        }
    }

    private void showPage(int page, Bundle args) {
        // Stored before setCurrentItem so that getItem, if it creates the fragment during the
        // switch, hands the bundle over with setExtraBundle.
        pagerAdapter.pendingArgs.put(page, args);
        viewPager.setCurrentItem(page);
    }

    @Override
    public void onBackPressed() {
        BasePickFragment pickFragment = pagerAdapter.fragments.get(currentPage);
        // The press is passed on only when the current page has no fragment or its isSelectable()
        // returns false; otherwise it does nothing here.
        if (pickFragment == null || !pickFragment.isSelectable()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (dialog != null) {
            ToastUtil.dismissQuietly(dialog);
        }
        // Clears the shared cache, which holds the selectedFiles list.
        AppCache.clearAll();
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(disconnectReceiver);
    }

    /**
     * @param selected true-选中；false-未选中
     */
    public final void setSelected(BaseItem item, boolean selected) {
        // 更新选中文件数目
        if (selected) {
            // Adding an item already in the list changes nothing and skips the bar logic.
            if (selectedFiles.contains(item)) {
                return;
            }

            selectedFiles.add(item);
        } else {
            // Removing an item not in the list leaves it unchanged, but the bar logic below still
            // runs.
            selectedFiles.remove(item);
        }

        if (selectedFiles.size() > 0) {
            if (!bottomBarShown) {
                bottomBarShown = true;
                if (hideAnimator != null) {
                    // Animator.cancel() also fires onAnimationEnd, so the hide listener sets the
                    // bar GONE before the show animator makes it VISIBLE again.
                    hideAnimator.cancel();
                }

                if (showAnimator == null) {
                    showAnimator = ObjectAnimator.ofFloat(bottomLayout, "translationY", 0).setDuration(300);
                    showAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            bottomLayout.setVisibility(View.VISIBLE);
                        }
                    });
                }
                // The show animation starts from wherever the bar is. For example, if a hide was
                // cancelled at 120 it slides 120 to 0. A value of 0 means the bar is at rest, so
                // it starts from 200 instead.
                float translationY = bottomLayout.getTranslationY();
                if (translationY == 0) {
                    translationY = 200;
                }
                showAnimator.setFloatValues(translationY, 0);
                // Visibility becomes VISIBLE in onAnimationStart, so the bar is GONE only while
                // hidden.
                showAnimator.start();
            }
        } else if (bottomBarShown) {
            bottomBarShown = false;
            if (showAnimator != null) {
                showAnimator.cancel();
            }

            if (hideAnimator == null) {
                hideAnimator = ObjectAnimator.ofFloat(bottomLayout, "translationY", 200).setDuration(300);
                hideAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        bottomLayout.setVisibility(View.GONE);
                    }
                });
            }
            float translationY = bottomLayout.getTranslationY();
            if (translationY == 0) {
                translationY = 0;
            }
            hideAnimator.setFloatValues(translationY, 200);
            // Slides from the current offset to 200; the listener sets the bar GONE only when the
            // animation ends or is cancelled.
            hideAnimator.start();
        }
    }

    public final int getSelectedCount() {
        // Returns 0 while the list is null.
        return selectedFiles == null ? 0 : selectedFiles.size();
    }

    public final void sendFiles() {
        // Receives the live list, while the statistics thread below gets a copy.
        DeviceRoomManager.getInstance().setPeers(selectedFiles);

        // A shallow copy, so the background loop is not affected by later selection changes on the
        // UI thread.
        final ArrayList<BaseItem> files = (ArrayList<BaseItem>) selectedFiles.clone();
        new DaemonThread() {
            @Override
            public void run() {
                long totalSize = 0;

                SparseIntArray types = new SparseIntArray();
                for (BaseItem item : files) {
                    int type = item.getType();
                    // SparseIntArray.get returns 0 for a missing key, so the first item of a type
                    // stores 1. For example, two pictures and one video give {11:1, 12:2}, which
                    // become video_count 1 and pic_count 2, with total_count 3.
                    types.put(type, types.get(type) + 1);
                    totalSize += item.getSize();
                }
                StatsLogger.EventBuilder eb = new StatsLogger.EventBuilder("event_clickSendInPick")
                        .put("total_count", files.size())
                        .put("webShareLocal", shareLocal)
                        .put("total_size", CommonUtils.formatFileSize(totalSize));
                for (int i = 0, size = types.size(); i < size; i++) {
                    int type = types.keyAt(i);
                    int count = types.get(type);
                    switch (type) {
                        case 11:
                            eb.put("video_count", count);
                            break;
                        case 12:
                            eb.put("pic_count", count);
                            break;
                        case 13:
                            eb.put("music_count", count);
                            break;
                        case 14:
                            eb.put("app_count", count);
                            break;
                        case 15:
                            eb.put("contact_count", count);
                            break;
                        case 16:
                            eb.put("file_count", count);
                            break;
                    }
                }
                eb.send();
            }
        }.start();

        // The first two branches start another screen without finishing this one; only the last
        // branch returns a result to the caller.
        if (isPickMode || (fromSource == 2 && !shareLocal)) {
            ActivityLauncher.startMainActivity(this, 4);
        } else if (shareLocal) {
            Intent intent = new Intent(this, WebShareActivity.class);
            intent.putExtra("extra_shareLocalFiles", true);
            startActivity(intent);
        } else {
            // 有文件被选中才返回OK
            setResult(selectedFiles.size() > 0 ? RESULT_OK : RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        if (!Throttle.allow()) {
            return;
        }

        switch (v.getId()) {
            case R.id.btnSend:
                sendFiles();
                break;

            case R.id.ivHelpSelf: {
                Context context = appContext;
                Intent intent = new Intent(context, ShareLocalFilesGuideActivity.class);
                intent.putExtra("extra_action", 1);
                // appContext is used as the context; when it is not an Activity, starting an
                // activity from it needs FLAG_ACTIVITY_NEW_TASK.
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
                break;
            }

            case com.belvoto.R.id.ivBack:
                // 使用onBackPressed这样能和手机回退键行为保持一致
                onBackPressed();
                break;
        }
    }

    private void selectPage(int position) {
        // Removing queued load messages means rapid swipes load only the last page reached.
        handler.removeMessages(1);
        // Set before the message is sent, because onMessage reads currentPage rather than
        // msg.arg1.
        currentPage = position;
        handler.sendMessage(handler.obtainMessage(1, position, 0));
    }

    // ViewPager.OnPageChangeListener

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        selectPage(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    // SafeHandler.MessageCallback

    @Override
    public void onMessage(Message msg) {
        // Both the disconnect and load messages run on the handler's thread, so the dialog and
        // fragment calls happen outside the receiver and the page callback.
        if (msg.what == 10) {
            // 连接断开，显示断开连接提示对话框
            setResult(RESULT_CANCELED);
            dialog = new MessageDialog(this);
            // msg.obj is the device name from the broadcast's "extra_name" extra, formatted into
            // the HTML message.
            dialog.setMessage(Html.fromHtml(getString(R.string.dialog_remote_exit_connection_content, msg.obj)))
                    .setRightButton(android.R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Uses the activity field, because the lambda parameter named dialog shadows
                    // it.
                    DialogHelper.clearDialogListeners(PickTransferFileActivity.this.dialog);
                }
            });
            dialog.show();
        } else if (msg.what == 1) {
            // Only a fragment this adapter built in getItem is found here.
            BasePickFragment fragment = pagerAdapter.fragments.get(currentPage);
            if (fragment != null) {
                fragment.ensureLoaded();
            } else {
                // The fragment has not been created yet, so the adapter sets pendingLoad when it
                // builds this page.
                pagerAdapter.pendingPage = currentPage;
            }
        }
    }

    /**
     * 断开连接广播接收器
     */
    private final class DisconnectReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Forwards to the handler instead of showing the dialog in onReceive.
            handler.sendMessage(handler.obtainMessage(10, intent.getStringExtra("extra_name")));
        }
    }

    /**
     * Static, so it holds no reference to the activity; the activity reads and writes its three
     * fields directly.
     */
    private static final class FilePagerAdapter extends FragmentPagerAdapter {

        /**
         * Filled as getItem creates each page and never emptied, so it keeps the last fragment
         * built for each position.
         */
        SparseArray<BasePickFragment> fragments = new SparseArray<>();

        /**
         * Bundles queued by showPage, used once and then removed when the page's fragment is
         * built.
         */
        SparseArray<Bundle> pendingArgs = new SparseArray<>();

        /**
         * 待加载的页
         */
        int pendingPage = -1;

        public FilePagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            BasePickFragment fragment;
            switch (position) {
                case 0:
                    fragment = new AudioPickFragment();
                    break;

                case 1:
                    fragment = new PickPictureFragment();
                    break;

                case 2:
                    fragment = new PickFileCategoryFragment();
                    break;
                case 3:
                    fragment = new PickVideoFragment();
                    break;

                case 4:
                    fragment = new PickAppFragment();
                    break;

                // Position 5 (contacts) and any other position.
                default:
                    fragment = new PickContactFragment();
            }
            fragments.put(position, fragment);
            Bundle args = pendingArgs.get(position);
            if (args != null) {
                fragment.setExtraBundle(args);
                pendingArgs.remove(position);
            }
            if (pendingPage == position) {
                pendingPage = -1;
                fragment.pendingLoad = true;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Must match the number of pages covered by the title switch and by getItem.
            return 6;
        }
    }
}
