/*
 * Runs a file-manager screen that shows one explorer fragment at a time in a shared content area,
 * and handles selection, cut, copy, paste, delete, search and drawer navigation for whichever
 * fragment is showing. Selectable pages put their picks into selectedFiles and selectedPaths,
 * while other pages keep them in the fragment's own selectedItems set, and onClick reads whichever
 * one applies. The flags selectionMode, pasteMode and searchMode decide which bar is on screen,
 * and onBackPressed unwinds them in a fixed order before it lets fragments or the back stack go
 * back. Paste and delete work runs on background threads, which post back to the UI thread to
 * clear the selection and reload the fragments. Every page except the home page also requests a
 * native ad for the title bar when it is shown.
 */
package com.belvoto.filemanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.belvoto.R;
import com.belvoto.filemanager.fragment.AppListFragment;
import com.belvoto.filemanager.fragment.AudioPickFragment;
import com.belvoto.filemanager.fragment.BaseExplorerFragment;
import com.belvoto.filemanager.fragment.DocsFragment;
import com.belvoto.filemanager.fragment.FileManagerHomeFragment;
import com.belvoto.filemanager.fragment.NavigationDrawerFragment;
import com.belvoto.filemanager.fragment.PathFragment;
import com.belvoto.filemanager.fragment.SearchResultFragment;
import com.belvoto.filemanager.fragment.VideoFolderFragment;
import com.belvoto.filemanager.fragment.VideoPickFragment;
import com.belvoto.filemanager.widget.DirectoryChooserDialog;
import com.belvoto.filemanager.widget.FileDetailsDialog;
import com.belvoto.filemanager.widget.FileOperationResultDialog;
import com.belvoto.filemanager.widget.PasteProgressDialog;
import com.belvoto.filemanager.widget.RenameDialog;
import com.belvoto.imageloader.core.ImageFetcher;
import com.belvoto.transfer.TheApplication;
import com.belvoto.transfer.model.BaseItem;
import com.belvoto.transfer.model.DiskSpaceInfo;
import com.belvoto.transfer.model.TransferHistory;
import com.belvoto.transfer.net.UpdateInfo;
import com.belvoto.transfer.utils.ActivityLauncher;
import com.belvoto.transfer.utils.AdTimeoutListener;
import com.belvoto.transfer.utils.CommonUtils;
import com.belvoto.transfer.utils.DeviceRoomManager;
import com.belvoto.transfer.utils.DiskScanner;
import com.belvoto.transfer.utils.IntentHelper;
import com.belvoto.transfer.utils.MessageBus;
import com.belvoto.transfer.utils.PreferenceHelper;
import com.belvoto.transfer.utils.SelectedFilesPeersThread;
import com.belvoto.transfer.utils.StatsLogger;
import com.belvoto.transfer.utils.SyncHelper;
import com.belvoto.transfer.utils.TitleBar2;
import com.belvoto.transfer.utils.ToastUtil;
import com.belvoto.transfer.utils.filemanager.FileItem;
import com.belvoto.transfer.utils.filemanager.FileTarget;
import com.belvoto.transfer.widget.AdMiniView;
import com.belvoto.transfer.widget.GradientLineDrawable;
import com.belvoto.transfer.widget.MessageDialog;
import com.belvoto.transfer.widget.RateUsListener;

import common.ads.AdsConfig;
import common.util.Throttle;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * File Manager
 */
