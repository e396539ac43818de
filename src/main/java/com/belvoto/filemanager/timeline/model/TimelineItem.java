package com.belvoto.filemanager.timeline.model;

/**
 * Data model for items in Timeline.
 */
public abstract class TimelineItem {
    /**
     * Starts as an empty string, so getLabel returns "" rather than null unless a subclass assigns
     * null.
     */
    protected String label = "";

    /**
     * Final, so subclasses can change the label only through the field, not by overriding.
     */
    public final String getLabel() {
        return label;
    }
}
