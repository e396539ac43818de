// Replacement for the maker's servers, which can't be had (stubs/server). A small HTTP server for this
// machine that speaks what the app sends:
//  - POST /report: the binary report/update protocol of ReportTask (ActiveRequest 100 = registration,
//    SignatureSyncRequest 101 = update check of the APK and the .sig data files, PrefsSyncWriter 104 =
//    stats), framed with the codec stand-ins org.base.codec / org.report.io;
//  - GET /download/<file>: the files of its directory (APKs and data files);
//  - POST /credit/...: the credit JSON endpoints of ApiClient (invite code, task upload, lottery, user info).
// Every answer is computed from the request, the files of the directory and what earlier requests left
// (client ids, credits, stats). Update rules: the newest APK of the directory (by versionCode) of the asking
// app's package (read from the APK at the path the app reports: the server shares this machine) is offered
// when newer than the reported version; optional update.properties there: title, desc, force.below
// (versionCode under which the update is forced), market=true (update through the store page).
// Data file "x" with "x.sig" (decimal version) is offered when newer than the version the app reports.
// Start: java -cp <classes> server.ReplacementServer <port> [<dir>]   (listens on 127.0.0.1 only)
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.base.codec.DecipherInputStream;
import org.base.codec.EncipherOutputStream;
import org.json.JSONArray;
import org.json.JSONObject;
import org.report.io.DecodingInputStream;
import org.report.io.EncodingOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public final class ReplacementServer {
    /** Request types of the report protocol. */
    static final int ACTIVE = 100, SIGNATURE_SYNC = 101, STATS = 104;
    /** Update message bits, as UpdateMessages reads them. */
    static final int BIT_UPDATE = 0x01, BIT_DIALOG = 0x10, BIT_NOTIFY = 0x20, BIT_MARKET = 0x40, BIT_FORCED = 0x80;
    /** The lottery: prize values (0 = "thanks", the default prize), their draw weights, and the cost. */
    static final int[] PRIZE_VALUES = {0, 5, 10, 20, 50, 100, 200, 500};
    static final int[] PRIZE_WEIGHTS = {400, 250, 150, 100, 60, 30, 8, 2};
    static final int LOTTERY_COST = 10, LOTTERY_TIMES = 10, INVITE_CREDIT = 50, TASK_CREDIT = 1;

    static final class Account {
        final String clientId;
        final String inviteCode;
        final Map<String, String> referrer = new HashMap<>();
        int credit, sendFileNum, receiveFileNum, draws;
        long drawDay;
        boolean invited;

        Account(String clientId) {
            this.clientId = clientId;
            this.inviteCode = hex(digest(clientId.getBytes(StandardCharsets.UTF_8))).substring(0, 6).toUpperCase();
        }
    }

    private final HttpServer http;
    private final ExecutorService executor;
    private final File dir;
    private final SecureRandom random = new SecureRandom();
    final Map<String, Account> accounts = new ConcurrentHashMap<>();
    /** Stats pairs taken from the app (request 104), latest value per key. */
    final Map<String, String> stats = new ConcurrentHashMap<>();

    public ReplacementServer(int port, File dir) throws IOException {
        this.dir = dir;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "replacement-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18686;
        File dir = new File(args.length > 1 ? args[1] : ".");
        ReplacementServer server = new ReplacementServer(port, dir);
        server.start();
        System.out.println("replacement server on http://127.0.0.1:" + server.getPort() + "/ serving " + dir.getAbsolutePath());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ApkInfo.readAll(ex.getRequestBody());
            if (path.equals("/report") && "POST".equals(ex.getRequestMethod())) {
                send(ex, 200, "application/octet-stream", report(body, baseUrl(ex)));
            } else if (path.startsWith("/download/")) {
                File f = servedFile(path.substring("/download/".length()));
                if (f == null) {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, f.getName().endsWith(".apk") ? "application/vnd.android.package-archive"
                            : "application/octet-stream", Files.readAllBytes(f.toPath()));
                }
            } else if (path.startsWith("/credit/")) {
                JSONObject reply = credit(path, parseParams(body));
                send(ex, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(data);
            }
        }
    }

    private static String baseUrl(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort());
    }

    /** A plain file of the directory, or null (no sub paths). */
    private File servedFile(String name) throws IOException {
        name = URLDecoder.decode(name, "UTF-8");
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".")) {
            return null;
        }
        File f = new File(dir, name);
        return f.isFile() ? f : null;
    }

    // ---------------------------------------------------------------- report / update protocol

    /**
     * Request: 0x01, key, then XOR(key) over raw Deflate of: the device header, a byte count and each
     * request (int type + payload). Reply: 0x01, then XOR(key) of: status byte (0 ok), int count and per
     * request its type byte and answer.
     */
    public byte[] report(byte[] body, String baseUrl) throws IOException {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        if (body.length < 2 || body[0] != 0x1) {
            reply.write('E');
            return reply.toByteArray();
        }
        byte key = body[1];
        reply.write(0x1);
        EncipherOutputStream out = new EncipherOutputStream(new EncodingOutputStream(reply, key));
        InputStream plain = new InflaterInputStream(new DecodingInputStream(
                new ByteArrayInputStream(body, 2, body.length - 2), key), new Inflater(true));
        DecipherInputStream in = new DecipherInputStream(plain);
        ByteArrayOutputStream answers = new ByteArrayOutputStream();
        EncipherOutputStream ans = new EncipherOutputStream(answers);
        int count;
        try {
            String androidId = readHeader(in);
            count = in.readByte();
            for (int i = 0; i < count; i++) {
                int type = in.readInt();
                ans.write((byte) type);
                if (type == ACTIVE) {
                    ans.writeString(register(in, androidId));
                } else if (type == SIGNATURE_SYNC) {
                    ans.writeObjects(checkUpdates(in, baseUrl));
                } else if (type == STATS) {
                    ans.writeInt(takeStats(in));
                } else {
                    throw new IOException("unknown request type " + type);
                }
            }
        } catch (IOException e) {
            out.write((byte) 1); // status: request not understood
            return reply.toByteArray();
        }
        out.write((byte) 0);
        out.writeInt(count);
        new EncodingOutputStream(reply, key).write(answers.toByteArray());
        return reply.toByteArray();
    }

    /** Reads the device header ReportTask writes; returns the android id. */
    private static String readHeader(DecipherInputStream in) throws IOException {
        if (in.readByte() != 23) {
            throw new IOException("bad header");
        }
        in.input.readLong();      // time
        in.readString();          // client id hash
        in.input.readShort();     // version code
        in.readString();          // channel
        in.readInt();             // product
        in.readString();          // city
        in.readString();          // manufacturer
        in.readString();          // model
        in.readByte();            // sdk
        in.readString();          // release
        String androidId = in.readString();
        in.readString();          // stored settings (sent under hidden keys)
        in.input.readShort();
        in.input.readShort();
        in.readString();
        in.readString();
        in.readString();
        in.readByte();            // roaming
        in.readByte();            // network state
        in.readString();          // locale
        in.readString();          // currency
        in.readByte();            // flags
        in.readBytes();           // signature
        return androidId;
    }

    /** ActiveRequest: device strings and referrer fields; the client id is derived from the device ids. */
    private String register(DecipherInputStream in, String androidId) throws IOException {
        int n = in.input.readShort();
        String[] v = new String[Math.max(n, 0)];
        for (int i = 0; i < v.length; i++) {
            v[i] = in.readString();
        }
        StringBuilder device = new StringBuilder(String.valueOf(androidId));
        for (int i = 0; i < Math.min(5, v.length); i++) {
            device.append('|').append(v[i]);
        }
        String id = hex(digest(device.toString().getBytes(StandardCharsets.UTF_8))).substring(0, 16);
        Account account = accounts.computeIfAbsent(id, Account::new);
        String[] names = {"pid", "campaign", "site_id", "adv_id", "contributor", "referrer"};
        for (int i = 0; i < names.length && 6 + i < v.length; i++) {
            if (v[6 + i] != null) {
                account.referrer.put(names[i], v[6 + i]);
            }
        }
        return id;
    }

    /** SignatureSyncRequest: entry 0 is the app's APK, the others data files; one answer per entry. */
    private Object[] checkUpdates(DecipherInputStream in, String baseUrl) throws IOException {
        List<byte[]> entries = readObjects(in);
        List<Object> answers = new ArrayList<>();
        for (int i = 0; i < entries.size(); i++) {
            DecipherInputStream e = new DecipherInputStream(new ByteArrayInputStream(entries.get(i)));
            String name = e.readString();
            int version = e.readInt();
            byte[] md5 = e.readBytes();
            byte[] answer = i == 0 ? apkUpdate(name, version, baseUrl) : dataFileUpdate(name, version, md5, baseUrl);
            if (answer != null) {
                answers.add(answer);
            }
        }
        return answers.toArray();
    }

    private static List<byte[]> readObjects(DecipherInputStream in) throws IOException {
        if (in.input.read() != EncipherOutputStream.LIST) {
            throw new IOException("list expected");
        }
        int n = in.input.readShort();
        List<byte[]> list = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            if (in.input.read() != EncipherOutputStream.BYTES) {
                throw new IOException("byte array expected");
            }
            list.add(in.readBytes());
        }
        return list;
    }

    /** The newest APK of the directory with this package, or null. */
    ApkInfo newestApk(String packageName) {
        ApkInfo best = null;
        File[] files = dir.listFiles((d, n) -> n.endsWith(".apk"));
        if (files != null) {
            for (File f : files) {
                ApkInfo info = ApkInfo.read(f);
                if (info != null && info.packageName.equals(packageName)
                        && (best == null || info.versionCode > best.versionCode)) {
                    best = info;
                }
            }
        }
        return best;
    }

    private byte[] apkUpdate(String tag, int version, String baseUrl) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        EncipherOutputStream w = new EncipherOutputStream(bytes);
        w.writeString(tag);
        ApkInfo asker = ApkInfo.read(new File(tag)); // the tag is the asking app's own APK path
        ApkInfo apk = asker == null ? null : newestApk(asker.packageName);
        if (apk == null || apk.versionCode <= version) {
            w.write((byte) 0); // the app is the latest
            return bytes.toByteArray();
        }
        Properties p = new Properties();
        File props = new File(dir, "update.properties");
        if (props.isFile()) {
            try (InputStream is = new FileInputStream(props)) {
                p.load(new java.io.InputStreamReader(is, StandardCharsets.UTF_8));
            }
        }
        int bits = BIT_UPDATE | BIT_DIALOG | BIT_NOTIFY;
        if (version < Integer.parseInt(p.getProperty("force.below", "0"))) {
            bits |= BIT_FORCED;
        }
        if (Boolean.parseBoolean(p.getProperty("market", "false"))) {
            bits |= BIT_MARKET;
        }
        String versionName = apk.versionName != null ? apk.versionName : String.valueOf(apk.versionCode);
        w.write((byte) bits);
        w.writeString(baseUrl + "/download/" + URLEncoder.encode(apk.file.getName(), "UTF-8").replace("+", "%20"));
        w.writeBytes(apk.md5);
        w.writeInt((int) apk.file.length());
        w.writeBytes(null); // no merged (patch) package
        w.writeString(versionName);
        w.writeString(p.getProperty("desc", "Version " + versionName + " (" + apk.file.length() / 1024 + " KB)"));
        w.writeString(p.getProperty("title", "New version " + versionName));
        w.writeString(null);
        w.writeString(null);
        return bytes.toByteArray();
    }

    /** Data file "name" of the directory with a newer "name.sig" version than the app's; else null. */
    private byte[] dataFileUpdate(String name, int version, byte[] md5, String baseUrl) throws IOException {
        File f = servedFile(name);
        File sig = f == null ? null : new File(dir, name + ".sig");
        if (sig == null || !sig.isFile()) {
            return null;
        }
        int served;
        try {
            served = Integer.parseInt(new String(Files.readAllBytes(sig.toPath()), StandardCharsets.UTF_8).trim());
        } catch (NumberFormatException e) {
            return null;
        }
        byte[] fileMd5;
        try {
            fileMd5 = ApkInfo.md5(f);
        } catch (Exception e) {
            throw new IOException(e);
        }
        if (served <= version) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        EncipherOutputStream w = new EncipherOutputStream(bytes);
        w.writeString(name);
        w.write((byte) BIT_UPDATE);
        w.writeString(baseUrl + "/download/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20"));
        w.writeBytes(fileMd5);
        w.writeInt((int) f.length());
        w.writeBytes(null);
        w.writeString(String.valueOf(served));
        return bytes.toByteArray();
    }

    /** PrefsSyncWriter: key/value pairs; 0 = taken (the app then clears them). */
    private int takeStats(DecipherInputStream in) throws IOException {
        for (byte[] pair : readObjects(in)) {
            DecipherInputStream p = new DecipherInputStream(new ByteArrayInputStream(pair));
            String k = p.readString();
            String v = p.readString();
            if (k != null) {
                stats.put(k, String.valueOf(v));
            }
        }
        return 0;
    }

    // ---------------------------------------------------------------- credit JSON endpoints

    /** Body = URL-encoded Base64 (org.a.a.e.k stand-in) of "k=v&k=v...". */
    static Map<String, String> parseParams(byte[] body) {
        Map<String, String> params = new HashMap<>();
        try {
            String s = URLDecoder.decode(new String(body, StandardCharsets.UTF_8), "UTF-8");
            String query = new String(Base64.getDecoder().decode(s.trim()), StandardCharsets.UTF_8);
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        } catch (Exception e) {
        }
        return params;
    }

    public JSONObject credit(String path, Map<String, String> params) throws Exception {
        JSONObject reply = new JSONObject();
        String clientId = params.get("client_id");
        if (clientId == null || clientId.isEmpty()) {
            return reply.put("error_code", "1").put("error_msg", "client_id missing");
        }
        Account account = accounts.computeIfAbsent(clientId, Account::new);
        synchronized (account) {
            switch (path) {
                case "/credit/invite/code":
                    return ok(new JSONObject().put("code", account.inviteCode));
                case "/credit/task/upload":
                    return ok(uploadTasks(account, params.get("content")));
                case "/credit/lottery/info":
                    return ok(new JSONArray().put(lottery(today())));
                case "/credit/lottery/draw":
                    return draw(account, params.get("lottery_id"));
                case "/credit/user/info":
                    return ok(new JSONObject().put("username", "user-" + account.inviteCode)
                            .put("client_id", account.clientId).put("avatar_id", "0")
                            .put("receive_file_num", String.valueOf(account.receiveFileNum))
                            .put("send_file_num", String.valueOf(account.sendFileNum))
                            .put("file_size", "0").put("video_file_size", "0").put("music_file_size", "0")
                            .put("image_file_size", "0").put("app_file_size", "0").put("other_file_size", "0")
                            .put("friend_num", String.valueOf(invitedBy(account)))
                            .put("total_credit", String.valueOf(account.credit)));
                default:
                    return reply.put("error_code", "404");
            }
        }
    }

    private static JSONObject ok(Object data) throws Exception {
        return new JSONObject().put("error_code", "0").put("data", data);
    }

    private int invitedBy(Account inviter) {
        int n = 0;
        for (Account a : accounts.values()) {
            if (inviter.inviteCode.equals(a.referrer.get("invited_by"))) {
                n++;
            }
        }
        return n;
    }

    /** Tasks: type 9 = invite code (status 1 unknown/own code, 2 already invited), 6 = transfer record. */
    private JSONObject uploadTasks(Account account, String content) throws Exception {
        JSONObject data = new JSONObject();
        int earned = 0;
        JSONArray tasks = new JSONArray(content == null ? "[]" : content);
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject task = tasks.getJSONObject(i);
            int type = task.optInt("task_type");
            String value = task.optString("content");
            if (type == 9) {
                Account inviter = null;
                for (Account a : accounts.values()) {
                    if (a != account && a.inviteCode.equalsIgnoreCase(value)) {
                        inviter = a;
                    }
                }
                if (account.invited) {
                    data.put("invite_status", "2");
                } else if (inviter == null) {
                    data.put("invite_status", "1");
                } else {
                    account.invited = true;
                    account.referrer.put("invited_by", inviter.inviteCode);
                    synchronized (inviter) {
                        inviter.credit += INVITE_CREDIT;
                    }
                    earned += INVITE_CREDIT;
                }
            } else if (type == 6) {
                if (value.startsWith("num|send|")) {
                    account.sendFileNum++;
                } else if (value.startsWith("num|receive|")) {
                    account.receiveFileNum++;
                }
                earned += TASK_CREDIT;
            }
        }
        account.credit += earned;
        return data.put("credit", earned).put("total_credit", String.valueOf(account.credit));
    }

    private static long today() {
        return System.currentTimeMillis() / 86400000L;
    }

    /** Today's lottery: id = day number, runs the day, LOTTERY_TIMES draws per client. */
    static JSONObject lottery(long day) throws Exception {
        JSONArray prizes = new JSONArray();
        for (int i = 0; i < PRIZE_VALUES.length; i++) {
            prizes.put(prize(i));
        }
        return new JSONObject().put("lottery_id", String.valueOf(day)).put("title", "Daily lottery")
                .put("detail", "Spin the dial for coins").put("description", "Costs " + LOTTERY_COST + " coins a spin")
                .put("instruction", LOTTERY_TIMES + " spins a day").put("cost", String.valueOf(LOTTERY_COST))
                .put("start_time", String.valueOf(day * 86400000L))
                .put("end_time", String.valueOf((day + 1) * 86400000L - 1))
                .put("times", String.valueOf(LOTTERY_TIMES)).put("interval_time", "0").put("prize_info", prizes);
    }

    private static JSONObject prize(int i) throws Exception {
        int value = PRIZE_VALUES[i];
        return new JSONObject().put("prize_id", String.valueOf(i + 1))
                .put("name", value == 0 ? "Thanks" : value + " coins")
                .put("description", value == 0 ? "Try again" : "Wins " + value + " coins")
                .put("icon_url", "").put("value", String.valueOf(value)).put("is_default", value == 0 ? "1" : "0");
    }

    private JSONObject draw(Account account, String lotteryId) throws Exception {
        long day = today();
        if (!String.valueOf(day).equals(lotteryId)) {
            return new JSONObject().put("error_code", "2").put("error_msg", "no such lottery");
        }
        if (account.drawDay != day) {
            account.drawDay = day;
            account.draws = 0;
        }
        if (account.draws >= LOTTERY_TIMES) {
            return new JSONObject().put("error_code", "3").put("error_msg", "no spins left today");
        }
        account.draws++;
        int total = 0;
        for (int w : PRIZE_WEIGHTS) {
            total += w;
        }
        int r = random.nextInt(total), i = 0;
        while (r >= PRIZE_WEIGHTS[i]) {
            r -= PRIZE_WEIGHTS[i++];
        }
        account.credit += PRIZE_VALUES[i] - LOTTERY_COST;
        return ok(prize(i));
    }

    // ---------------------------------------------------------------- helpers

    static byte[] digest(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }
}
