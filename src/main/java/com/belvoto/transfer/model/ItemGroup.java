/*
 * Named container of items; getSize defers to BaseItem and so returns 0 whatever the items list
 * holds.
 */
package com.belvoto.transfer.model;

import java.util.ArrayList;

public final class ItemGroup extends BaseItem {
    public String name;
    public ArrayList<? extends BaseItem> items;

    @Override
    public final long getSize() {
        return super.getSize();
    }

    public ItemGroup(String name) {
        this.name = name;
    }

    @Override
    public final String getName() {
        return name;
    }

}
