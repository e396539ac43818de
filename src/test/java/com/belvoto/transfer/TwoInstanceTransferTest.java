package com.belvoto.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belvoto.R;
import com.belvoto.transfer.db.TransferHistoryContentProvider;
import com.belvoto.transfer.db.TranslateDeviceContentProvider;
import com.belvoto.transfer.message.Device;
import com.belvoto.transfer.model.FileItem;
import com.belvoto.transfer.model.Picture;
import com.belvoto.transfer.model.Song;
import com.belvoto.transfer.model.TransProgressItem;
import com.belvoto.transfer.utils.AppCache;
import com.belvoto.transfer.utils.PreferenceHelper;
import com.belvoto.transfer.widget.RadarView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * Two instances of the app, each a Robolectric JVM in its own network namespace whose veth end is
 * named wlan0 (the two joined by one veth pair on a link subnet made here), so the room's own
 * address lookup, broadcasts and fixed ports run unchanged. B (Bob) picks a photo, a song, a
 * folder and an empty file and sends; A (Alice) receives: her radar finds Bob on the LAN and she
 * taps him. The files must arrive byte-identical under A's T Share/&lt;Category&gt;; both show the
 * other, both record it, chat goes both ways, and when Alice leaves Bob is told. A JVM cannot
 * enter a namespace, so this test JVM only makes the link, starts both instances (JUnitCore on
 * Instance under ip netns exec) and compares the bytes. Needs root and iproute2 (ip netns).
 */
public class TwoInstanceTransferTest {
    static final String[] RECEIVED = {"Photo/photo.jpg", "Music/song.mp3", "File/empty.txt",
            "File/album/notes.txt", "File/album/sub/deep.bin"};
    static final int PICKED = 4;

    private static void ip(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = "ip";
        System.arraycopy(args, 0, cmd, 1, args.length);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals("ip " + String.join(" ", args) + ": " + out, 0, p.waitFor());
    }

    private static Process launch(String ns, String role, File dir) throws Exception {
        ProcessBuilder pb = new ProcessBuilder("ip", "netns", "exec", ns,
                System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "-Drobolectric.usePreinstrumentedJars=false", "-Dtwo.role=" + role, "-Dtwo.dir=" + dir,
                "org.junit.runner.JUnitCore", Instance.class.getName());
        pb.redirectErrorStream(true).redirectOutput(new File(dir, role + ".log"));
        return pb.start();
    }

    private static String tail(File log) throws Exception {
        String text = new String(Files.readAllBytes(log.toPath())).replace("Invalid ID 0x00000000.\n", "");
        return text.substring(Math.max(0, text.length() - 6000));
    }

    @Test
    public void bobSendsAndAliceReceivesBetweenTwoInstances() throws Exception {
        File dir = new File("target/two-instance").getAbsoluteFile();
        if (dir.exists()) {
            new ProcessBuilder("rm", "-rf", dir.getPath()).start().waitFor();
        }
        File picked = new File(dir, "B/storage/pick");
        new File(picked, "album/sub").mkdirs();
        Random random = new Random(7);
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            image.setRGB(x, x % 48, 0xff8800);
        }
        ImageIO.write(image, "jpg", new File(picked, "photo.jpg"));
        byte[] song = new byte[300000];
        random.nextBytes(song);
        Files.write(new File(picked, "song.mp3").toPath(), song);
        Files.write(new File(picked, "album/notes.txt").toPath(), "notes of the album\n".getBytes("UTF-8"));
        byte[] deep = new byte[5000];
        random.nextBytes(deep);
        Files.write(new File(picked, "album/sub/deep.bin").toPath(), deep);
        Files.write(new File(picked, "empty.txt").toPath(), new byte[0]);

