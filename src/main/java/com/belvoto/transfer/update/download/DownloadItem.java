/*
 * Describes one download: its address, local path, allowed-network mask and payload, plus progress
 * fields that the downloader writes. isNetworkAllowed maps the current network type onto the mask
 * bits. equals and compareTo let a sorted set detect an item that is already queued.
 */
package com.belvoto.transfer.update.download;

import android.content.Context;

public final class DownloadItem implements Comparable {
	/**
	 * 下载地址.
	 */
	public final String url;
	/**
	 * 存储路径.
	 */
	public final String localPath;
	/**
	 * 允许下载的网络类型标志, 7为不限制.
	 */
	public final int type;
	/**
	 * 附加数据.
	 */
	public final Object payload;
	
	/**
	 * 当前完成了多少字节的数据.
	 */
	public long bytesDone = 0;
	/**
	 * 各种标志状态.
	 */
	public int statusFlags = 0;
	
	public DownloadItem(String mUrl, String mLocalPath, Object mPayload, int mType) {
		url = mUrl;
		localPath = mLocalPath;
		payload = mPayload;
		type = mType;
	}
	
	/**
	 * Bit 1 allows network type 9, bit 2 allows type 1, and bit 4 allows types 2 and 3. Any other
	 * network type is refused unless the mask is 7. For example, mask 6 allows types 1, 2 and 3
	 * but not 9.
	 */
	public static boolean isNetworkAllowed(Context context, int type) {
		boolean allowed = false;
		if (type == 7) {
			allowed = true;
		} else {
			switch (org.common.core.net.NetworkState.getType(context)) {
			case 1:
				allowed = ((type & 2) == 2);
				break;
			case 2:
			case 3:
				allowed = ((type & 4) == 4);
				break;
			case 9:
				allowed = ((type & 1) == 1);
				break;
			default:
				allowed = false;
			}
		}
		return allowed;
	}
	
	@Override
	public final int compareTo(Object obj) {
		if (equals((DownloadItem) obj)) {
			return 0;
		}
		// A consistent order, so the pending set finds an item again after others were added.
		final DownloadItem that = (DownloadItem) obj;
		// String.valueOf makes a null field compare as the text "null". Items are ordered by url
		// and then by localPath; payload is not compared.
		final int byUrl = String.valueOf(url).compareTo(String.valueOf(that.url));
		return byUrl != 0 ? byUrl : String.valueOf(localPath).compareTo(String.valueOf(that.localPath));
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		
		final DownloadItem that = (DownloadItem) o;
		
		// Each field must be null on both sides or non-null on both sides; the checks below then
		// compare the non-null values with equals.
		if ((url != null && that.url != null || url == that.url)
				&& (localPath != null && that.localPath != null || localPath == that.localPath)
				&& (payload != null && that.payload != null || payload == that.payload)
				) {
			if (url != null && that.url != null && !url.equals(that.url)) {
				return false;
			}
			if (localPath != null && that.localPath != null && !localPath.equals(that.localPath)) {
				return false;
			}
			if (payload != null && that.payload != null && !payload.equals(that.payload)) {
				return false;
			}
			return true;
		}
		
		return false;
	}
	
	@Override
	public String toString() {
		return super.toString();
	}
}
