package com.belvoto.transfer.net;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response;
import com.belvoto.transfer.model.UserInfo;
import com.belvoto.transfer.model2.Task;
import com.belvoto.transfer.model2.TransferTask;
import com.belvoto.transfer.utils.BaseCallback;
import com.belvoto.transfer.utils.CreditStore;
import com.belvoto.transfer.utils.PreferenceHelper;
import com.belvoto.transfer.utils.TaskManager;
import com.belvoto.transfer.utils.TaskPrefs;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserInfoResponseListener implements Response.Listener {

    final ApiClient apiClient;
    final Context context;
    final BaseCallback callback;

    public UserInfoResponseListener(ApiClient apiClient, Context context, BaseCallback callback) {
        this.apiClient = apiClient;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void onResponse(Object response) {
        final JSONObject result = (JSONObject) response;
        try {
            String retCode = result.getString("error_code");
            if (TextUtils.equals(retCode, "0")) {
                JSONObject dataJson;
                try {
                    dataJson = result.getJSONObject("data");
                } catch (Exception e) {
                    return;
                }

                final UserInfo userInfo = UserInfo.parse(dataJson);
                if (userInfo != null) {
                    PreferenceHelper.putLong2(context,
                            "last_update_user_info", System.currentTimeMillis());
                    final TaskManager taskManager = TaskManager.getInstance();
                    List<TransferTask> transferTasks = new ArrayList<TransferTask>();
                    for (Task task : taskManager.items) {
                        if (task instanceof TransferTask) {
                            if (TaskPrefs.checkAllowed(context, task, null)) {
                                transferTasks.add((TransferTask) task);
                            }
                        }
                    }
                    // A server total is stored only when there is no local count, it is larger than
                    // the stored total and no allowed task of the same operation and resource type exists.
                    if (TaskPrefs.getLong3(context, "send_file_count") == 0) {
                        if (userInfo.sendFileNum > PreferenceHelper
                                .getLong2(context, PreferenceHelper.SEND_TOTAL_COUNT, 0)) {
                            boolean isFind = false;
                            for (TransferTask task : transferTasks) {
                                if (task.operateType == 1
                                        && task.resourceType == 2) {
                                    isFind = true;
                                    break;
                                }
                            }
                            if (!isFind) {
                                PreferenceHelper.putLong2(context,
                                        PreferenceHelper.SEND_TOTAL_COUNT, userInfo.sendFileNum);
                            }
                        }
                    }

                    if (TaskPrefs.getLong3(context, "received_file_count") == 0) {
                        if (userInfo.receiveFileNum > PreferenceHelper
                                .getLong2(context, PreferenceHelper.RECEIVED_TOTAL_COUNT, 0)) {
                            boolean isFind = false;
                            for (TransferTask task : transferTasks) {
                                if (task.operateType == 1
                                        && task.resourceType == 1) {
                                    isFind = true;
                                    break;
                                }
                            }
                            if (!isFind) {
                                PreferenceHelper.putLong2(context,
                                        PreferenceHelper.RECEIVED_TOTAL_COUNT, userInfo.receiveFileNum);
                            }
                        }
                    }
                    if (TaskPrefs.getLong3(context, "video_file_size") == 0) {
                        if (userInfo.videoFileSize > PreferenceHelper
                                .getLong2(context, PreferenceHelper.VIDEO_TOTAL_SIZE, 0)) {
                            boolean isFind = false;
                            for (TransferTask task : transferTasks) {
                                if (task.operateType == 2
                                        && task.resourceType == 3) {
                                    isFind = true;
                                    break;
                                }
                            }
                            if (!isFind) {
                                PreferenceHelper.putLong2(context,
                                        PreferenceHelper.VIDEO_TOTAL_SIZE, userInfo.videoFileSize);
                            }
                        }
                    }
                    if (TaskPrefs.getLong3(context, "music_file_size") == 0) {
                        if (userInfo.musicFileSize > PreferenceHelper
                                .getLong2(context, PreferenceHelper.MUSIC_TOTAL_SIZE, 0)) {
                            boolean isFind = false;
                            for (TransferTask task : transferTasks) {
                                if (task.operateType == 2
                                        && task.resourceType == 4) {
                                    isFind = true;
                                    break;
                                }
                            }
                            if (!isFind) {
                                PreferenceHelper.putLong2(context,
                                        PreferenceHelper.MUSIC_TOTAL_SIZE, userInfo.musicFileSize);
                            }
                        }
                    }
                    if (TaskPrefs.getLong3(context, "picture_file_size") == 0) {
                        if (userInfo.imageFileSize > PreferenceHelper
                                .getLong2(context, PreferenceHelper.PICTURE_TOTAL_SIZE, 0)) {
                            boolean isFind = false;
                            for (TransferTask task : transferTasks) {
                                if (task.operateType == 2
                                        && task.resourceType == 5) {
                                    isFind = true;
                                    break;
                                }
                            }
                            if (!isFind) {
                                PreferenceHelper.putLong2(context,
                                        PreferenceHelper.PICTURE_TOTAL_SIZE, userInfo.imageFileSize);
                            }
                        }
                    }
                    if (TaskPrefs.getLong3(context, "app_file_size") == 0) {
                        if (userInfo.appFileSize > PreferenceHelper
                                .getLong2(context, PreferenceHelper.APP_TOTAL_SIZE, 0)) {
                            boolean isFind = false;
                            for (TransferTask task : transferTasks) {
                                if (task.operateType == 2
                                        && task.resourceType == 6) {
                                    isFind = true;
                                    break;
                                }
                            }
                            if (!isFind) {
                                PreferenceHelper.putLong2(context,
                                        PreferenceHelper.APP_TOTAL_SIZE, userInfo.appFileSize);
                            }
                        }
                    }
                    if (TaskPrefs.getLong3(context, "other_file_size") == 0) {
                        if (userInfo.otherFileSize > PreferenceHelper
                                .getLong2(context, PreferenceHelper.OTHER_TOTAL_SIZE, 0)) {
                            boolean isFind = false;
                            for (TransferTask task : transferTasks) {
                                if (task.operateType == 2
                                        && task.resourceType == 7) {
                                    isFind = true;
                                    break;
                                }
                            }
                            if (!isFind) {
                                PreferenceHelper.putLong2(context,
                                        PreferenceHelper.OTHER_TOTAL_SIZE, userInfo.otherFileSize);
                            }
                        }
                    }
                    CreditStore.saveCredit(context, userInfo.totalCredit, true);
                    if (callback != null) {
                        callback.onEvent(userInfo);
                    }
                }
            }
        } catch (JSONException e) {
        }

    }

}