        String suffix = Long.toString(ProcessHandle.current().pid());
        String nsA = "tshareA" + suffix;
        String nsB = "tshareB" + suffix;
        Process a = null;
        Process b = null;
        try {
            ip("netns", "add", nsA);
            ip("netns", "add", nsB);
            ip("link", "add", "wlan0", "netns", nsA, "type", "veth", "peer", "name", "wlan0", "netns", nsB);
            String[][] hosts = {{nsA, "10.77.0.1/24"}, {nsB, "10.77.0.2/24"}};
            for (String[] host : hosts) {
                ip("-n", host[0], "addr", "add", host[1], "broadcast", "10.77.0.255", "dev", "wlan0");
                ip("-n", host[0], "link", "set", "lo", "up");
                ip("-n", host[0], "link", "set", "wlan0", "up");
                // As on a Wi-Fi LAN: the limited broadcast 255.255.255.255 leaves through wlan0.
                ip("-n", host[0], "route", "add", "default", "dev", "wlan0");
            }
            b = launch(nsB, "B", dir);
            a = launch(nsA, "A", dir);
            boolean aDone = a.waitFor(240, TimeUnit.SECONDS);
            boolean bDone = b.waitFor(aDone ? 60 : 1, TimeUnit.SECONDS);
            assertTrue("A failed:\n" + tail(new File(dir, "A.log")), aDone && a.exitValue() == 0);
            assertTrue("B failed:\n" + tail(new File(dir, "B.log")), bDone && b.exitValue() == 0);
        } finally {
            if (a != null) {
                a.destroyForcibly();
            }
            if (b != null) {
                b.destroyForcibly();
            }
            new ProcessBuilder("ip", "netns", "del", nsA).start().waitFor();
            new ProcessBuilder("ip", "netns", "del", nsB).start().waitFor();
        }

