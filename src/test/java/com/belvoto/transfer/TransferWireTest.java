package com.belvoto.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.belvoto.transfer.message.BusyMessage;
import com.belvoto.transfer.message.ConnectionConfirmMessage;
import com.belvoto.transfer.message.FileMessage;
import com.belvoto.transfer.message.FileTransferItem;
import com.belvoto.transfer.message.Message2;
import com.belvoto.transfer.message.TextMessage;
import com.belvoto.transfer.model.FileItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The TCP frame: "TSHA", little-endian length and type, JSON, 8-byte extra length and body.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferWireTest {

    private static Message2 readFrame(InputStream in) throws Exception {
        byte[] magic = new byte[4];
        int len = in.read(magic);
        assertTrue("frame starts with TSHA", Message2.hasMagic(magic, len));
        return Message2.read(in, null, null);
    }

    @Test
    public void emptyFrameLayoutAndTypes() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new ConnectionConfirmMessage().write(out);
        assertArrayEquals(new byte[] {'T', 'S', 'H', 'A', 12, 0, 0, 0, 110, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                out.toByteArray());

        TextMessage text = new TextMessage();
        text.content = "hello";
        text.write(out);
        new BusyMessage(1).write(out);
        InputStream in = new ByteArrayInputStream(out.toByteArray());
        assertTrue(readFrame(in) instanceof ConnectionConfirmMessage);
        assertEquals("hello", ((TextMessage) readFrame(in)).content);
        assertEquals(1, ((BusyMessage) readFrame(in)).type);
    }

    @Test
    public void emptyFileArrivesAndNextFrameStaysAligned() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(Environment.getExternalStorageDirectory(), "wire-src");
        dir.mkdirs();
        File empty = new File(dir, "empty.txt");
        new FileOutputStream(empty).close();
        File data = new File(dir, "data.bin");
        byte[] bytes = new byte[10000];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i * 7);
        }
        Files.write(data.toPath(), bytes);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ArrayList<FileTransferItem> messages = new ArrayList<FileTransferItem>();
        messages.addAll(FileMessage.createMessages(new FileItem(empty)));
        messages.addAll(FileMessage.createMessages(new FileItem(data)));
        for (FileTransferItem message : messages) {
            message.write(out);
        }

        InputStream in = new ByteArrayInputStream(out.toByteArray());
        FileMessage first = (FileMessage) readFrame(in);
        FileMessage second = (FileMessage) readFrame(in);
        assertNotNull(second);
        assertTrue(first.file.exists());
        assertEquals(0, first.file.length());
        assertTrue(first.file.getPath().contains("T Share"));
        assertArrayEquals(bytes, Files.readAllBytes(second.file.toPath()));
        assertEquals(100, second.task.progress);
    }
}
