/*
 * Shows five storage categories (video, music, pictures, apps, other) and, when level stats are
 * on, pairs each with an operate-type-2 task so the user can claim a reward for it. Both
 * onViewCreated and onDeviceChanged call refreshSizes. It reads the saved sizes, works out each
 * category's target and calls bindItem once per category, then stores targets and sizes in fields.
 * Click listeners read those fields when tapped, so a tap always sees the latest refresh. A
 * successful claim uploads a task log, adds credit, broadcasts a coin change and refreshes again.
 */
package com.belvoto.transfer.fragment;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvoto.R;
import com.belvoto.transfer.TheApplication;
import com.belvoto.transfer.model2.TransferTask;
import com.belvoto.transfer.net.ApiClient;
import com.belvoto.transfer.utils.AppConstants;
import com.belvoto.transfer.utils.CreditStore;
import com.belvoto.transfer.utils.IntentHelper;
import com.belvoto.transfer.utils.PreferenceHelper;
import com.belvoto.transfer.utils.TaskManager;
import com.belvoto.transfer.utils.TaskPrefs;
import com.belvoto.transfer.utils.ToastUtil;
import com.belvoto.transfer.widget.LevelOperationView;
import com.belvoto.transfer.widget.LevelProgressView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Locale;

public final class StorageTab extends DeviceChangeFragment {

    /**
     * Binary units: one MB is 1,048,576 bytes and one GB is 1024 MB.
     */
    private static final long MB = 1024 * 1024;
    private static final long GB = 1024 * MB;
    /**
     * Sizes read at the previous refresh. The next bindItem gets them as fileSize, so the progress
     * view can compare old and new sizes. Click handlers also check them against the targets.
     */
    long videoSizeCache, musicSizeCache, pictureSizeCache, appSizeCache,
            otherSizeCache;
    /**
     * Per-category targets from the last refresh. They are the task value plus the saved size in
     * stats mode, or the sum of all five sizes otherwise.
     */
    long videoTotal, musicTotal, pictureTotal, appTotal, otherTotal;

    private boolean showLevelStats;

