package com.belvoto.transfer.net;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public final class EmptyErrorListener implements Response.ErrorListener {

    final ApiClient apiClient;

    public EmptyErrorListener(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
    }
}
