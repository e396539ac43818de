/*
 * Loads the history of the fragment's device off the UI thread and publishes it to SessionAdapter.
 * doInBackground sets both avatar resources, queries the entries, and records the index of the
 * entry whose recordId equals the fragment's selectedIndex. onPostExecute fills allItems,
 * filteredItems with day headers and displayItems. It then converts that index to a display
 * position and posts the scroll.
 */
package com.belvoto.transfer.fragment;

import android.content.Context;
import android.os.AsyncTask;

import com.belvoto.transfer.model.TransferHistory;
import com.belvoto.transfer.utils.AvatarHelper;

import java.util.ArrayList;

final class SessionLoadTask extends AsyncTask {
    final HistorySessionFragment fragment;

    /**
     * In the background this is an index into the query result; after onPostExecute it is a
     * position in displayItems. -1 means no match.
     */
    int scrollPosition = -1;

    SessionLoadTask(HistorySessionFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        // execute passes a one-element Context array. An empty array or a null context gives a
        // null result, and onPostExecute then changes nothing.
        Context[] contexts = (Context[]) params;
        if (contexts != null && contexts.length != 0) {
            Context context = contexts[0];
            if (context != null) {
                HistorySessionFragment.SessionAdapter sessionAdapter = fragment.adapter;
                int avatar=AvatarHelper.getAvatar(context);
                int avatarRes=AvatarHelper.getAvatarRes(fragment.device.photo);
                sessionAdapter.selfBubbleRes=avatar;
                sessionAdapter.otherBubbleRes=avatarRes;
                ArrayList histories = TransferHistory.queryByDevice(context, fragment.device.rowId);
                int size = histories.size();

                // The loop has no break, so if several entries share the record id, the last one
                // wins.
                for (int i = 0; i < size; ++i) {
                    if (((TransferHistory) histories.get(i)).recordId == fragment.selectedIndex) {
                        this.scrollPosition = i;
                    }
                }

                return histories;
            }
        }

        return null;
    }

    @Override
    protected final void onPostExecute(Object obj) {
        ArrayList result = (ArrayList) obj;
        if (result != null) {
            HistorySessionFragment.SessionAdapter sessionAdapter = fragment.adapter;
            sessionAdapter.allItems.addAll(result);
            sessionAdapter.filteredItems.addAll(result);
            sessionAdapter.insertDateHeaders();
            sessionAdapter.displayItems.addAll(sessionAdapter.filteredItems);
            // Day headers shift positions, so the selected object is looked up by identity in
            // displayItems. Example: result [A, B, C] with C selected gives index 2, and the
            // display list [H1, A, B, H2, C] turns it into 4.
            if (scrollPosition >= 0) {
                Object selected = result.get(scrollPosition);
                int count = sessionAdapter.displayItems.size();
                for (int i = 0; i < count; ++i) {
                    if (sessionAdapter.displayItems.get(i) == selected) {
                        this.scrollPosition = i;
                        break;
                    }
                }
            }
            sessionAdapter.notifyDataSetChanged();
            // Position 0 is already the top, so only later rows need a scroll. Posting runs
            // setSelection in a later UI-thread message.
            if (scrollPosition > 0) {
                this.fragment.listView.post(new ScrollToPositionRunnable(this));
            }
        }
    }
}
