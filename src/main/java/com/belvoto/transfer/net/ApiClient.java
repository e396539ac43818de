package com.belvoto.transfer.net;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.belvoto.transfer.TheApplication;
import com.belvoto.transfer.utils.AppConstants;
import com.belvoto.transfer.utils.IntentHelper;
import com.belvoto.transfer.utils.PreferenceHelper;
import com.belvoto.transfer.utils.RegPrefs;
import common.util.GlobalConfig;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;
import org.base.lib.util.ClientInfo;

public class ApiClient {

    private static final String TAG = ApiClient.class.getSimpleName();
    private final Random random;
    public final RequestQueue requestQueue;
    private static ApiClient instance;

    public ApiClient() {
        requestQueue = Volley.newRequestQueue(TheApplication.instance);
        random = new Random(System.currentTimeMillis());
    }

    public static ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    /**
     * Joins the parameters as key=value pairs; the transformed form is returned when it is not empty.
     */
    public static String buildSignedQuery(HashMap<String, Object>  params) {
        String result = "";
        StringBuilder queryBuilder = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (!first) {
                queryBuilder.append("&");
            }
            queryBuilder.append(entry.getKey()).append("=").append(entry.getValue());
            first = false;
        }
        result = queryBuilder.toString();
        String temp = IntentHelper.urlEncode(result);
        if (!TextUtils.isEmpty(temp)) {
            result = temp;
        }
        return result;
    }

    public static void addCommonParams(Context context,
                                                          HashMap<String, Object> params) {
        params.put("app_id", AppConstants.productId);
        String secret = null;
        if (!TextUtils.isEmpty(AppConstants.appSecret)) {
            secret = AppConstants.appSecret;
        } else {
            final TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            final String slaveSecret = telephonyManager.getSimOperator();
            if (!TextUtils.isEmpty(slaveSecret)) {
                AppConstants.appSecret = secret = slaveSecret;
            }
        }
        if (!TextUtils.isEmpty(secret)) {
            params.put("", secret);
        }
        String token = null;
        if (!TextUtils.isEmpty(AppConstants.appToken)) {
            token = AppConstants.appToken;
        } else {
            token = Locale.getDefault().toString();
            AppConstants.appToken = token;
        }
        params.put("lang", token == null ? "" : token);

        final String clientId = RegPrefs.getClientId(context);
        if (!TextUtils.isEmpty(clientId)) {
            params.put("client_id", clientId);
        }

        params.put("channel_id", ClientInfo.getChannel(context, "100000"));
        params.put("", 145);
        String cityId = "";
        params.put("", cityId);
        params.put("sdk", Build.VERSION.SDK_INT);
        boolean isMarket = false;
        String installerPackage = context.getPackageManager().getInstallerPackageName("com.belvoto");
        if (TextUtils.equals("com.android.vending", installerPackage)) {
            isMarket = true;
        }
        params.put("", isMarket);

    }

    private static boolean isSuccess(JSONObject result) {
        boolean isSuccess = false;
        if (result != null) {
            try {
                String retCode = result.getString("error_code");
                if (TextUtils.equals("0", retCode)) {
                    isSuccess = true;
                }

            } catch (JSONException e) {
            }
        }
        return isSuccess;
    }

    public static void reportStats(Context context) {

        ReportTask signatureReportTask = new ReportTask(context, GlobalConfig.Urls.checkUpdateUrl, false,
                true, 1);
        signatureReportTask.submit();
    }

    public final String buildUrl(String action) {
        String host = GlobalConfig.Urls.creditHost2;
        if (random.nextInt(10) > 4) {
            host = GlobalConfig.Urls.creditHost1;
        }
        StringBuilder urlBuilder = new StringBuilder(host);
        urlBuilder.append(action);
        return urlBuilder.toString();
    }

    public final void uploadLog(final Context context, final String logContent,
                                final ResponseCallback<JSONObject> callback) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        addCommonParams(context, params);
        params.put("record_time", System.currentTimeMillis());
        if (!TextUtils.isEmpty(logContent)) {
            params.put("content", logContent);
        }

        final String url = buildUrl(GlobalConfig.Urls.taskUploadUrl);
        final String body = buildSignedQuery(params);
        com.android.volley.toolbox.JsonObjectRequest request = new com.android.volley.toolbox.JsonObjectRequest(com.android.volley.Request.Method.POST, url, body,
                new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                JSONObject result = (JSONObject) response;
                if (callback != null) {
                    if (isSuccess(result)) {
                        callback.onSuccess(result);
                    } else {
                        callback.onFailure();
                    }
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.onFailure();
                }
            }
        });
        requestQueue.add(request);
    }

    public final void cancelRequests(final Object tag) {
        requestQueue.cancelAll(tag);
    }

    public interface ResponseCallback<T> {
        void onSuccess(T result);

        void onFailure();
    }

    public final void fetchInviteCode(final Context context, final ResponseCallback<String> callback) {
        final String clientId = RegPrefs.getClientId(context);
        if (TextUtils.isEmpty(clientId)) {
            return;
        }

        HashMap<String, Object> params = new HashMap<String, Object>();
        addCommonParams(context, params);
        final String url = buildUrl(GlobalConfig.Urls.inviteCodeUrl);
        final String signedQuery = buildSignedQuery(params);
        com.android.volley.toolbox.JsonObjectRequest request = new com.android.volley.toolbox.JsonObjectRequest(com.android.volley.Request.Method.POST, url, signedQuery,
                new Response.Listener() {

            @Override
            public void onResponse(Object response) {
                final JSONObject result = (JSONObject) response;
                try {
                    String errorCode = result.getString("error_code");
                    if (TextUtils.equals(errorCode, "0")) {
                        JSONObject dataJson = result.getJSONObject("data");
                        String inviteCode = dataJson.getString("code");
                        if (!TextUtils.isEmpty(inviteCode)) {
                            PreferenceHelper.putString2(context, "my_invite_code",
                                    inviteCode);
                            if (callback != null) {
                                callback.onSuccess(inviteCode);
                            }
                            return;
                        }
                    }

                } catch (Exception e) {
                }

                if (callback != null) {
                    callback.onFailure();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.onFailure();
                }
            }
        });
        requestQueue.add(request);
    }

}
