package com.belvoto.transfer.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belvoto.R;

/**
 * Views of one transfer row (item_trans_send / item_trans_receive).
 */
public final class ProgressItemHolder {
    public View contentView;
    public ImageView iconView;
    public TextView nameView;
    public TextView sizeView;
    public TextView progressTextView;
    public ProgressBar progressBar;
    public ImageView avatarView;

    public ProgressItemHolder(View view) {
        contentView = view.findViewById(R.id.vItemContent);
        iconView = (ImageView) view.findViewById(R.id.ivItemIcon);
        nameView = (TextView) view.findViewById(R.id.tvItemName);
        sizeView = (TextView) view.findViewById(R.id.tvItemSize);
        progressTextView = (TextView) view.findViewById(R.id.tvItemProgress);
        progressBar = (ProgressBar) view.findViewById(R.id.pbItemProgress);
        avatarView = (ImageView) view.findViewById(R.id.ivItemAvatar);
    }
}
