package com.belvoto.filemanager.timeline.model;

import com.belvoto.transfer.model.BaseItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Timeline entry with a title, subtitle, count and its items.
 */
public final class TimelineEntry extends TimelineItem {
    /**
     * Text fields default to "" and items to an empty list, so a new entry can be shown before it
     * is filled.
     */
    public String title = "";
    public String subtitle = "";
    public int count = 0;
    public List<BaseItem> items = new ArrayList<>();

    /**
     * Public setter so labels can be assigned from outside; SponsoredItem keeps its fixed label.
     */
    public final void setLabel(String label) {
        this.label = label;
    }
}