        File share = new File(dir, "A/storage/T Share");
        File[] sources = {new File(picked, "photo.jpg"), new File(picked, "song.mp3"), new File(picked, "empty.txt"),
                new File(picked, "album/notes.txt"), new File(picked, "album/sub/deep.bin")};
        for (int i = 0; i < RECEIVED.length; i++) {
            File got = new File(share, RECEIVED[i]);
            assertTrue(got + " missing", got.isFile());
            assertArrayEquals(RECEIVED[i], Files.readAllBytes(sources[i].toPath()), Files.readAllBytes(got.toPath()));
        }
    }

    /** The device id each instance's TelephonyManager reports: its role. */
    @Implements(TelephonyManager.class)
    public static class RoleTelephony extends ShadowTelephonyManager {
        @Implementation
        protected String getDeviceId() {
            return "instance-" + System.getProperty("two.role");
        }

        @Implementation
        protected String getSubscriberId() {
            return null;
        }
    }

    /** One instance, started by the test above in its own JVM with -Dtwo.role=A|B. */
    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = {TransferRealSleepClock.class, RoleTelephony.class})
    public static class Instance {
        private final String role = System.getProperty("two.role");
        private final File dir = new File(System.getProperty("two.dir"));
        private MainActivity room;

        private void waitFor(String what, Callable<Boolean> done) throws Exception {
            for (int i = 0; i < 1200; i++) {
                if (done.call()) {
                    return;
                }
                shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
                Thread.sleep(50);
            }
            fail(role + " waited in vain: " + what + "; " + state());
        }

        private String state() {
            StringBuilder out = new StringBuilder("connected " + room.transferManager.connectedDevices + ", title "
                    + ((TextView) room.findViewById(R.id.tvRoomTitle)).getText() + ", rows:");
            ListAdapter adapter = ((ListView) room.findViewById(R.id.lvTransfer)).getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                Object row = adapter.getItem(i);
                out.append(" | ").append(row instanceof TransProgressItem ? ((TransProgressItem) row).title + " "
                        + ((TransProgressItem) row).progress + "%" : row instanceof MainActivity.TextRow
                        ? ((MainActivity.TextRow) row).text : String.valueOf(row));
            }
            return out.toString();
        }

        private boolean listShows(final String text) {
            ListView list = (ListView) room.findViewById(R.id.lvTransfer);
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                TextView content = (TextView) row.findViewById(R.id.tvItemContent);
                if (content != null && content.getText().toString().contains(text)) {
                    return true;
                }
            }
            return false;
        }

        private boolean showsPeer(String name) {
            for (Device d : room.transferManager.connectedDevices) {
                if (name.equals(d.name)) {
                    return ((TextView) room.findViewById(R.id.tvRoomTitle)).getText().toString()
                            .equals(room.getString(R.string.transfer_room_connected_x, 1));
                }
            }
            return false;
        }

        private int historyRows(String where) {
            Cursor rows = room.getContentResolver().query(TransferHistoryContentProvider.CONTENT_URI,
                    new String[] {"title"}, where, null, null);
            int count = rows.getCount();
            rows.close();
            return count;
        }

        private void chat(String text) {
            ((EditText) room.findViewById(R.id.etChat)).setText(text);
            room.findViewById(R.id.tvChatSend).performClick();
        }

        @Before
        public void setUp() {
            ShadowChoreographer.setPaused(true);
            ShadowEnvironment.setExternalStorageDirectory(new File(dir, role + "/storage").toPath());
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            PreferenceHelper.putString2(RuntimeEnvironment.getApplication(), PreferenceHelper.ACCOUNT_NAME,
                    "A".equals(role) ? "Alice" : "Bob");
        }

        @Test
        public void run() throws Exception {
            if ("B".equals(role)) {
                // Bob's picks as the picker's pages make them (picture and song from the media
                // store, a folder and an empty file from the file page), then its Send.
                File pick = new File(Environment.getExternalStorageDirectory(), "pick");
                Picture photo = new Picture();
                photo.path = new File(pick, "photo.jpg").getPath();
                photo.title = "photo";
                photo.size = new File(photo.path).length();
                Song song = new Song();
                song.path = new File(pick, "song.mp3").getPath();
                song.title = "song";
                song.size = new File(song.path).length();
                PickTestProvider.install();
                PickTransferFileActivity picker = Robolectric.buildActivity(PickTransferFileActivity.class,
                        new Intent().putExtra("from", 2)).setup().get();
                AppCache.getTransferList().addAll(Arrays.asList(photo, song,
                        new FileItem(new File(pick, "album")), new FileItem(new File(pick, "empty.txt"))));
                Thread.sleep(550); // clicks are throttled
                picker.findViewById(R.id.btnSend).performClick();
                ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                        shadowOf(picker).getNextStartedActivity()).setup();
                room = controller.get();
                waitFor("Alice joins and the batch goes out", () -> showsPeer("Alice")
                        && listShows(room.getString(R.string.transfer_room_sent_summary, "").trim()));
                waitFor("sent history", () -> historyRows("send=1 AND msg_type=3") == PICKED);
                waitFor("Alice's text", () -> listShows("hello Bob"));
                chat("hello Alice");
                waitFor("Alice leaves", () -> listShows(room.getString(R.string.transfer_room_device_left, "Alice"))
                        && room.transferManager.connectedDevices.isEmpty());
                controller.pause().stop().destroy();
            } else {
                ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                        new Intent().putExtra("action", "receive")).setup();
                room = controller.get();
                final View[] bob = new View[1];
                waitFor("the radar finds Bob", () -> {
                    RadarView radar = (RadarView) room.findViewById(R.id.radarView);
                    for (Map.Entry<Device, View> e : radar.deviceViews.entrySet()) {
                        if ("Bob".equals(e.getKey().name)) {
                            bob[0] = e.getValue();
                        }
                    }
                    return bob[0] != null;
                });
                bob[0].performClick();
                final File share = new File(Environment.getExternalStorageDirectory(), "T Share");
                waitFor("Bob's files", () -> {
                    for (String name : RECEIVED) {
                        if (!new File(share, name).isFile()) {
                            return false;
                        }
                    }
                    return showsPeer("Bob") && listShows(room.getString(R.string.transfer_room_received_summary, "").trim());
                });
                waitFor("received history", () -> historyRows("send=0 AND msg_type=4") == PICKED);
                Cursor devices = room.getContentResolver().query(TranslateDeviceContentProvider.CONTENT_URI,
                        new String[] {"name"}, "uuid=?", new String[] {room.transferManager.connectedDevices.get(0).uuid}, null);
                assertTrue(devices.moveToFirst());
                assertEquals("Bob", devices.getString(0));
                devices.close();
                chat("hello Bob");
                waitFor("Bob's answer", () -> listShows("hello Alice"));
                assertEquals(PICKED, historyRows("send=0 AND msg_type=4"));
                // Back, then Exit in the confirmation: Alice leaves the room.
                room.findViewById(R.id.ivBack).performClick();
                ShadowDialog.getLatestDialog().findViewById(R.id.tvDialogRightTV).performClick();
                assertTrue(room.isFinishing());
                controller.pause().stop().destroy();
            }
        }
    }
}
