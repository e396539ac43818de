/*
 * Holds the child views of one file list row, each found once by id in the row view passed to the
 * constructor, so code that fills the row can reach its widgets through plain fields.
 */
package com.belvoto.transfer.adapter2;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvoto.R;
import com.belvoto.transfer.widget.PaddingCheckBox;

public final class FileItemHolder {
	public View topSpacing, bottomSpacing;
	public View content;
	public ImageView icon;
	public TextView title;
	public TextView artist;
	public TextView duration;
	public TextView size;
	public PaddingCheckBox checkBox;
	public View divider, divider2;
	
	/**
	 * findViewById returns null when the row layout has no view with that id, so any field may be
	 * null. A view that has the id but is of another widget class throws ClassCastException at its
	 * cast.
	 */
	public FileItemHolder(View convertView) {
		topSpacing = convertView.findViewById(R.id.vTopSpacing);
		bottomSpacing = convertView.findViewById(R.id.vBottomSpacing);
		content = convertView.findViewById(R.id.vItemContent);
		icon = (ImageView) convertView.findViewById(R.id.ivItemIcon);
		title = (TextView) convertView.findViewById(R.id.tvItemTitle);
		artist = (TextView) convertView.findViewById(R.id.tvItemArtist);
		duration = (TextView) convertView.findViewById(R.id.tvItemDuration);
		size = (TextView) convertView.findViewById(R.id.tvItemSize);
		checkBox = (PaddingCheckBox) convertView.findViewById(R.id.itemCB);
		divider = convertView.findViewById(R.id.vDivide);
		divider2 = convertView.findViewById(R.id.vDivide2);
	}
}
