package com.belvoto.transfer.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.belvoto.transfer.utils.AppConstants;
import com.belvoto.transfer.utils.RegPrefs;
import com.belvoto.transfer.utils.StatsLogger;

import encoding.EncodedText;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.Currency;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.base.codec.DecipherInputStream;
import org.base.codec.EncipherOutputStream;
import org.report.core.env.DeviceUtils;
import org.report.core.env.HttpUtils;
import org.report.core.env.UserAgentUtils;
import org.base.lib.util.ClientInfo;
import org.report.core.util.NetworkUtils;
import org.report.core.util.SettingsStore;
import org.report.core.util.SignatureUtils;
import org.report.io.ByteCountingInputStream;
import org.report.io.DecodingInputStream;
import org.report.io.EncodingOutputStream;

public class ReportTask implements Callable {

    private static final String TAG = ReportTask.class.getSimpleName();

    private static final ExecutorService EXECUTOR = Executors
            .newSingleThreadExecutor();

    private Context context;
    private String url;

    private boolean checkReferrer;
    private boolean installReport;
    private int reportType;

    protected final byte key = (byte) (System.currentTimeMillis() & 0xff);
    private LinkedList<ClientRequest> tasks = new LinkedList<ClientRequest>();

    public ReportTask(Context context, String url, boolean checkReferrer,
            boolean installReport, int reportType) {
        this.context = context;
        this.url = url;
        this.checkReferrer = checkReferrer;
        this.installReport = installReport;
        this.reportType = reportType;
    }

    private HttpEntity buildBody() {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        EncodingOutputStream encodingOutputStream = new EncodingOutputStream(
                baos, key);
        final Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, true);
        final DeflaterOutputStream deflaterOutputStream = new DeflaterOutputStream(
                encodingOutputStream, deflater);

        // marker byte and key go out unencoded, ahead of the compressed payload
        baos.write(0x1);
        baos.write(key);

        try {
            final DeviceLocale locale = new DeviceLocale(context,
                    AppConstants.versionCode);
            EncipherOutputStream writer = new EncipherOutputStream(deflaterOutputStream);
            writer.write((byte) 23);
            final long signatureTime = System.currentTimeMillis();
            writer.write(signatureTime);

            final String clientId = RegPrefs.getClientId(locale.context);
            String clientHash = null;
            if (!TextUtils.isEmpty(clientId) && clientId.length() >= 8) {
                clientHash = EncodedText.fromString(clientId).toHash();
            }
            writer.write(clientHash);
            writer.write(locale.code);
            writer.write(ClientInfo.getChannel(locale.context, "100000"));
            writer.write(145);
            String cityId = "";
            writer.write(cityId);
            writer.write(Build.MANUFACTURER);
            writer.write(Build.MODEL);
            writer.write((byte) Build.VERSION.SDK_INT);
            writer.write(Build.VERSION.RELEASE);
            final String androidId = DeviceUtils.getAndroidId(locale.context);
            writer.write(androidId);
            final String imsi = SettingsStore.getString(locale.context, "", null);
            writer.write(imsi);
            writer.write((short) SettingsStore.getLong(locale.context, "", -1L));
            writer.write((short) SettingsStore.getLong(locale.context, "", -1L));
            writer.write(SettingsStore.get(locale.context, ""));
            writer.write(SettingsStore.getString(locale.context, "", null));
            writer.write(SettingsStore.getString(locale.context, "", null));
            final TelephonyManager telephonyManager = (TelephonyManager) locale.context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            boolean isNetworkRoaming = telephonyManager.isNetworkRoaming();
            writer.write(isNetworkRoaming ? (byte) 1 : (byte) 0);
            writer.write(NetworkUtils.getNetworkState(locale.context));
            writer.write(locale.locale.toString());
            String currecyCode = null;
            try {
                final Currency currency = Currency
                        .getInstance(locale.locale);
                currecyCode = currency.getCurrencyCode();
            } catch (Exception e) {
            }
            writer.write(currecyCode);
            byte operatingFlag = 0;
            if ((locale.context.getApplicationInfo().flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                operatingFlag |= 0x2;
            }

            byte[] sigbytes = null;
            final PackageManager manager = locale.context
                    .getPackageManager();
            final String installerPackage = manager
                    .getInstallerPackageName("com.belvoto");
            if (TextUtils.equals("com.android.vending", installerPackage)) {
                operatingFlag |= 0x4;
            }
            writer.write(operatingFlag);
            try {
                final PackageInfo packageInfo = manager
                        .getPackageInfo("com.belvoto",
                        PackageManager.GET_SIGNATURES);
                final Signature[] signatures = packageInfo.signatures;
                sigbytes = SignatureUtils.toBytes(signatures);
            } catch (Exception e) {
            }
            writer.write(sigbytes);

            writer = new EncipherOutputStream(deflaterOutputStream);
            final int requestCount = tasks.size();
            writer.write((byte) requestCount);
            for (ClientRequest task : tasks) {
                task.writeTo(deflaterOutputStream);
            }
        } catch (Exception e) {
        }

        try {
            deflaterOutputStream.finish();
            deflaterOutputStream.flush();
            deflaterOutputStream.close();
        } catch (IOException e) {
        }
        final byte[] bytes = baos.toByteArray();
        HttpEntity entity = new ByteArrayEntity(bytes);
        return entity;
    }