    /**
     * The allowed task matched to each category. Each stats-mode refresh resets them to null, and
     * null means the category has nothing to claim.
     */
    TransferTask videoItem, musicItem, pictureItem, appItem, otherItem;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once per creation, so a later change to the flag shows only after the fragment is
        // recreated.
        showLevelStats = AppConstants.isTrialActive;
    }

    /**
     * Chooses one unit for both numbers from needSize alone. For example, need 512 MB with max 2
     * GB gives "512MB / 2048MB", and need 1.5 GB gives "1.50GB" in the default locale's decimal
     * format. A non-whole value shows at least 0.01 of the unit. A maxSize of -1 leaves out the "
     * / max" part, and a zero need prints "0MB".
     */
    private static String formatSize(long needSize, long maxSize) {
        final long u = needSize >= GB ? GB : MB;
        final String unit = u == GB ? "GB" : "MB";
        final String needStr = needSize % u == 0 ? String.valueOf(needSize / u)
                : String.format(Locale.getDefault(), "%.2f", Math.max(0.01f, ((float) needSize) / u));
        if (maxSize == -1) {
            return needStr + unit;
        } else {
            final String maxStr = maxSize % u == 0 ? String.valueOf(maxSize / u)
                    : String.format(Locale.getDefault(), "%.2f", Math.max(0.01f, ((float) maxSize) / u));
            return needStr + unit + " / " + maxStr + unit;
        }
    }

    @Override
    public final View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_translated_size, container, false);
    }

    @Override
    public final void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshSizes();
    }

    @Override
    public final void onDeviceChanged() {
        super.onDeviceChanged();
        // Refreshes only when consumeReload() returns true, so not every device change rereads
        // sizes.
        if (consumeReload()) {
            refreshSizes();
        }
    }

    final void refreshSizes() {
        final FragmentActivity activity = getActivity();
        final long videoSize = PreferenceHelper.getLong2(activity, PreferenceHelper.VIDEO_TOTAL_SIZE, 0);
        final long musicSize = PreferenceHelper.getLong2(activity, PreferenceHelper.MUSIC_TOTAL_SIZE, 0);
        final long pictureSize = PreferenceHelper.getLong2(activity, PreferenceHelper.PICTURE_TOTAL_SIZE, 0);
        final long appSize = PreferenceHelper.getLong2(activity, PreferenceHelper.APP_TOTAL_SIZE, 0);
        final long otherSize = PreferenceHelper.getLong2(activity, PreferenceHelper.OTHER_TOTAL_SIZE, 0);
        // Sum of all five saved sizes. It is every category's target when stats are off.
        final long otherTotalSize = videoSize + musicSize + pictureSize + appSize + otherSize;
        long video = otherTotalSize, music = otherTotalSize, picture = otherTotalSize, app = otherTotalSize, other = otherTotalSize;
        if (showLevelStats) {
            // tasks of operate type 2 for the resource types 3 (video) to 7 (other)
            final ArrayList<TransferTask> itemList = TaskManager.getInstance().findTransfersByIds(2,
                    new int[]{3, 4, 5, 6, 7});
            // In stats mode a category with no allowed task keeps a target of 0, which bindItem
            // treats as "no maximum".
            video = music = picture = app = other = 0;
            videoItem = musicItem = pictureItem = appItem = otherItem = null;
            // If several allowed tasks share a resource type, the last one in the list sets that
            // category's target and item.
            for (TransferTask transferTask : itemList) {
                if (transferTask.operateType == 2 && TaskPrefs.checkAllowed(activity, transferTask, null)) {
                    switch (transferTask.resourceType) {
                        case 3:
                            // Target is the task's value added to the size already saved. For
                            // example, 200 MB saved plus a value of 100 MB gives a 300 MB target.
                            video = transferTask.value + videoSize;
                            videoItem = transferTask;
                            break;
                        case 4:
                            music = transferTask.value + musicSize;
                            musicItem = transferTask;
                            break;
                        case 5:
                            picture = transferTask.value + pictureSize;
                            pictureItem = transferTask;
                            break;
                        case 6:
                            app = transferTask.value + appSize;
                            appItem = transferTask;
                            break;
                        case 7:
                            other = transferTask.value + otherSize;
                            otherItem = transferTask;
                            break;
                        default:
                            break;
                    }
                }
            }

            // One timestamp is shared by all five calls. Each result from getOrPutTaskLong
            // replaces that category's target.
            final long now = System.currentTimeMillis();
            if (videoItem != null) {
                video = getOrPutTaskLong("video_item_time", "video_item_max", video, now, activity);
            }
            if (musicItem != null) {
                music = getOrPutTaskLong("music_item_time", "music_item_max", music, now, activity);
            }
            if (pictureItem != null) {
                picture = getOrPutTaskLong("picture_item_time", "picture_item_max", picture, now, activity);
            }
            if (appItem != null) {
                app = getOrPutTaskLong("app_item_time", "app_item_max", app, now, activity);
            }
            if (otherItem != null) {
                other = getOrPutTaskLong("other_item_time", "other_item_max", other, now, activity);
            }
        }
        final Resources resources = getResources();
        // item types: 11 video, 13 music, 12 picture, 14 app, -1 other
        bindItem(R.id.vVideo, resources.getString(R.string.videos), video, videoSize, videoSizeCache, 11);
        bindItem(R.id.vMusic, resources.getString(R.string.music), music, musicSize, musicSizeCache, 13);
        bindItem(R.id.vPicture, resources.getString(R.string.pictures), picture, pictureSize, pictureSizeCache, 12);
        bindItem(R.id.vApp, resources.getString(R.string.apps), app, appSize, appSizeCache, 14);
        bindItem(R.id.vOther, resources.getString(R.string.others), other, otherSize, otherSizeCache, -1);
        videoTotal = video;
        musicTotal = music;
        pictureTotal = picture;
        appTotal = app;
        otherTotal = other;
        // Updated after binding so the next refresh can compare against these values.
        videoSizeCache = videoSize;
        musicSizeCache = musicSize;
        pictureSizeCache = pictureSize;
        appSizeCache = appSize;
        otherSizeCache = otherSize;
    }

    /**
     * maxSize is the target, needSize the current saved size, and fileSize the previous one. type
     * decides the preference key, the task tag and the picker category used on click.
     */
    private void bindItem(int itemId, String text, long maxSize, long needSize, long fileSize, final int type) {
        final View root = getView();
        // Returns without binding when the fragment has no view, for example when a refresh
        // arrives while the view does not exist.
        if (root == null) {
            return;
        }
        final View vItem = root.findViewById(itemId);
        final LevelProgressView vProgress = (LevelProgressView) vItem.findViewById(R.id.levelProgress);
        final LevelOperationView vOpr = (LevelOperationView) vItem.findViewById(R.id.levelOprView);
        if (showLevelStats) {
            // A zero target is shown as a plain size. The progress view's maximum then falls back
            // to needSize when it is positive. The last flag marks a size that changed since the
            // previous refresh.
            vProgress.updateProgressInfo(text, formatSize(needSize, maxSize == 0 ? -1 : maxSize), maxSize == 0 && needSize > 0 ? needSize : maxSize, needSize, fileSize, needSize != fileSize);
            // Star is set only when a real target is reached. For example, 350 MB against a 300 MB
            // target gives the gold icon, while a 0 target never does.
            final boolean enableStar = maxSize > 0 && needSize >= maxSize;
            vOpr.setEnableStar(enableStar);
            vOpr.setImageResource(enableStar ? R.drawable.icon_gold : R.drawable.icon_plusforfile);
            vItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap that arrives after the fragment has left its activity is ignored.
                    if (getActivity() == null) {
                        return;
                    }
                    String prefKey = null;
                    StringBuilder taskContent = new StringBuilder();
                    TransferTask task = null;
                    switch (type) {
                        case 11: {
                            prefKey = "video_file_size";
                            // Reads the size stored under this category's key. A claim needs a
                            // task, a cached size that has reached the target and a stored size of
                            // at least the task's value.
                            long curSize = TaskPrefs.getLong3(getActivity().getApplicationContext(), prefKey);
                            if (videoItem != null && videoSizeCache >= videoTotal && curSize >= videoItem.value) {
                                // Builds e.g. "video|2048" for 2,097,152 bytes, with the size in
                                // KB. The "size|" prefix is added after the switch.
                                taskContent.append("video").append("|").append(curSize / 1024);
                                task = videoItem;
                            }
                        }
                        break;
                        case 13: {
                            prefKey = "music_file_size";
                            long curSize = TaskPrefs.getLong3(getActivity().getApplicationContext(), prefKey);
                            if (musicItem != null && musicSizeCache >= musicTotal && curSize >= musicItem.value) {
                                taskContent.append("music").append("|").append(curSize / 1024);
                                task = musicItem;
                            }
                        }
                        break;
                        case 12: {
                            prefKey = "picture_file_size";
                            long curSize = TaskPrefs.getLong3(getActivity().getApplicationContext(), prefKey);
                            if (pictureItem != null && pictureSizeCache >= pictureTotal && curSize >= pictureItem.value) {
                                // Pictures are reported with the tag "image", not "picture".
                                taskContent.append("image").append("|").append(curSize / 1024);
                                task = pictureItem;
                            }
                        }
                        break;
                        case 14: {
                            prefKey = "app_file_size";
                            long curSize = TaskPrefs.getLong3(getActivity().getApplicationContext(), prefKey);
                            if (appItem != null && appSizeCache >= appTotal && curSize >= appItem.value) {
                                taskContent.append("app").append("|").append(curSize / 1024);
                                task = appItem;
                            }
                        }
                        break;
                        case -1: {
                            prefKey = "other_file_size";
                            long curSize = TaskPrefs.getLong3(getActivity().getApplicationContext(), prefKey);
                            if (otherItem != null && otherSizeCache >= otherTotal && curSize >= otherItem.value) {
                                taskContent.append("other").append("|").append(curSize / 1024);
                                task = otherItem;
                            }
                        }
                        break;
                        default:
                            break;
                    }
                    taskContent.insert(0, "size|");
                    // When nothing can be claimed the tap opens the file picker instead, passing
                    // the item type as the category.
                    if (task == null) {
                        // the "other" item opens the picker with category 16
                        IntentHelper.openPickFileActivity(getActivity(), type == -1 ? 16 : type);
                    } else {
                        final FragmentActivity activity = getActivity();
                        final String prefKeyOK = prefKey;
                        final TransferTask taskOK = task;
                        final TaskManager tm = TaskManager.getInstance();
                        // The key and task are copied into final locals so the async callback can
                        // use this tap's values.
                        tm.uploadTaskLog(activity, task.id, taskContent.toString(), new ApiClient.ResponseCallback<JSONObject>() {
                            @Override
                            public void onSuccess(JSONObject obj) {
                                final JSONObject result = (JSONObject) obj;
                                final String errorCode = result.optString("error_code", "-1");
                                // Only an error_code of "0" with a data object counts as success.
                                // A missing code defaults to "-1" and does nothing.
                                if (TextUtils.equals(errorCode, "0")) {
                                    final JSONObject data = result.optJSONObject("data");
                                    if (data != null) {
                                        // Clears the stored size through the application context
                                        // so the key is cleared even if the fragment has detached.
                                        // The steps after it need an attached activity.
                                        TaskPrefs.clearKey(TheApplication.instance, prefKeyOK);
                                        final FragmentActivity activity = getActivity();
                                        if (activity != null) {
                                            TaskPrefs.recordTime(activity, taskOK.id);
                                            final int addCredit = data.optInt("credit", 0);
                                            // Credit is added and ACTION_COIN_CHANGED broadcast
                                            // only for a positive amount. The refresh below runs
                                            // either way.
                                            if (addCredit > 0) {
                                                CreditStore.addCredit(activity, addCredit, true);
                                                LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(new Intent("ACTION_COIN_CHANGED"));
                                            }
                                            refreshSizes();
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onFailure() {
                                // Uses the activity captured at tap time, which may differ from
                                // the current one.
                                ToastUtil.showToast(activity, R.string.user_center_toast_upload_complete_task_error);
                            }
                        });
                    }
                }
            });
        } else {
            // Without level stats the size is shown with no maximum and the operation view is
            // hidden.
            vProgress.updateProgressInfo(text, formatSize(needSize, -1), maxSize, needSize, fileSize, needSize != fileSize);
            vOpr.setEnableStar(false);
            vOpr.setVisibility(View.GONE);
        }
    }
}
