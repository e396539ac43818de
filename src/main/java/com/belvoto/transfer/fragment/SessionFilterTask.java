package com.belvoto.transfer.fragment;

import android.os.AsyncTask;

import com.belvoto.transfer.model.TransferHistory;

import java.util.Iterator;

/**
 * Rebuilds filteredItems and displayItems, which the ListView reads, in onPostExecute on the UI
 * thread. Tasks run one at a time, so an earlier SessionLoadTask has filled allItems by then.
 */
final class SessionFilterTask extends AsyncTask {

    final HistorySessionFragment.SessionAdapter adapter;
    final boolean transfersOnly;

    SessionFilterTask(HistorySessionFragment.SessionAdapter adapter, boolean transfersOnly) {
        super();
        this.adapter = adapter;
        this.transfersOnly = transfersOnly;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return null;
    }

    @Override
    protected final void onPostExecute(Object obj) {
        adapter.filteredItems.clear();
        // In transfers-only mode only msgType 3 and 4 are kept.
        if (!transfersOnly) {
            adapter.filteredItems.addAll(adapter.allItems);
        } else {
            Iterator iterator = adapter.allItems.iterator();

            while (iterator.hasNext()) {
                TransferHistory item = (TransferHistory) iterator.next();
                if (item.msgType != 4 && item.msgType != 3) {
                    continue;
                }

                adapter.filteredItems.add(item);
            }
        }

        // Headers are recomputed because the filtered subset can have different day boundaries.
        this.adapter.insertDateHeaders();
        this.adapter.displayItems.clear();
        this.adapter.displayItems.addAll(this.adapter.filteredItems);
        this.adapter.notifyDataSetChanged();
    }
}
