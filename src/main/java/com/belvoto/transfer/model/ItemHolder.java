/*
 * Caches the title, checkbox and shadow views of one list row so each is looked up only once; a
 * missing id leaves its field null.
 */
package com.belvoto.transfer.model;

import android.view.View;
import android.widget.TextView;

import com.belvoto.R;
import com.belvoto.transfer.widget.PaddingCheckBox;

public final class ItemHolder {
	public PaddingCheckBox checkBox;
	public TextView titleView;
	public View itemView;
	public View shadowView;

	public ItemHolder(View view) {
		itemView=view;
		shadowView= view.findViewById(R.id.vShadow);
		titleView = (TextView) view.findViewById(R.id.tvItemTitle);
		checkBox = (PaddingCheckBox) view.findViewById(R.id.cbItem);
	}
}
