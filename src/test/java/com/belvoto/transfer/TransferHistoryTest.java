package com.belvoto.transfer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListView;

import com.belvoto.R;
import com.belvoto.transfer.db.TransferHistoryContentProvider;
import com.belvoto.transfer.db.TransferHistoryManager;
import com.belvoto.transfer.message.Device;
import com.belvoto.transfer.model.TransProgressItem;
import com.belvoto.transfer.widget.EmptyListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A recorded transfer (here a received text) gives a history row and lists its device in
 * HistoryActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferHistoryTest {

    @Test
    public void recordedTransferIsListedByDevice() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Device peer = new Device("Peer", 2);
        peer.uuid = "history-peer";
        TransProgressItem text = new TransProgressItem("hello", 2);
        text.title = "hello";
        TransferHistoryManager.recordTransfer(app, text, peer);
        assertEquals(1, recordedRows(app, "Peer"));

        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        ListView list = null;
        for (int i = 0; i < 100 && (list == null || list.getAdapter().getCount() == 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            list = ((EmptyListView) history.findViewById(R.id.lv)).getInternalListView();
        }
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(peer.uuid, ((Device) list.getAdapter().getItem(0)).uuid);
    }

    /** The same finished item recorded twice (its finish and the send path) gives one row. */
    @Test
    public void itemRecordedTwiceGivesOneRow() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Device peer = new Device("Twice", 2);
        peer.uuid = "twice-peer";
        TransProgressItem text = new TransProgressItem("once", 2);
        text.title = "once";
        TransferHistoryManager.recordTransfer(app, text, peer);
        TransferHistoryManager.recordTransfer(app, text, peer);
        assertEquals(1, recordedRows(app, "Twice"));
    }

    /** History rows with that other side, read once the worker has written one and a little after. */
    private static int recordedRows(Context app, String otherName) throws Exception {
        int rows = 0;
        for (int i = 0, settled = 0; i < 110 && settled < 10; i++) {
            Thread.sleep(20);
            Cursor cursor = app.getContentResolver().query(TransferHistoryContentProvider.CONTENT_URI,
                    new String[] {"_id"}, "other_name=?", new String[] {otherName}, null);
            rows = cursor.getCount();
            cursor.close();
            settled += rows > 0 ? 1 : 0;
        }
        return rows;
    }
}
