package common.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.belvoto.transfer.model.FileItem;
import com.belvoto.transfer.utils.DeviceRoomManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

/**
 * The web share server answers a browser on 127.0.0.1: the get-the-app page (mode 0) and the
 * shared-files page with downloads and thumbnails (mode 1).
 */
@RunWith(RobolectricTestRunner.class)
public class WebShareServerTest {
    private ServerSocket blocker;

    @After
    public void tearDown() throws Exception {
        ShareServer.getInstance().stop();
        DeviceRoomManager.getInstance().peers.clear();
        if (blocker != null) {
            blocker.close();
        }
    }

    /** One GET on a fresh connection (the server closes after each reply); returns the body. */
    static byte[] get(int port, String path) throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(5000);
            OutputStream out = s.getOutputStream();
            out.write(("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            InputStream in = s.getInputStream();
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                all.write(buf, 0, n);
            }
            byte[] b = all.toByteArray();
            String head = new String(b, StandardCharsets.ISO_8859_1);
            assertTrue(head, head.startsWith("HTTP/1.1 200"));
            int end = head.indexOf("\r\n\r\n") + 4;
            byte[] body = new byte[b.length - end];
            System.arraycopy(b, end, body, 0, body.length);
            return body;
        }
    }

    @Test
    public void servesTheAppPageOnTheBoundPort() throws Exception {
        try {
            blocker = new ServerSocket(1234);
        } catch (Exception busyAlready) {
        }
        int port = ShareServer.getInstance().start();
        // 1234 is taken, so the server falls back to a free port and reports that one
        assertNotEquals(0, port);
        assertNotEquals(1234, port);
        String page = new String(get(port, "/index.html"), StandardCharsets.UTF_8);
        assertTrue(page.contains("href=\"T%20Share.apk\""));
        byte[] png = get(port, "/image/icon_space.png");
        assertEquals((byte) 0x89, png[0]);
        assertEquals('P', png[1]);
    }

    @Test
    public void sharedFilesAreListedAndDownloadIntact() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getCacheDir(), "holiday notes.bin");
        byte[] data = new byte[70000];
        new Random(7).nextBytes(data);
        Files.write(file.toPath(), data);
        DeviceRoomManager.getInstance().peers.add(new FileItem(file));

        int port = ShareServer.getInstance().start();
        ShareServer.getInstance().setMode(1);
        String page = "";
        for (int i = 0; i < 50 && !page.contains("holiday notes.bin"); i++) {
            Thread.sleep(100);
            page = new String(get(port, "/"), StandardCharsets.UTF_8);
        }
        assertTrue(page, page.contains("<span class=\"file-name\">holiday notes.bin</span>"));
        assertTrue(page.contains("(1)"));
        int at = page.indexOf("href=\"file/") + "href=\"".length();
        String link = page.substring(at, page.indexOf('"', at));
        assertArrayEquals(data, get(port, "/" + link.replace(" ", "%20")));
        String thumb = link.replaceFirst("^file/([^/]+)/.*$", "thumb/$1");
        byte[] icon = get(port, "/" + thumb);
        assertEquals((byte) 0x89, icon[0]);
    }

    /** A '%' in a shared name reaches the server as it is in the link; the download still answers. */
    @Test
    public void fileWithAPercentInItsNameDownloads() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "50%off.bin");
        byte[] data = {1, 2, 3};
        Files.write(file.toPath(), data);
        DeviceRoomManager.getInstance().peers.add(new FileItem(file));
        int port = ShareServer.getInstance().start();
        ShareServer.getInstance().setMode(1);
        String page = "";
        for (int i = 0; i < 50 && !page.contains("50%off.bin"); i++) {
            Thread.sleep(100);
            page = new String(get(port, "/"), StandardCharsets.UTF_8);
        }
        int at = page.indexOf("href=\"file/") + "href=\"".length();
        assertArrayEquals(data, get(port, "/" + page.substring(at, page.indexOf('"', at))));
    }
}
