package com.belvoto.transfer.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvoto.R;

/**
 * Views of one text-message row (item_msg_send / item_msg_receive).
 */
public final class DeviceItemHolder {
    public TextView contentView;
    public ImageView avatarView;

    public DeviceItemHolder(View view) {
        contentView = (TextView) view.findViewById(R.id.tvItemContent);
        avatarView = (ImageView) view.findViewById(R.id.ivItemAvatar);
    }
}
