/*
 * Posted by SessionLoadTask after the adapter is refreshed; it selects the task's scrollPosition
 * in the fragment's internal ListView.
 */
package com.belvoto.transfer.fragment;

import android.widget.ListView;

final class ScrollToPositionRunnable implements Runnable {
    final SessionLoadTask loadTask;

    ScrollToPositionRunnable(SessionLoadTask task) {
        loadTask = task;
    }

    @Override
    public final void run() {
        final ListView listView = loadTask.fragment.listView.getInternalListView();
        listView.setSelection(loadTask.scrollPosition);
    }
}
