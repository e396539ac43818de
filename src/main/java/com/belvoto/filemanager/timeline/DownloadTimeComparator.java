/*
 * Orders items by fileSize, largest first, with ties equal; where fileSize holds modification
 * seconds, as in TimelineLoader, newest comes first.
 */
package com.belvoto.filemanager.timeline;

import com.belvoto.transfer.model.BaseItem;

import java.util.Comparator;

public class DownloadTimeComparator implements Comparator<BaseItem> {

	@Override
	public int compare(BaseItem lhs, BaseItem rhs) {
		if (lhs.fileSize > rhs.fileSize){
			return -1;
		} else if (lhs.fileSize < rhs.fileSize){
			return 1;
		} else {
			return 0;
		}
	}
}
