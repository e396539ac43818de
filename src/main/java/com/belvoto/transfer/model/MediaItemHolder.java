/*
 * Caches the name, size, cover and checkbox views of one media list row.
 */
package com.belvoto.transfer.model;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvoto.R;
import com.belvoto.transfer.widget.PaddingCheckBox;

public class MediaItemHolder {
    public TextView nameView;
    public PaddingCheckBox checkBox;
    public ImageView coverView;
    public TextView sizeView;

    public MediaItemHolder(View view) {
        // The private constructor does the view lookups, and the checkbox is made clickable
        // afterwards, so a layout without itemCB throws here.
        this(view, (byte) 0);
        checkBox.setClickable(true);
    }

    private MediaItemHolder(View view, byte b) {
        nameView = (TextView) view.findViewById(R.id.itemTVName);
        checkBox = (PaddingCheckBox) view.findViewById(R.id.itemCB);
        coverView = (ImageView) view.findViewById(R.id.itemCover);
        sizeView = (TextView) view.findViewById(R.id.itemTVSize);
    }

    /**
     * Leaves every view field null.
     */
    public MediaItemHolder() {
    }
}
