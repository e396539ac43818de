package com.belvoto.transfer.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvoto.R;
import com.belvoto.transfer.widget.PaddingCheckBox;

/**
 * Child row holder of the document and archive lists (layout item_pick_doc_list), showing one
 * icon for every row.
 */
public final class DocItemHolder {
    public final PaddingCheckBox checkBox;
    private final TextView titleView;
    private final TextView subtitleView;
    private final View topSpacing;
    private final View bottomSpacing;
    private final View divider;
    private final View divider2;

    public DocItemHolder(View view, int iconRes) {
        ((ImageView) view.findViewById(R.id.ivItemIcon)).setImageResource(iconRes);
        titleView = (TextView) view.findViewById(R.id.tvItemTitle);
        subtitleView = (TextView) view.findViewById(R.id.tvItemContent);
        checkBox = (PaddingCheckBox) view.findViewById(R.id.itemCB);
        topSpacing = view.findViewById(R.id.vTopSpacing);
        bottomSpacing = view.findViewById(R.id.vBottomSpacing);
        divider = view.findViewById(R.id.vDivide);
        divider2 = view.findViewById(R.id.vDivide2);
    }

    public void bind(String title, String subtitle) {
        titleView.setText(title);
        subtitleView.setText(subtitle);
    }

    /**
     * The first child of a group gets top spacing; the last one bottom spacing and, unless its
     * group is the last, the divider between groups; the others the divider between rows.
     */
    public void updateBackground(boolean first, boolean last, boolean lastGroup) {
        topSpacing.setVisibility(first ? View.VISIBLE : View.GONE);
        if (last) {
            divider.setVisibility(View.GONE);
            bottomSpacing.setVisibility(View.VISIBLE);
            divider2.setVisibility(lastGroup ? View.GONE : View.VISIBLE);
        } else {
            divider.setVisibility(View.VISIBLE);
            bottomSpacing.setVisibility(View.GONE);
            divider2.setVisibility(View.GONE);
        }
    }
}
