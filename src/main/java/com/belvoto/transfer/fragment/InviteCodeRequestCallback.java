/*
 * Handles the server reply to an invite-code submission made from a PeopleFragment. Only a reply
 * whose error_code is "0" is acted on, and it branches on data.invite_status. A missing status
 * counts as accepted: the code is shown and locked in the input and saved to preferences, the
 * returned total credit is stored, a coin-changed broadcast goes out and a toast shows the credit
 * earned. Status 1 and status 2 show the wrong-code and already-entered toasts. Any other status,
 * and any JSON parse error, falls back to the generic connection-failure toast, while a non-"0"
 * error_code produces no feedback.
 */
package com.belvoto.transfer.fragment;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.belvoto.R;
import com.belvoto.transfer.TheApplication;
import com.belvoto.transfer.net.ApiClient;
import com.belvoto.transfer.utils.CreditStore;
import com.belvoto.transfer.utils.PreferenceHelper;
import com.belvoto.transfer.utils.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

final class InviteCodeRequestCallback implements ApiClient.ResponseCallback {
    final PeopleFragment fragment;
    final String inviteCode;

    InviteCodeRequestCallback(PeopleFragment fragment, String inviteCode) {
        this.fragment = fragment;
        this.inviteCode = inviteCode;
    }

    @Override
    public final void onSuccess(Object data) {
        JSONObject json = (JSONObject) data;
        try {
            String errorCode = json.getString("error_code");
            if (TextUtils.equals(errorCode, "0")) {
                json = json.getJSONObject("data");
                FragmentActivity activity = fragment.getActivity();
                // -1 is the fallback when invite_status is absent or not numeric, so a reply with
                // no status is handled as a successful entry.
                int status = json.optInt("invite_status", -1);
                if (status == -1) {
                    // 填写成功
                    fragment.inviteInput.setText(inviteCode);
                    fragment.inviteInput.setEnabled(false);
                    if (!TextUtils.isEmpty(inviteCode)) {
                        // Persisting the code lets PeopleFragment prefill the input on its next
                        // view creation and skip attaching the dialog click listener.
                        PreferenceHelper.putString2(TheApplication.instance, "my_invitation_code", inviteCode);
                    }
                    // The credit update and toast need a live activity for its application
                    // context; without one the input is still locked but no credit is stored.
                    if (activity != null) {
                        Context appContext = activity.getApplicationContext();
                        // Stores the server's total_credit value through CreditStore; the
                        // broadcast that follows tells ACTION_COIN_CHANGED receivers to refresh.
                        CreditStore.saveCredit(appContext, Integer.valueOf(json.getString("total_credit")), true);
                        LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("ACTION_COIN_CHANGED"));
                        ToastUtil.showToast(appContext, appContext.getString(R.string.user_center_submit_invite_code_success_toast, json.optInt("credit")));
                    }
                } else if (status == 1) {
                    // 失败
                    ToastUtil.showToast(TheApplication.instance, R.string.user_center_submit_invite_code_wrong_toast);
                } else if (status == 2) {
                    // 已填写
                    ToastUtil.showToast(TheApplication.instance, R.string.user_center_submit_invite_code_has_entered);
                    // Disabling the input stops it from opening the entry dialog again.
                    fragment.inviteInput.setEnabled(false);
                } else {
                    onFailure();
                }
            }
        } catch (JSONException e) {
            // getString and getJSONObject throw when error_code or data is missing, so a malformed
            // reply ends in the same toast as a network failure.
            onFailure();
        }
    }

    @Override
    public final void onFailure() {
        ToastUtil.showToast(TheApplication.instance, R.string.tshare_home_toast_connection_failed);
    }
}
