package com.belvoto.transfer.net;

import android.text.TextUtils;

import com.android.volley.Response;
import com.belvoto.transfer.model2.PrizeInfo;

import org.json.JSONException;
import org.json.JSONObject;

public final class ObjectResponseListener implements Response.Listener {

    final ApiClient apiClient;
    final ApiClient.ResponseCallback callback;

    public ObjectResponseListener(ApiClient apiClient,
            ApiClient.ResponseCallback callback) {
        this.apiClient = apiClient;
        this.callback = callback;
    }

    @Override
    public void onResponse(Object response) {
        final JSONObject result = (JSONObject) response;
        try {
            final String retCode = result.getString("error_code");
            if (TextUtils.equals("0", retCode)) {
                final JSONObject dataJson = result
                        .getJSONObject("data");
                final PrizeInfo prizeInfo = PrizeInfo
                        .fromJson(dataJson);
                if (prizeInfo != null) {
                    callback.onSuccess(prizeInfo);
                    return;
                }
            }
            callback.onFailure();
        } catch (JSONException e) {
            callback.onFailure();
        }
    }
}
