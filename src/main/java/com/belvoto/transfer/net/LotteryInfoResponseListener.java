package com.belvoto.transfer.net;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response;
import com.belvoto.transfer.model2.LotteryInfo;
import com.belvoto.transfer.utils.FileUtils;
import com.belvoto.transfer.utils.PreferenceHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

public final class LotteryInfoResponseListener implements Response.Listener {

    final ApiClient apiClient;
    final Context context;
    final ApiClient.ResponseCallback callback;

    public LotteryInfoResponseListener(ApiClient apiClient, Context context,
            ApiClient.ResponseCallback callback) {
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
                JSONObject dataJson = result.getJSONArray("data").getJSONObject(0);
                LotteryInfo object = LotteryInfo.fromJson(dataJson);
                if (object != null) {
                    final File file = new File(FileUtils.getAppFilePath(".lottery_info"));
                    if (file.exists()) {
                        file.delete();
                    }
                    FileOutputStream outputStream = null;
                    try {
                        outputStream = new FileOutputStream(file);
                        outputStream.write(dataJson.toString().getBytes());
                        outputStream.flush();
                    } catch (Exception e) {
                    } finally {
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                    PreferenceHelper.putLong2(context,
                            "last_update_lottery_info", System.currentTimeMillis());
                }

                if (callback != null) {
                    callback.onSuccess(object);
                }
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.onFailure();
            }
        }
    }
}
