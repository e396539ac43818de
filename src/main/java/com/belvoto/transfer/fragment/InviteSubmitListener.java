/*
 * Turns a code confirmed in the invite prompt into an upload. When the text is non-blank and the
 * fragment is attached, it takes the first type-9 task from TaskManager. It wraps task_id,
 * task_type 9 and the code in a one-element JSON array and sends it through ApiClient.uploadLog.
 * An InviteCodeRequestCallback handles the reply. With no type-9 task, or if building the JSON
 * fails, that callback's failure toast is shown instead.
 */
package com.belvoto.transfer.fragment;

import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.belvoto.transfer.model2.Task;
import com.belvoto.transfer.net.ApiClient;
import com.belvoto.transfer.utils.TaskManager;
import com.belvoto.transfer.widget.PromptDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class InviteSubmitListener implements PromptDialog.PromptConfirmListener {
    final PeopleFragment fragment;

    InviteSubmitListener(PeopleFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onConfirm(String code) {
        // Whitespace-only input such as "  " is ignored silently; the code that is sent, and later
        // saved, is the untrimmed string.
        if (!TextUtils.isEmpty(code) && code.trim().length() > 0) {
            FragmentActivity act = fragment.getActivity();
            if (act == null || fragment.inviteInput.getText() == null) {
                return;
            }
            TaskManager tm = TaskManager.getInstance();
            InviteCodeRequestCallback callback = new InviteCodeRequestCallback(fragment, code);
            if (TextUtils.isEmpty(code)) {
                return;
            }
            ArrayList<Task> allowedTasks = tm.getTasksByType(9);
            if (allowedTasks.size() == 0) {
                callback.onFailure();
                return;
            }
            try {
                // Only the first type-9 task is used, and its id ties the upload to that task.
                Task inviteTask = allowedTasks.get(0);
                JSONArray tasksJson = new JSONArray();
                JSONObject taskJson = new JSONObject();
                taskJson.put("task_id", inviteTask.id);
                taskJson.put("task_type", 9);
                taskJson.put("content", code);
                tasksJson.put(taskJson);
                ApiClient.getInstance().uploadLog(act, tasksJson.toString(), callback);
            } catch (JSONException e) {
                callback.onFailure();
            }
        }
    }
}
