package com.belvoto.transfer.update.download;

import android.content.Context;

import java.util.LinkedList;
import java.util.Set;

public final class SingleDownloadTask extends DownloadTask {
	private final DownloadItem item;
	private final Set<DownloadItem> activeItems;
	
	@Override
	public final Integer call() {
		if (DownloadItem.isNetworkAllowed(context, item.type)) {
			final LinkedList<DownloadItem> pendingItems = new LinkedList<DownloadItem>();
			pendingItems.add(item);
			downloadAll(pendingItems);
		}
		// Removed also when the network does not allow it yet, so a later enqueue tries again.
		activeItems.remove(item);
		return 0;
	}
	
	public SingleDownloadTask(Context context, DownloadItem mItem, Set<DownloadItem> mActiveItems) {
		super(context);
		
		listener = null;
		
		item = mItem;
		activeItems = mActiveItems;
	}
}