public class FileExplorerActivity extends FragmentActivity implements FragmentManager.OnBackStackChangedListener, TextWatcher,
        View.OnClickListener, MessageBus.MessageListener {
    // region Constants

    private static final int statusBarColor = Color.parseColor("#0F1030");
    // endregion

    // region Non-UI variables
    Context appContext;
    /**
     * Whether files are currently being selected
     */
    public boolean selectionMode;
    /**
     * Set by the cut or copy button just before cutOrCopy runs. pasteItems reads it to refuse a
     * cut into the item's own parent folder, and the paste callback reads it to delete each source
     * after its copy has finished.
     */
    public boolean isCut;
    /**
     * Read from the "internal" intent extra in onCreate. When it is true, pressing back on the
     * last page closes the screen at once instead of asking for a second press.
     */
    private boolean fromInternal;
    /**
     * True while the search bar is open. showSearch sets it and hideSearch clears it.
     * onBackPressed and the cover view use it to close the search first.
     */
    public boolean searchMode;
    /**
     * Files that are currently selected while in selection mode
     */
    public HashMap<String, FileItem> selectedFiles = new HashMap<>();
    /**
     * Paths of the files in selectedFiles. Both are cleared together. Its size decides whether
     * rename is offered in the more menu: rename appears only when at most one path is selected.
     */
    public HashSet<String> selectedPaths = new HashSet<>();
    /**
     * The fragment most recently committed by replaceFragment or reported through
     * onFragmentChanged. Most handlers use it without a null check, so it must be set before the
     * first click, back press or selection change.
     */
    public BaseExplorerFragment currentFragment;
    /**
     * Files picked for sharing or pasting.
     */
    public ArrayList<FileItem> clipboardFiles = new ArrayList<>();
    /**
     * Paths that have already been copied or cut
     */
    private HashSet<String> clipboardPaths = new HashSet<>();
    /**
     * Becomes true when files are cut or copied from a selectable page, and stays true until paste
     * starts or is cancelled. While it is set, the paste bar takes the place of the bottom bar on
     * navigable pages.
     */
    private boolean pasteMode;
    /**
     * Indicates that current working operation is done, and should check if need rate or not.
     */
    public boolean operationDone;
    /**
     * Used to exit the application if the user presses the back key twice within a short period
     */
    private long lastBackPressTime;

    /**
     * Assigned from outside this class. When it is set, delete, paste, details and rename on
     * selectable pages are passed to it instead of being handled here, so those buttons do nothing
     * here while it is null.
     */
    public FileExplorerActivity.FileActionListener actionListener;
    /**
     * Assigned from outside this class and possibly null. phoneStorage and externalStorage supply
     * the search roots and the start folder of openPhoneStorage.
     */
    public DiskSpaceInfo phoneStorage;
    public DiskSpaceInfo externalStorage;

    //region -- Paste operation variables --
    PasteProgressDialog pasteProgressDialog;
    /**
     * The cancel listener writes this on the UI thread and the paste thread reads it, which is why
     * it is volatile. The paste loop sets it back to false when it stops because of it, so the
     * next paste does not stop at once.
     */
    volatile boolean pasteCancelled;
    /**
     * Pending files count left to copy.
     */
    int pendingFileCount;
    /**
     * Items whose paste reported an error. The paste thread clears it at the start of each run,
     * and it is shown in a result dialog once the pending count reaches zero.
     */
    ArrayList<FileItem> failedFiles = new ArrayList<>();
    /**
     * The home fragment. refreshFileList reloads it after a paste or delete even while another
     * page is showing. It stays null after a restore in which a different page was current.
     */
    private FileManagerHomeFragment defaultFragment;
    /**
     * Loads the title ad's images through requestQueue with an EmptyImageCache. Both are created
     * once in onCreate, and onDestroy cancels and stops the queue.
     */
    private ImageLoader imageLoader;
    private RequestQueue requestQueue;
    //endregion End Paste operation variables
    // endregion

    // region UIs
    private DrawerLayout drawerLayout;
    private RelativeLayout mainLayout;

    private ImageView menuIndicator;
    private ImageView searchButton;
    private ImageView closeSearchButton;
    private View clearInputButton;
    private TextView titleText;
    public View shadowView;

    /**
     * sendButtonLayout is the bar shown on the home page and bottomOperationBar is the one shown
     * on other pages. pasteBar replaces them while pasteMode is set.
     */
    private View bottomOperationBar, sendButtonLayout, pasteBar,
            cancelPasteButton, startPasteButton;
    private View moreMenuRename;
    private View searchBar;
    private EditText searchInput;

    public AdMiniView titleAd;
    public View titleAdDivider;

    private View coverView;

    private TitleBar2 statusBarTint;
    // endregion

    // region Animations
    private Animation bottomShowAnim, bottomHideAnim;
    private Animation pasteShowAnim, pasteHideAnim;
    // endregion

    // region Touch Event

    View moreMenu;
    /**
     * The on-screen bounds of the more menu, taken once its layout has run. dispatchTouchEvent
     * closes the menu on any press outside this rectangle.
     */
    Rect moreMenuRect = new Rect();
    // endregion

    private Bitmap closeSearchIcon;

    /**
     * An image cache that stores nothing: getBitmap always returns null and putBitmap drops the
     * bitmap. The ImageLoader therefore fetches every title-ad image through the request queue.
     */
    public static final class EmptyImageCache implements ImageLoader.ImageCache {
        @Override
        public final Bitmap getBitmap(String url) {
            return null;
        }

        @Override
        public final void putBitmap(String url, Bitmap bitmap) {

        }
    }

    /**
     * Records one finished item, whether its paste succeeded or failed. pendingFileCount starts at
     * the total from DiskScanner. For example, with a total of 3, successive calls bring it to 2,
     * 1 and then 0, and only the call that reaches 0 runs the finishing steps: clearing the
     * selection, closing the dialog, reporting the result and reloading.
     */
    private void onPasteItemDone(final FileItem currentItem) {
        --pendingFileCount;
        if (pasteProgressDialog != null && pasteProgressDialog.isShowing()) {
            // The dialog gets the count left after this item so it can show the progress.
            pasteProgressDialog.postItem(pendingFileCount, currentItem);
        }
        if (pendingFileCount == 0) {
            // This thread waits one second and then, on the UI thread, leaves selection mode and
            // reloads the current fragment. The statements after it run at once, without waiting
            // for that second.
            new Thread() {
                @Override
                public final void run() {
                    SystemClock.sleep(1000);
                    runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            exitSelectionMode();
                            currentFragment.loadData();
                        }
                    });
                }
            }.start();
            if (pasteProgressDialog != null && pasteProgressDialog.isShowing()) {
                // After done, just dismiss the dialog.
                pasteProgressDialog.dismiss();
            }
            // If any item failed, the result dialog lists those items and operationDone is left as
            // it was. Otherwise a success toast appears unless the user cancelled, and
            // operationDone is set so that a later return to the home page can offer the rate
            // dialog.
            if (failedFiles.size() > 0) {
                // Some operation failed, show the results to user
                FileOperationResultDialog result = new FileOperationResultDialog(FileExplorerActivity.this, failedFiles);
                result.show();
            } else {
                if (!pasteCancelled) {
                    ToastUtil.showToast(appContext, R.string.filemanager_paste_succeed);
                }
                operationDone = true;
            }
            // Reloads the home fragment as well, because it may not be the page now showing.
            refreshFileList();
        }
    }

    /**
     * Works in two phases. First, on the calling thread, each item is checked; a problem shows a
     * dialog and the method returns, and the dialog's buttons call pasteItems again with the same
     * list once it has been adjusted. After every item passes, the items are counted and copied on
     * a new thread. Any exception thrown while checking an item is ignored, and that item goes on
     * to be pasted.
     */
    private void pasteItems(final FileItem destination, final ArrayList items) {
        // Check each item against the destination before pasting
        final int selectedCount = items.size();
        for (int i = 0; i < selectedCount; i++) {
            final FileItem item = (FileItem) items.get(i);
            // The file this item would become inside destination under its paste name. It is used
            // only for the single-item conflict check below.
            FileTarget destDirectory = new FileTarget(this, destination, item.getPasteName());
            // The trailing slashes make this a folder test. For example, a destination
            // "/sdcard/a/b" gives "/sdcard/a/b/", which starts with "/sdcard/a/" for an item
            // "/sdcard/a", so that paste is refused; "/sdcard/ab/" does not match "/sdcard/a/" and
            // is allowed. A cut into the item's own parent folder is refused as well.
            try {
                // Paste destination can not be a subfolder of source folder
                // Or source folder inside its root folder(by doing cut operation)
                if ((destination.path + "/").startsWith(item.path + "/") ||
                        (isCut && TextUtils.equals(item.getParent().path, destination.path))) {
                    // Cancel leaves paste mode entirely. Skip drops this item and starts a new
                    // pass over the shorter list.
                    new MessageDialog(this)
                            .setTitleText(R.string.dialog_filemanager_paste_duplicate_files_dialog_title)
                            .setMessage(getString(R.string.dialog_filemanager_paste_error_destination_folder_is_subfolder_of_source_folder, item.getName()))
                            .setLeftButton(R.string.cancel, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    exitPasteMode();
                                    ToastUtil.showToast(appContext, R.string.filemanager_paste_cancelled);
                                }
                            })
                            .setRightButton(R.string.filemanager_skip, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Removes the item from the caller's own list, so later passes
                                    // and the paste thread no longer see it.
                                    items.remove(item);
                                    pasteItems(destination, items);
                                }
                            }).show();
                    // Nothing has been pasted yet in this pass; pasting waits until a dialog
                    // button starts another pass or cancels.
                    return;
                } else {
                    // If the target exists show confirm dialog
                    if (selectedCount == 1 && !destDirectory.isDirectory() && destDirectory.exists() && !item.overwrite) {
                        // Runs only when exactly one item is pasted, its target exists and is not
                        // a folder, and the item is not already marked for overwrite. When several
                        // items are pasted, existing files are not checked here.
                        new RenameDialog(this, item, (ArrayList) destination.listFiles(false, null),
                                new RenameDialog.RenameListener() {
                                    @Override
                                    public void onCancel() {
                                        exitPasteMode();
                                        ToastUtil.showToast(appContext, R.string.filemanager_paste_cancelled);
                                    }

                                    @Override
                                    public void onRename(FileItem foundItem, String newName) {
                                        // Paste again under the new name
                                        foundItem.pasteName = newName;
                                        // The item now has a new pasteName, so the next pass
                                        // checks the new target name.
                                        pasteItems(destination, items);
                                    }

                                    @Override
                                    public void onOverwrite(FileItem overwriteItem, String destinationFileName) {
                                        // Mark the item to be overwritten and paste again
                                        overwriteItem.pasteName = destinationFileName;
                                        // With overwrite set, the conflict test above fails on the
                                        // next pass, and the item goes on to be pasted over the
                                        // existing file.
                                        overwriteItem.overwrite = true;
                                        pasteItems(destination, items);
                                    }
                                }
                        ).show();
                        return;
                    }
                }
            } catch (Exception ignore) {
            }
        }
        // Get file list and its size, to show dialog(if needed)
        DiskScanner fileChecker = new DiskScanner();
        // The progress dialog is shown only for more than 10 files, or for more than 100 * 1024 *
        // 1024 = 104,857,600 bytes. For example, 8 files of 20 MiB each add up to 167,772,160
        // bytes, so the dialog appears even though the count is low.
        int totalCount = fileChecker.getFilesCountInDirs(items);
        if (totalCount > 10 || fileChecker.getTotalSize() > 100 * 1024 * 1024) { // more than 100M?
            // Item count or size exceeds. Show dialog.
            if (pasteProgressDialog != null && pasteProgressDialog.isShowing()) {
                // Any dialog still showing from an earlier paste is closed before a new one
                // replaces the field.
                pasteProgressDialog.dismiss();
            }
            // Cancelling only sets the flag. The paste loop checks it between items, so an item
            // that has already started is not stopped by it.
            pasteProgressDialog = new PasteProgressDialog(this, totalCount, new PasteProgressDialog.OnPasteCancelListener() {
                @Override
                public void onPasteCancel() {
                    pasteCancelled = true;
                    ToastUtil.showToast(appContext, R.string.filemanager_paste_cancelled);
                }
            });
            pasteProgressDialog.show();
        }
        // Set before the thread starts, so the callbacks always count down from the full total.
        pendingFileCount = totalCount;
        new Thread() {
            @Override
            public final void run() {
                failedFiles.clear();
                // Read again here because Skip in the check phase may have shortened the list.
                int selectedCount = items.size();
                for (int i = 0; i < selectedCount; i++) {
                    final FileItem item = (FileItem) items.get(i);
                    if (pasteCancelled) {
                        pasteCancelled = false;
                        break;
                    }
                    if (pasteProgressDialog != null && pasteProgressDialog.isShowing()) {
                        // Shows the number that will remain once this item is done.
                        pasteProgressDialog.postItem(pendingFileCount - 1, item);
                    }
                    item.pasteTo(new FileTarget(FileExplorerActivity.this, destination, item.getPasteName()), new FileItem.PasteCallback() {
                        @Override
                        public void onFinished(FileItem targetFile) {
                            onPasteItemDone(item);
                        }

                        @Override
                        public void onError(Exception e) {
                            // A failed item is counted as done too, so failures still bring the
                            // count to zero.
                            failedFiles.add(item);
                            onPasteItemDone(item);
                        }

                        @Override
                        public void onPasted(FileItem targetFile) {
                            // For a cut, the source is moved away only after its copy succeeded.
                            // A failed delete is reported by a toast; the source then remains
                            // while the copy exists.
                            if (isCut) {
                                // An exception from the delete is ignored. A failed delete that
                                // reaches onFailure is reported with a toast instead.
                                try {
                                    item.delete(new FileItem.OperationCallback() {
                                        @Override
                                        public void onSuccess() {
                                        }

                                        @Override
                                        public void onFailure() {
                                            ToastUtil.showToast(appContext, R.string.filemanager_deletion_failed);
                                        }
                                    });
                                } catch (Exception ignore) {
                                }
                            }
                        }
                    });
                }
            }
        }.start();
    }

    // region Activity LifeCycle
    @Override
    public void onCreate(Bundle savedState) {
        // Connects the views, restores the saved page or adds the home page, registers for exit
        // broadcasts and for message 23 from the MessageBus, and prepares the image loader for the
        // title ad.
        super.onCreate(savedState);
        appContext = getApplicationContext();
        // These are global values on the application class; onDestroy decreases launchCount again.
        TheApplication.serviceClass = getClass();
        TheApplication.launchCount++;
        setContentView(R.layout.filemanager_file_explorer);

        //region UI settings
        mainLayout = (RelativeLayout) findViewById(R.id.rlMain);
        mainLayout.setBackgroundDrawable(GradientLineDrawable.getInstance());
        // Runs once, after the first layout pass, and then removes itself. It copies the main
        // layout's top padding onto the navigation drawer so both start at the same height.
        mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        mainLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        View navigationDrawer = findViewById(R.id.navigation_drawer);
                        navigationDrawer.setPadding(navigationDrawer.getPaddingLeft(), mainLayout.getPaddingTop(),
                                navigationDrawer.getPaddingRight(), navigationDrawer.getPaddingBottom());
                    }
                });
        // On KitKat and later the status bar becomes translucent, and statusBarTint colours it
        // only while search is open.
        if (CommonUtils.isKitKatOrLater()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        titleText = (TextView) findViewById(R.id.tvTitleBarText);
        titleAd = (AdMiniView) findViewById(R.id.miniTitleAd);
        shadowView = findViewById(R.id.vShadow);
        titleAdDivider = findViewById(R.id.adTitleDivider);
        menuIndicator = (ImageView) findViewById(R.id.ivMenuIndicator);
        menuIndicator.setOnClickListener(this);
        searchButton = (ImageView) findViewById(R.id.ivSearch);
        searchButton.setOnClickListener(this);

        bottomOperationBar = findViewById(R.id.vBottomOperation);
        sendButtonLayout = findViewById(R.id.vSendButtonLayout);
        findViewById(R.id.btnSend).setOnClickListener(this);
        findViewById(R.id.vOperationCut).setOnClickListener(this);
        findViewById(R.id.vOperationCopy).setOnClickListener(this);
        findViewById(R.id.vOperationDelete).setOnClickListener(this);
        findViewById(R.id.vOperationTShare).setOnClickListener(this);
        findViewById(R.id.vOperationMore).setOnClickListener(this);
        findViewById(R.id.vOperationDetails).setOnClickListener(this);
        findViewById(R.id.vOperationRename).setOnClickListener(this);
        moreMenuRename = findViewById(R.id.vMoreMenuRename);
        moreMenu = findViewById(R.id.vMoreMenu);

        searchBar = findViewById(R.id.vSearch);
        // A tinted close icon, shown in place of the plain one while the search box holds text.
        closeSearchIcon = ToastUtil.tintBitmap(appContext, R.drawable.icon_close_search, Color.parseColor("#444444"));
        searchInput = (EditText) findViewById(R.id.etSearch);
        searchInput.addTextChangedListener(this);
        // Any editor action presses the close button. That runs the search when the trimmed text
        // is not empty and otherwise just closes the bar. Returning false leaves the event
        // unconsumed.
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                closeSearchButton.performClick();
                return false;
            }
        });
        closeSearchButton = (ImageView) findViewById(R.id.ivCloseSearch);
        closeSearchButton.setOnClickListener(this);
        clearInputButton = findViewById(R.id.btnClearInput);
        clearInputButton.setOnClickListener(this);

        pasteBar = findViewById(R.id.vPaste);
        cancelPasteButton = findViewById(R.id.vCancelPaste);
        cancelPasteButton.setOnClickListener(this);
        startPasteButton = findViewById(R.id.vStartPaste);
        startPasteButton.setOnClickListener(this);

        coverView = findViewById(R.id.vCover);
        coverView.setOnClickListener(this);

        statusBarTint = new TitleBar2(this);

        // Setup nav bar
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        NavigationDrawerFragment mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // The fragment's drawerLayout field must be set here, before the shadow and listener are
        // applied through it.
        mNavigationDrawerFragment.drawerLayout = drawerLayout;
        DrawerLayout fragmentDrawer = mNavigationDrawerFragment.drawerLayout;
        Drawable drawerShadow = fragmentDrawer.getResources().getDrawable(R.drawable.drawer_shadow);
        fragmentDrawer.setDrawerShadow(drawerShadow, GravityCompat.START);
        mNavigationDrawerFragment.drawerLayout.setDrawerListener(new NavigationDrawerFragment.DrawerOpenLogger(mNavigationDrawerFragment));
        // endregion UI Settings

        // Listen to fragment changes, also load default page
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        // The saved string is the fragment's simple class name, which replaceFragment also uses as
        // its tag, so findFragmentByTag finds the restored page. When the restored page is not the
        // home page, defaultFragment stays null and refreshFileList does nothing.
        if (savedState != null) {
            String currentClass = savedState.getString("curr");
            if (!TextUtils.isEmpty(currentClass)) {
                currentFragment = (BaseExplorerFragment) getSupportFragmentManager().findFragmentByTag(currentClass);
                if (currentFragment instanceof FileManagerHomeFragment) {
                    defaultFragment = (FileManagerHomeFragment) currentFragment;
                }
            }
        } else {
            // On a fresh start the home page is added, without a back stack entry, because
            // currentFragment is still null.
            defaultFragment = new FileManagerHomeFragment();
            replaceFragment(defaultFragment);
        }

        Intent i = getIntent();
        fromInternal = i.getBooleanExtra("internal", false);

        // Check open from launcher
        Set<String> categories = i.getCategories();
        // Counts as a launch from the launcher only when the action is MAIN and the launcher
        // category is present.
        boolean fromLauncher = TextUtils.equals(Intent.ACTION_MAIN, i.getAction()) &&
                categories != null && categories.contains(Intent.CATEGORY_LAUNCHER);
        if (fromLauncher) {
            StatsLogger.logEventWithDefaults("event_FM_EnterFromLaunch");
        }

        // Both actions are registered, but exitReceiver acts only on the exit action. onDestroy
        // unregisters the receiver.
        IntentFilter filter = new IntentFilter("com.belvoto.intent.action.exit");
        filter.addAction("com.belvoto.intent.action.update_cancel");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(exitReceiver, filter);
        // onMessage handles this id as a possible app update and expects an UpdateInfo in msg.obj.
        MessageBus.register(new int[]{23}, this);
        SyncHelper.startSyncTask();
        // The null checks keep an existing queue and loader, so this setup runs at most once per
        // instance.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        if (imageLoader == null) {
            imageLoader = new ImageLoader(requestQueue, new EmptyImageCache());
        }
        titleAd.setImageLoader(imageLoader);
        StatsLogger.incrementCounter(appContext, 10002);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (currentFragment != null) {
            // Save the current fragment's tag so it can be found again
            // after the activity has been recreated
            outState.putString("curr", currentFragment.getClass().getSimpleName());
        }
    }

    /**
     * Opens the search bar and shows the cover view, which catches taps outside the bar. Selection
     * mode and paste mode are left first. currentFragment must not be null here.
     */
    public final void showSearch() {
        searchBar.setVisibility(View.VISIBLE);
        searchMode = true;
        coverView.setVisibility(View.VISIBLE);
        searchInput.requestFocus();
        IntentHelper.toggleSoftInput(this, searchInput, true);
        if (selectionMode || currentFragment.isSelectionMode()) {
            exitSelectionMode();
        }
        if (pasteMode) {
            exitPasteMode();
        }
        if (CommonUtils.isKitKatOrLater()) {
            setStatusBarTint(true);
        }
    }

    /**
     * Applies the fixed status bar colour while search is open and removes the tint again when it
     * closes.
     */
    private void setStatusBarTint(boolean enable) {
        if (enable) {
            statusBarTint.setTintColor(statusBarColor);
            statusBarTint.setTintEnabled(true);
        } else {
            statusBarTint.setTintEnabled(false);
        }
    }

    /**
     * Clearing the text also fires afterTextChanged, which hides the clear button and restores the
     * plain close icon.
     */
    private void hideSearch() {
        searchBar.setVisibility(View.GONE);
        clearInputButton.setVisibility(View.GONE);
        closeSearchButton.setImageResource(R.drawable.icon_close_search);
        searchInput.setText("");
        coverView.setVisibility(View.GONE);
        searchMode = false;
        if (CommonUtils.isKitKatOrLater()) {
            setStatusBarTint(false);
        }
        IntentHelper.toggleSoftInput(this, searchInput, false);
    }

    /**
     * Throttle.allow is checked before any button's handler runs; a refused click is dropped.
     */
    @Override
    public void onClick(View v) {
        if (! Throttle.allow()) {
            return;
        }
        switch (v.getId()) {
            case R.id.btnSend:
            case R.id.vOperationTShare: {
                // Selectable pages keep their picks in selectedFiles. Other pages keep them in the
                // fragment's selectedItems, which are passed on as peers without being copied into
                // the clipboard.
                if (currentFragment.isSelectable()) {
                    // Currently in normal file picking mode
                    clipboardFiles = new ArrayList<>(selectedFiles.values());
                    // The clipboard list now holds a snapshot of the selection, so clearing the
                    // selection later does not empty what is being shared.
                    new SelectedFilesPeersThread(DeviceRoomManager.getInstance(), clipboardFiles).start();
                    final StatsLogger.EventBuilder stats = new StatsLogger.EventBuilder("event_FM_SHARE");
                    IntentHelper.fillFileInfo(stats, clipboardFiles);
                    stats.flush();
                } else {
                    // Currently in category pick mode
                    HashSet<BaseItem> selectedFiles = currentFragment.selectedItems;
                    Iterator<BaseItem> i = selectedFiles.iterator();
                    ArrayList<BaseItem> list = new ArrayList<>();
                    while (i.hasNext()) {
                        list.add(i.next());
                    }
                    DeviceRoomManager.getInstance().setPeers(list);
                    final StatsLogger.EventBuilder stats = new StatsLogger.EventBuilder("event_FM_SHARE");
                    IntentHelper.fillCategoryInfo(stats, selectedFiles);
                    stats.flush();
                }
                ActivityLauncher.startMainActivity(this, -1);
                break;
            }

            case R.id.ivMenuIndicator: {
                // Open or close the drawer
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawers();
                } else {
                    drawerLayout.openDrawer(GravityCompat.START);
                }
                // The keyboard is hidden whether the drawer opens or closes.
                IntentHelper.toggleSoftInput(this, searchInput, false);
                break;
            }

            case R.id.ivSearch: {
                showSearch();
                break;
            }

            // Tapping outside the search bar closes it without searching.
            case R.id.vCover: {
                if (searchMode) {
                    hideSearch();
                }
                break;
            }

            // Empty or whitespace-only text just closes the search. Otherwise a
            // SearchResultFragment gets the query and the storage roots that are known; for
            // example, when only phoneStorage is set, paths holds one entry.
            case R.id.ivCloseSearch: {
                coverView.setVisibility(View.GONE);
                String search = searchInput.getText().toString().trim();
                if (search.length() == 0) {
                    hideSearch();
                    break;
                }
                SearchResultFragment f = new SearchResultFragment();
                Bundle args = new Bundle();
                args.putString("query", search);

                // Collect search paths
                ArrayList<String> paths = new ArrayList<>();
                if (phoneStorage != null) {
                    paths.add(phoneStorage.path);
                }
                if (externalStorage != null) {
                    paths.add(externalStorage.path);
                }
                args.putStringArrayList("paths", paths);

                f.setArguments(args);
                replaceFragment(f);
                setTitle(search);
                hideSearch();
                break;
            }

            case R.id.btnClearInput: {
                searchInput.setText("");
                break;
            }

            case R.id.vOperationCut: {
                isCut = true;
                cutOrCopy();
                break;
            }

            case R.id.vOperationCopy: {
                isCut = false;
                cutOrCopy();
                break;
            }

            case R.id.vOperationDelete: {

                // On selectable pages the listener does the delete, and only the statistics run
                // here, on a thread over a copied list.
                if (currentFragment.isSelectable() && actionListener != null) {
                    final ArrayList<FileItem> files = new ArrayList<>();
                    files.addAll(selectedFiles.values());
                    actionListener.onDelete();
                    new Thread() {
                        @Override
                        public final void run() {
                            StatsLogger.EventBuilder stats = new StatsLogger.EventBuilder("event_FM_DEL");
                            IntentHelper.fillFileInfo(stats, files);
                            stats.flush();
                        }
                    }.start();
                    break;
                }

                // Copy the selection, since it is used from a background thread
                final HashSet<BaseItem> selected = new HashSet<>(currentFragment.selectedItems);
                int selectedCount = selected.size();

                // One selected item uses the singular text; any other count, including zero, uses
                // the counted text.
                String text = selectedCount == 1 ? getString(R.string.dialog_filemanager_delete_content_1_file) :
                        getString(R.string.dialog_filemanager_delete_content_x_files, selectedCount);
                new MessageDialog(this)
                        .setTitleText(R.string.dialog_filemanager_delete_title)
                        .setMessage(text)
                        .setLeftButton(R.string.cancel, null)
                        .setRightButton(R.string.ok, new View.OnClickListener() {
                            @Override
                            public final void onClick(View v) {
                                new Thread() {
                                    @Override
                                    public final void run() {
                                        // resultOk turns false if any file fails to delete, but
                                        // every item is still tried. For a TransferHistory item,
                                        // its record is removed before the file is deleted.
                                        boolean resultOk = true;
                                        for (BaseItem item : selected) {
                                            if (item instanceof TransferHistory) {
                                                ((TransferHistory) item).deleteRecord(appContext);
                                            }
                                            File file = item.getFile();
                                            if (!file.delete()) {
                                                // File deletion might fail
                                                resultOk = false;
                                            }
                                        }
                                        // operationDone is set only when every delete succeeded.
                                        if (resultOk) {
                                            operationDone = true;
                                        }
                                        final boolean finalResultOk = resultOk;
                                        // The toast, reloads and selection reset must run on the
                                        // UI thread, so they are posted there from this worker
                                        // thread.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public final void run() {
                                                ToastUtil.showToast(TheApplication.instance, finalResultOk ?
                                                        R.string.filemanager_deletion_complete :
                                                        R.string.filemanager_deletion_failed);
                                                // refresh the file lists
                                                refreshFileList();
                                                exitSelectionMode();
                                                currentFragment.loadData();
                                            }
                                        });
                                        StatsLogger.EventBuilder stats = new StatsLogger.EventBuilder("event_FM_DEL");
                                        IntentHelper.fillCategoryInfo(stats, selected);
                                        stats.flush();
                                        // Clears only the copy made above; the fragment's own
                                        // selection is cleared by exitSelectionMode on the UI
                                        // thread.
                                        selected.clear();
                                    }
                                }.start();
                            }
                        }).show();
                break;
            }

            case R.id.vOperationMore: {
                // Rename is offered only when the page shows a title and at most one path is
                // selected.
                moreMenuRename.setVisibility(currentFragment.isTitleVisible() &&
                        selectedPaths.size() <= 1 ? View.VISIBLE : View.GONE);
                // The bounds can be read only after the menu has been laid out, so they are taken
                // in a one-shot layout listener rather than directly.
                moreMenu.getViewTreeObserver().
                        addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                moreMenu.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                moreMenu.getGlobalVisibleRect(moreMenuRect);
                            }
                        });
                moreMenu.setVisibility(View.VISIBLE);
                break;
            }

            case R.id.vCancelPaste: {
                exitPasteMode();
                break;
            }

            // The listener starts the paste, and then the paste bar and paste mode are dropped
            // straight away.
            case R.id.vStartPaste: {
                if (actionListener != null) {
                    actionListener.onPaste();
                }
                exitPasteMode();
                break;
            }

            case R.id.vOperationDetails: {
                hideMoreMenu();
                if (currentFragment.isSelectable() && actionListener != null) {
                    actionListener.onShowDetails();
                } else {
                    HashSet<BaseItem> selected = currentFragment.selectedItems;
                    // With nothing selected, this returns without setting operationDone.
                    if (selected.size() == 0) {
                        return;
                    }
                    Iterator<BaseItem> i = selected.iterator();
                    final ArrayList<FileItem> actions = new ArrayList<>();
                    while (i.hasNext()) {
                        // Each selected item's file is wrapped in a FileTarget so the details
                        // dialog gets FileItems. The last argument tells the dialog whether
                        // exactly one item is shown.
                        actions.add(new FileTarget(this, i.next().getFile()));
                    }
                    FileDetailsDialog d = new FileDetailsDialog(this, actions, actions.size() == 1);
                    d.show();
                }
                operationDone = true;
                break;
            }

            case R.id.vOperationRename: {
                hideMoreMenu();
                if (actionListener != null) {
                    actionListener.onRename();
                }
                break;
            }
        }
    }

    /**
     * Reloads the home page only; the page now showing is reloaded by its own callers.
     */
    public final void refreshFileList() {
        if (defaultFragment != null) {
            defaultFragment.loadData();
        }
    }

    /**
     * Leaves selection, paste and search modes, then pops every back stack entry at once until
     * popBackStackImmediate returns false. An exception while popping is ignored and ends the
     * loop.
     */
    public final void resetState() {
        if (selectionMode ||
                (currentFragment != null && currentFragment.isSelectionMode())) {
            exitSelectionMode();
        }
        if (pasteMode) {
            exitPasteMode();
        }
        if (searchMode) {
            hideSearch();
        }
        FragmentManager fm = getSupportFragmentManager();
        try {
            while (fm.popBackStackImmediate()) ;
        } catch (Exception ignore) {
        }
    }

    /**
     * Does nothing for null. Type 0 gets the phone storage title and any other type gets the
     * external storage title.
     */
    public final void openStorage(DiskSpaceInfo s) {
        if (s != null) {
            Bundle args = new Bundle();
            args.putSerializable("path", new FileTarget(this, s.path));
            args.putString("title", getString(s.type == 0 ?
                    R.string.filemanager_sidebar_menu_phone_storage : R.string.external_storage));
            args.putBoolean("isFromDrawer", true);
            PathFragment f = new PathFragment();
            f.setArguments(args);
            replaceFragment(f);
        }
    }

    /**
     * Works in one of two ways. A selectable page fills the clipboard and turns on paste mode so
     * the user can browse to a target. A folder page asks for the target in a chooser and pastes
     * at once.
     */
    private void cutOrCopy() {
        if (currentFragment.isSelectable()) {
            // Currently in home page, select files from multiple folders
            pasteMode = true;
            // pasteMode is set before hideBottomBar, so on pages other than home the end of the
            // hide animation brings up the paste bar.
            selectionMode = false;
            hideBottomBar();
            clipboardFiles.clear();
            clipboardPaths.clear();
            Collection<FileItem> values = selectedFiles.values();
            clipboardFiles.addAll(values);
            clipboardPaths.addAll(selectedPaths);
            // A separate copy for the statistics thread, because selectedFiles is cleared on the
            // next lines.
            final ArrayList<FileItem> stats = new ArrayList<>();
            stats.addAll(values);
            selectedFiles.clear();
            selectedPaths.clear();
            if (actionListener != null) {
                actionListener.onCutOrCopy();
            }
            new Thread() {
                @Override
                public final void run() {
                    StatsLogger.EventBuilder event = new StatsLogger.EventBuilder(isCut ? "event_FM_CUT" : "event_FM_COPY");
                    IntentHelper.fillFileInfo(event, stats);
                    event.flush();
                }
            }.start();
        } else {
            // Currently in folder view, select the destination folder to copy or cut to
            new DirectoryChooserDialog(this, new DirectoryChooserDialog.DirectorySelectionListener() {
                // The fragment's selected items go straight to pasteItems. Items with no file are
                // skipped, and paste mode is never entered on this path.
                @Override
                public final void onDirectorySelected(FileItem targetLocation) {
                    final HashSet<BaseItem> selectedFiles = currentFragment.selectedItems;
                    // Collect the files of the selected items to paste them
                    ArrayList<FileItem> _filesToPaste = new ArrayList<>();
                    for (BaseItem fileItem : selectedFiles) {
                        File file = fileItem.getFile();
                        if (file == null) {
                            continue;
                        }
                        _filesToPaste.add(new FileTarget(FileExplorerActivity.this, file));
                    }
                    pasteItems(targetLocation, _filesToPaste);
                    new Thread() {
                        @Override
                        public final void run() {
                            StatsLogger.EventBuilder event = new StatsLogger.EventBuilder(isCut ? "event_FM_CUT" : "event_FM_COPY");
                            IntentHelper.fillCategoryInfo(event, selectedFiles);
                            event.flush();
                        }
                    }.start();
                }
            }).show();
        }
    }

    /**
     * The clipboard lists are kept, and only the mode and the bar change.
     */
    public final void exitPasteMode() {
        pasteMode = false;
        hidePasteBar();
    }

    // BackPress behavior:
    // 1. Close the drawer if it is open
    // 2. Leave paste, selection or search mode
    // 3. Let the fragment or the back stack go back
    // 4. Otherwise exit, asking for a second press unless opened internally
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
            return;
        }
        if (pasteMode) {
            exitPasteMode();
            return;
        }
        if (selectionMode) {
            exitSelectionMode();
            return;
        }
        if (searchMode) {
            hideSearch();
            return;
        }
        // Check if can come back or not
        if (currentFragment.onBackPressed() || getSupportFragmentManager().popBackStackImmediate()) {
            // The current fragment gets the first chance, for example to go up a folder, and after
            // it the fragment back stack.
            return;
        } else if (fromInternal) {
            // Simply go back when this is only used for internally piece
            // of the app.
            super.onBackPressed();
        } else {
            // Uses uptime in milliseconds. For example, a first press at 10,000 shows the toast
            // and stores that time; a second press at 11,500 is 1,500 apart and closes the screen,
            // while one at 12,500 is 2,500 apart and shows the toast again.
            long now = SystemClock.uptimeMillis();
            if (now - lastBackPressTime < 2000) {
                super.onBackPressed();
                return;
            } else {
                ToastUtil.showToast(appContext, getString(R.string.toast_back_again_to_exit,
                        getString(R.string.explorer_internal_name)));
                lastBackPressTime = now;
            }
        }
    }

    private void hideMoreMenu() {
        moreMenu.setVisibility(View.GONE);
    }

    /**
     * For any page other than home, a native ad load starts first. The first fragment is added
     * without a back stack entry, and later ones replace it and are pushed under their simple
     * class name. currentFragment changes only if commit does not throw.
     */
    public final void replaceFragment(BaseExplorerFragment f) {
        Class fragmentClass = f.getClass();
        if (!(f instanceof FileManagerHomeFragment)) {
            final AdMiniView titleAdView = titleAd;
            final NativeAd ad = new NativeAd(getApplicationContext(),
                    AdsConfig.getInstance(appContext).getPlacementId("adFMTop"));
            // An error hides the ad view and its divider, so a page without an ad shows no empty
            // slot.
            AdTimeoutListener listener = new AdTimeoutListener("FM_TopAD") {
                @Override
                public void onError(Ad n, AdError adError) {
                    if (titleAdView != null) {
                        titleAdView.setVisibility(View.GONE);

                    }
                    if (titleAdDivider != null) {
                        titleAdDivider.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAdLoaded(Ad ad_) {
                    // Callbacks for a different ad object are ignored, and so is a load that
                    // finishes while the home page is showing.
                    if (ad_ == null || ad != ad_) {
                        return;
                    }
                    // The home page may have been shown again before the ad loaded
                    if (currentFragment instanceof FileManagerHomeFragment) {
                        return;
                    }
                    if (titleAdView != null) {
                        titleAdView.setNativeAd(ad);
                    }
                    if (titleAdView instanceof AdMiniView && titleAdDivider != null) {
                        titleAdDivider.setVisibility(View.VISIBLE);
                    }
                }
            };
            // Schedule the ad timeout
            listener.handler.removeMessages(1);
            // A timeout of zero or less schedules nothing, so only the ad's own callbacks end the
            // wait.
            long timeout = AdsConfig.getInstance(appContext).getRequestOutTime();
            if (timeout > 0L) {
                listener.handler.sendEmptyMessageDelayed(1, timeout);
            }
            ad.setAdListener(listener);
            ad.loadAd();
        }
        FragmentTransaction fragment = getSupportFragmentManager().beginTransaction();
        if (currentFragment == null) {
            fragment.add(R.id.content, f, fragmentClass.getSimpleName());
        } else {
            fragment.replace(R.id.content, f, fragmentClass.getSimpleName());
            fragment.addToBackStack(fragmentClass.getSimpleName());
        }

        // Catching here also covers commit throwing IllegalStateException after the activity has
        // saved its state. In that case the fragment is not shown and currentFragment keeps the
        // old page.
        try {
            fragment.commit();
            currentFragment = f;
        } catch (Exception ignore) {
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A press outside the open more menu closes it and goes to onTouchEvent instead of the
        // views, so the same tap does not also press whatever lies under it.
        if (event.getAction() == MotionEvent.ACTION_DOWN &&
                moreMenu.getVisibility() == View.VISIBLE &&
                !moreMenuRect.contains((int) event.getX(), (int) event.getY())) {
            hideMoreMenu();
            return onTouchEvent(event);
        }
        return super.dispatchTouchEvent(event);
    }
    // endregion

    public final void exitSelectionMode() {
        // pasteMode is saved before it is cleared so the bar that is really on screen gets hidden:
        // the paste bar while pasting, otherwise the bottom bar. currentFragment must not be null,
        // because its title is read at the end.
        selectedPaths.clear();
        selectedFiles.clear();
        boolean tempPasteMode = pasteMode;
        selectionMode = false;
        pasteMode = false;
        if (!tempPasteMode) {
            hideBottomBar();
        } else {
            hidePasteBar();
        }
        if (currentFragment != null && currentFragment.isSelectionMode()) {
            currentFragment.exitSelectionMode();
        }
        if (actionListener != null) {
            actionListener.onSelectionCleared();
        }
        String titleText = currentFragment.getTitle();
        if (titleText != null) {
            setTitle(titleText);
        }
    }
    // endregion

    // region Title related
    @Override
    public void setTitle(CharSequence title) {
        // Also writes the title into the custom title bar text view.
        super.setTitle(title);
        titleText.setText(title);
    }

    @Override
    public final void onBackStackChanged() {
        // Any change to the back stack puts the plain menu icon back.
        menuIndicator.setImageResource(R.drawable.icon_menu);
    }

    /**
     * False leaves selection mode completely. True during paste mode cancels the paste, and the
     * bottom bar then comes back only if selectionMode is set when the hide animation ends.
     * Otherwise the bottom bar is shown.
     */
    public final void updateSelectionUi(boolean makeSelection) {
        // Modify bottom operation bar
        if (!makeSelection) {
            exitSelectionMode();
        } else {
            if (pasteMode) {
                exitPasteMode();
            } else {
                showBottomBar();
            }
        }
    }
    // endregion

    // region Bottom bar
    private void showPasteBar() {
        // Any hide animation still running is cancelled first so it cannot make the bar GONE after
        // it appears. The bar becomes visible when the show animation starts.
        if (pasteHideAnim != null) {
            pasteHideAnim.cancel();
        }
        if (pasteShowAnim == null) {
            pasteShowAnim = AnimationUtils.loadAnimation(this, R.anim.push_down_up_in);
        }
        pasteBar.startAnimation(pasteShowAnim);
        pasteShowAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public final void onAnimationStart(Animation animation) {
                pasteBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    private void hidePasteBar() {
        if (pasteShowAnim != null) {
            pasteShowAnim.cancel();
        }
        if (pasteHideAnim == null) {
            pasteHideAnim = AnimationUtils.loadAnimation(this, R.anim.push_up_down_out);
        }
        // An already hidden bar is not animated. The animation is still loaded first, so the field
        // is ready for later calls.
        if (pasteBar.getVisibility() == View.GONE) {
            return;
        }
        pasteBar.startAnimation(pasteHideAnim);
        pasteHideAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public final void onAnimationStart(Animation animation) {
            }

            @Override
            public final void onAnimationEnd(Animation animation) {
                pasteBar.setVisibility(View.GONE);
                // Once the paste bar is gone, the bottom bar comes back if a selection is still
                // active.
                if (selectionMode) {
                    showBottomBar();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * The home page uses the send-button bar, and every other page uses the full operation bar.
     * The choice is made when this is called and is kept for the animation callback.
     */
    private void showBottomBar() {
        final boolean inFileHome = currentFragment instanceof FileManagerHomeFragment;
        if (bottomHideAnim != null) {
            bottomHideAnim.cancel();
        }
        if (bottomShowAnim == null) {
            bottomShowAnim = AnimationUtils.loadAnimation(this, R.anim.push_down_up_in);
        }
        if (inFileHome) {
            sendButtonLayout.startAnimation(bottomShowAnim);
        } else {
            bottomOperationBar.startAnimation(bottomShowAnim);
        }
        bottomShowAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public final void onAnimationStart(Animation animation) {
                if (inFileHome) {
                    sendButtonLayout.setVisibility(View.VISIBLE);
                } else {
                    bottomOperationBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    private void hideBottomBar() {
        // Captured when this is called, so the end callback hides the same bar that began to
        // animate, even if the page changes in the meantime.
        final boolean isHomePage = currentFragment instanceof FileManagerHomeFragment;
        if (bottomShowAnim != null) {
            bottomShowAnim.cancel();
        }
        if (bottomHideAnim == null) {
            bottomHideAnim = AnimationUtils.loadAnimation(this, R.anim.push_up_down_out);
        }
        if (isHomePage) {
            sendButtonLayout.startAnimation(bottomHideAnim);
        } else {
            bottomOperationBar.startAnimation(bottomHideAnim);
        }
        bottomHideAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public final void onAnimationStart(Animation animation) {
                // Hide more menu so in next render: the menu will not show
                if (moreMenu.getVisibility() == View.VISIBLE) {
                    hideMoreMenu();
                }
            }

            @Override
            public final void onAnimationEnd(Animation animation) {
                if (isHomePage) {
                    sendButtonLayout.setVisibility(View.GONE);
                } else {
                    bottomOperationBar.setVisibility(View.GONE);
                    // On pages other than home, the end of this animation leads into the paste bar
                    // when pasteMode was turned on, which is how cutOrCopy swaps one bar for the
                    // other.
                    if (pasteMode) {
                        showPasteBar();
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }
    // endregion

    // region Search Box implementation
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The clear button and the tinted close icon appear only while the box holds text.
        if (s.length() == 0) {
            clearInputButton.setVisibility(View.GONE);
            closeSearchButton.setImageResource(R.drawable.icon_close_search);
        } else {
            clearInputButton.setVisibility(View.VISIBLE);
            closeSearchButton.setImageBitmap(closeSearchIcon);
        }
    }

    // region Drawer menu item processing
    public final void openVideoFolder(boolean fromDrawer) {
        // Does nothing when this kind of page is already showing. Otherwise resetState leaves
        // every mode and empties the back stack before the new page is shown; the same pattern is
        // used in the open methods below.
        if (currentFragment instanceof VideoFolderFragment) {
            return;
        }
        resetState();
        VideoFolderFragment f = new VideoFolderFragment();
        Bundle args = new Bundle();
        args.putBoolean("isFromDrawer", fromDrawer);
        f.setArguments(args);
        replaceFragment(f);
    }

    public final void openAudioPick(boolean fromDrawer) {
        if (currentFragment instanceof AudioPickFragment) {
            return;
        }
        resetState();
        AudioPickFragment f = new AudioPickFragment();
        Bundle args = new Bundle();
        args.putBoolean("isFromDrawer", fromDrawer);
        f.setArguments(args);
        replaceFragment(f);
    }

    public final void openVideoPick(boolean fromDrawer) {
        if (currentFragment instanceof VideoPickFragment) {
            return;
        }
        resetState();
        VideoPickFragment f = new VideoPickFragment();
        Bundle args = new Bundle();
        args.putBoolean("isFromDrawer", fromDrawer);
        f.setArguments(args);
        replaceFragment(f);
    }

    public final void openAppList(boolean fromDrawer) {
        if (currentFragment instanceof AppListFragment) {
            return;
        }
        resetState();
        AppListFragment f = new AppListFragment();
        Bundle args = new Bundle();
        args.putBoolean("isFromDrawer", fromDrawer);
        f.setArguments(args);
        replaceFragment(f);
    }

    public final void openDocs(boolean fromDrawer) {
        if (currentFragment instanceof DocsFragment) {
            return;
        }
        resetState();
        DocsFragment f = new DocsFragment();
        Bundle args = new Bundle();
        args.putBoolean("isFromDrawer", fromDrawer);
        f.setArguments(args);
        replaceFragment(f);
    }

    /**
     * Does nothing when phoneStorage is null. When external storage is also known, "/" is opened
     * so both storages can be reached, and nothing happens if that folder is already the current
     * path.
     */
    public final void openPhoneStorage() {
        if (phoneStorage == null) {
            return;
        }
        String pathToOpen = phoneStorage.path;
        if (externalStorage != null) {
            // Open the root when external storage is present
            pathToOpen = "/";
        }
        if (currentFragment instanceof PathFragment
                && TextUtils.equals(pathToOpen, ((PathFragment) currentFragment).currentPath)) {
            return;
        }
        resetState();
        Bundle args = new Bundle();
        args.putSerializable("path", new FileTarget(this, pathToOpen));
        args.putString("title", getString(R.string.files));
        args.putSerializable("phoneStorage", phoneStorage);
        args.putSerializable("externalStorage", externalStorage);
        PathFragment o = new PathFragment();
        o.setArguments(args);
        replaceFragment(o);
    }

    public final void openDownloads(boolean fromDrawer) {
        // Compares against the public Downloads folder, so a second tap on an already open
        // Downloads page does nothing.
        boolean samePage = (currentFragment instanceof PathFragment) &&
                TextUtils.equals(Environment.getExternalStoragePublicDirectory
                        (Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(), ((PathFragment) currentFragment).currentPath);
        if (samePage) {
            return;
        }
        resetState();
        Bundle args = new Bundle();
        args.putString("title", getString(R.string.downloads));
        args.putSerializable("path", new FileTarget(this,
                Environment.getExternalStoragePublicDirectory
                        (Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()));
        args.putBoolean("isFromDrawer", fromDrawer);
        PathFragment o = new PathFragment();
        o.setArguments(args);
        replaceFragment(o);
        setTitle(R.string.downloads);
    }

    /**
     * superArgs is merged after the path is set, so a "path" key inside it replaces the one built
     * here.
     */
    public final void openFolder(String path, Bundle superArgs) {
        Bundle args = new Bundle();
        args.putSerializable("path", new FileTarget(this, path));
        PathFragment pathFragment = new PathFragment();
        if (superArgs != null) {
            args.putAll(superArgs);
        }
        pathFragment.setArguments(args);
        replaceFragment(pathFragment);
    }
    // endregion

    public final void onFragmentChanged(BaseExplorerFragment newFragment) {
        // Fragments call this when they become visible. The search button is shown only on pages
        // that report they can go back.
        searchButton.setVisibility(newFragment.canGoBack() ? View.VISIBLE : View.INVISIBLE);
        currentFragment = newFragment;

        // The rate check needs all of these: the home page, a finished operation, no stored rate
        // flag and an expired red-dot ad. operationDone is cleared only when the two preference
        // checks pass, and the dialog opens only if no earlier show time was stored.
        if ((newFragment instanceof FileManagerHomeFragment) && operationDone) {
            // Back on the home page after a file operation
            if (PreferenceHelper.getLong2(appContext, PreferenceHelper.LAST_RED_DOT_FLAG, 0) == 0 &&
                    PreferenceHelper.isRedDotAdExpired(appContext)) {
                operationDone = false;
                // Check if need to show rate dialog
                long lastShowTime = PreferenceHelper.getLong2(appContext, PreferenceHelper.LAST_MAIN_SHOW_RED_DOT, 0);
                if (lastShowTime == 0) {
                    showRateDialog();
                }
            }
        }
        if (pasteMode) {
            // Hide or show paste bar
            if (currentFragment.isNavigable() && pasteBar.getVisibility() != View.VISIBLE) {
                showPasteBar();
            } else if (!currentFragment.isNavigable() && pasteBar.getVisibility() == View.VISIBLE) {
                hidePasteBar();
            }
        }
    }

    /**
     * Choosing rate opens the store page and stores a time in LAST_RED_DOT_FLAG, which makes the
     * check in onFragmentChanged fail from then on. The show time is stored each time the dialog
     * is offered.
     */
    public final void showRateDialog() {
        IntentHelper.showRateDialog(FileExplorerActivity.this,
                getString(R.string.dialog_rate_us_title, getString(R.string.explorer_internal_name)),
                new RateUsListener() {
                    @Override
                    public void onRate() {
                        super.onRate();
                        IntentHelper.openGooglePlayPage(appContext);
                        PreferenceHelper.putLong2(appContext, PreferenceHelper.LAST_RED_DOT_FLAG, System.currentTimeMillis());
                    }
                });
        PreferenceHelper.putLong2(appContext, PreferenceHelper.FM_LAST_SHOW_RED_DOT_AD, System.currentTimeMillis());
    }

    @Override
    public final void onMessage(Message msg) {
        // The update dialog appears only for an UpdateInfo that reports an update, and only if it
        // is merged or a check is due.
        switch (msg.what) {
            case 23: {
                UpdateInfo updateInfo = (UpdateInfo) msg.obj;
                if (updateInfo == null || !updateInfo.isUpdate()) {
                    return;
                }
                if (!updateInfo.isMerged() && !IntentHelper.isUpdateCheckDue(appContext)) {
                    return;
                }
                IntentHelper.showUpdateDialog(FileExplorerActivity.this, updateInfo, updateInfo.isMerged());
            }
            break;
        }
    }

    // region Destroyed
    @Override
    protected void onDestroy() {
        // Unregisters from the MessageBus before the activity's own teardown and decreases the
        // global launch count that onCreate increased.
        MessageBus.unregister(this);
        super.onDestroy();
        TheApplication.launchCount--;
        if (this != null) {
            try {
                // Clear the views held by the input method manager so this activity can be collected
                final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    final Field curRootView = imm.getClass().getDeclaredField("mCurRootView");
                    final Field servedView = imm.getClass().getDeclaredField("mServedView");
                    final Field nextServedView = imm.getClass().getDeclaredField("mNextServedView");
                    for (final Field field : new Field[]{curRootView, servedView, nextServedView}) {
                        if (!field.isAccessible()) {
                            field.setAccessible(true);
                        }
                        final Object edit = field.get(imm);
                        if ((edit != null)) {
                            field.set(imm, null);
                        }
                    }
                }
            } catch (final Throwable e) {
                e.printStackTrace();
            }
        }
        if (titleAd != null) {
            titleAd.destroyAd();
        }
        if (requestQueue != null) {
            // A filter that returns true for every request cancels all pending requests before the
            // queue is stopped.
            requestQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public final boolean apply(Request<?> request) {
                    return true;
                }
            });
            requestQueue.stop();
        }
        ImageFetcher.createFetcher(appContext).release();
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(exitReceiver);
    }

    /**
     * Registered in onCreate for two actions; only the exit action finishes the activity, and any
     * other action is ignored.
     */
    private BroadcastReceiver exitReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belvoto.intent.action.exit".equals(action)) {
                finish();
            }
        }
    };

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }
    // endregion

    /**
     * Receives the file operations chosen from the bottom bar and the more menu.
     */
    public static abstract class FileActionListener {
        /**
         * Called after the selected files were put on the clipboard for cut or copy.
         */
        public abstract void onCutOrCopy();

        /**
         * Called when the rename menu item is chosen.
         */
        public abstract void onRename();

        /**
         * Called when the selected files should be deleted.
         */
        public abstract void onDelete();

        /**
         * Called when the user starts pasting.
         */
        public abstract void onPaste();

        /**
         * Called when the details of the selected files should be shown.
         */
        public abstract void onShowDetails();

        /**
         * Called after the selection is cleared.
         */
        public abstract void onSelectionCleared();
    }
}
