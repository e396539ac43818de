package com.belvoto.transfer.holder;

import android.view.View;

import com.belvoto.transfer.widget.PickResourceItemView;

/**
 * Row holder of the pick lists whose row is a PickResourceItemView (apps, contacts, videos,
 * picture folders).
 */
public class PickResourceHolder {
    public final PickResourceItemView resourceView;

    public PickResourceHolder(View view) {
        resourceView = (PickResourceItemView) view;
    }
}
