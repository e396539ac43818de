package com.belvoto.transfer.net;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public final class CallbackErrorListener implements Response.ErrorListener {

    final ApiClient apiClient;
    final ApiClient.ResponseCallback callback;

    public CallbackErrorListener(ApiClient apiClient, ApiClient.ResponseCallback callback) {
        this.apiClient = apiClient;
        this.callback = callback;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        if (callback != null) {
            callback.onFailure();
        }
    }
}