    private int readResponse(InputStream inputStream) {
        int result = -2;
        try {
            int c = inputStream.read();
            if (c == 0x1) {
                final DecodingInputStream decodingInputStream = new DecodingInputStream(
                        inputStream, key);
                final DecipherInputStream reader = new DecipherInputStream(
                        decodingInputStream);
                c = reader.readByte();
                if (c == 0) {
                    final int length = reader.readInt();
                    if (length > 0) {
                        for (ClientRequest task : tasks) {
                            c = reader.readByte();
                            if (task.getType() == c) {
                                task.readFrom(reader);
                            }
                        }
                    }
                    result = 1;
                }
            } else {
                result = -1;
                final StringBuilder log = new StringBuilder();
                log.append((char) c);
                try {
                    final BufferedReader reader = new BufferedReader(
                            new InputStreamReader(inputStream));
                    String line = reader.readLine();
                    while (line != null) {
                        log.append(line);
                        line = reader.readLine();
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            result = -1;
        }
        return result;
    }

    private Integer execute() {
        final Iterator<ClientRequest> it = tasks.iterator();
        while (it.hasNext()) {
            final ClientRequest task = it.next();
            if (!task.shouldSend()) {
                continue;
            }
            it.remove();
        }

        if (installReport) {
            tasks.addFirst(new SignatureSyncRequest(context, installReport,
                    reportType));
            if (StatsLogger.hasStats(context)) {
                tasks.add(new PrefsSyncWriter(context));
            }
        }

		if ((checkReferrer && RegPrefs
                .getBoolean3(context, "need_upload_referrer"))
                || TextUtils.isEmpty(RegPrefs.getClientId(context))) {
            boolean added = false;
            for (ClientRequest task : tasks) {
                if (task instanceof ActiveRequest) {
                    added = true;
                    break;
                }
            }
            if (!added) {
                tasks.addFirst(new ActiveRequest(context,
                        checkReferrer));
            }
        }

        Integer result;
        if (tasks.size() > 0) {
            TrackingHttpClient client = new TrackingHttpClient();
            String userAgent = UserAgentUtils.getUserAgent();
            final HttpParams p = client.getParams();
            HttpProtocolParams.setUserAgent(p, userAgent);
            HttpProtocolParams.setUseExpectContinue(p, false);

            ConnManagerParams.setTimeout(p, 1000);
            HttpConnectionParams.setConnectionTimeout(p, 5000);
            HttpConnectionParams.setSoTimeout(p, 10000);
            HttpConnectionParams.setStaleCheckingEnabled(p, true);

            final HttpPost httpPost = new HttpPost(url);
            final HttpEntity entity = buildBody();
            httpPost.setEntity(entity);
            TrackingHttpClient.addDefaultHeaders(httpPost);
            httpPost.setHeader("Content-Type", "application/octet-stream");
            httpPost.setHeader("Connection", "Close");

            final ReportResult reportResult = new ReportResult();
            reportResult.client = client;
            final HttpResponse response = executeWithRetry(client, httpPost);
            if (response != null) {
                try {
                    InputStream inputStream = null;
                    final StatusLine statusLine = response.getStatusLine();
                    if (statusLine != null) {
                        reportResult.statusCode = statusLine
                                .getStatusCode();
                        if (reportResult.statusCode >= 200
                                && reportResult.statusCode < 300) {
                            final HttpEntity resEntity = response.getEntity();
                            final ByteCountingInputStream countingInputStream = new ByteCountingInputStream(
                                    resEntity.getContent());
                            InputStream input = countingInputStream;
                            if (HttpUtils.isGzipped(response)) {
                                input = new GZIPInputStream(countingInputStream);
                            }
                            inputStream = input;
                            final long startTime = System.currentTimeMillis();
                            reportResult.result = readResponse(inputStream);
                            final long endTime = System.currentTimeMillis();
                            long timeConsume = endTime - startTime;
                            if (timeConsume == 0) {
                                timeConsume = 1;
                            }
                            long size = countingInputStream.bytesRead;
                            final long contentLength = resEntity.getContentLength();
                            if (contentLength >= 0) {
                                size = contentLength;
                            }
                            reportResult.contentLength = size;
                            int speed = 0;
                            if (size > 0) {
                                int rate = (int) (size / (timeConsume / 1000.0));
                                speed = rate >> 10;
                            }

                            reportResult.speed = speed;
                            inputStream.close();
                            resEntity.consumeContent();
                        } else {
                            reportResult.result = -3;
                        }
                    }
                } catch (Exception e) {
                }
            }
            final TrackingHttpClient trackingHttpClient = reportResult.client;
            final String remoteHost = trackingHttpClient.getRemoteHost();
            SettingsStore.putString(context, "", remoteHost);
            long millis = trackingHttpClient.getConnectMillis();
            SettingsStore.putLong(context, "", millis);
            millis = trackingHttpClient.getResponseMillis();
            SettingsStore.putLong(context, "", millis);

            final Context androidContext = context;
            int speed = reportResult.speed;
            final SharedPreferences prefs = androidContext.getSharedPreferences(
                    "interlaken", Context.MODE_MULTI_PROCESS);
            final SharedPreferences.Editor editor = prefs.edit();
            final String content = String.valueOf(speed);
            try {
                editor.putString("", content);
            } catch (Exception e) {
                editor.putInt("", speed);
            }
            editor.commit();
            trackingHttpClient.getConnectionManager().shutdown();

            result = reportResult.result;
        } else {
            result = -4;
        }

        return result;
    }

    private static HttpResponse executeWithRetry(HttpClient c,
            HttpUriRequest request) {
        final int REQUEST_TRIES = 3;
        for (int i = 1; i <= REQUEST_TRIES; i++) {
            try {
                return c.execute(request);
            } catch (final ConnectTimeoutException
                    | SocketTimeoutException e) {
                try {
                    Thread.sleep(500);
                } catch (final InterruptedException e1) {
                }
            } catch (final IOException e) {
                break;
            }
        }
        return null;
    }

    @Override
    public Object call() {
        return execute();
    }

    public final Future<Integer> submit() {
        return EXECUTOR.submit(this);
    }

    public final class ReportResult {
		public int statusCode;
        public TrackingHttpClient client;
        public int speed = -1;
		public long contentLength;
        public int result = -99;
    }

}
