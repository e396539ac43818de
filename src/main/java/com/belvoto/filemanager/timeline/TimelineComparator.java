/*
 * Orders TimelineEntry objects by their first item's fileSize, largest first; any pair involving a
 * non-entry compares equal.
 */
package com.belvoto.filemanager.timeline;

import com.belvoto.filemanager.timeline.model.TimelineEntry;
import com.belvoto.filemanager.timeline.model.TimelineItem;

import java.util.Comparator;

public class TimelineComparator implements Comparator<TimelineItem> {

	@Override
	public int compare(TimelineItem lhs, TimelineItem rhs) {
		if (lhs instanceof TimelineEntry && rhs instanceof TimelineEntry){
			// Assumes both entries have non-empty items, since get(0) on an empty list throws.
			if (((TimelineEntry)lhs).items.get(0).fileSize > ((TimelineEntry)rhs).items.get(0).fileSize){
				return -1;
			} else if (((TimelineEntry)lhs).items.get(0).fileSize < ((TimelineEntry)rhs).items.get(0).fileSize){
				return 1;
			} else {
				return 0;
			}
		} 
		return 0;
	}

}
