/*
 * DownloadTask calls onItemDone for each processed item, then onAllDone once.
 */
package com.belvoto.transfer.update.download;

public interface DownloadListener {
	public void onItemDone(DownloadItem item);
	public void onAllDone();
}
