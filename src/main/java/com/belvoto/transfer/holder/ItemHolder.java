package com.belvoto.transfer.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvoto.R;
import com.belvoto.transfer.widget.PaddingCheckBox;

/**
 * Row holder of a file or folder in a plain file list (layout item_pick_file_list).
 */
public final class ItemHolder {
    public final ImageView iconView;
    public final TextView titleView;
    public final TextView contentView;
    public final PaddingCheckBox checkBox;
    private final View topSpacing;
    private final View bottomSpacing;

    public ItemHolder(View view) {
        iconView = (ImageView) view.findViewById(R.id.ivItemIcon);
        titleView = (TextView) view.findViewById(R.id.tvItemTitle);
        contentView = (TextView) view.findViewById(R.id.tvItemContent);
        checkBox = (PaddingCheckBox) view.findViewById(R.id.itemCB);
        topSpacing = view.findViewById(R.id.vTopSpacing);
        bottomSpacing = view.findViewById(R.id.vBottomSpacing);
    }

    /**
     * Spacing above the first row and below the last one.
     */
    public void setSpacingVisibility(boolean first, boolean last) {
        topSpacing.setVisibility(first ? View.VISIBLE : View.GONE);
        bottomSpacing.setVisibility(last ? View.VISIBLE : View.GONE);
    }
}
