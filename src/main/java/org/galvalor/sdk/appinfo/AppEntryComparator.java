/*
 * Orders AppInfoUtils.AppEntry objects so selected entries come first: a selected entry before an
 * unselected one yields -2, and equal flags yield 0.
 */
package org.galvalor.sdk.appinfo;

import java.text.Collator;
import java.util.Comparator;

public final class AppEntryComparator implements Comparator {
    private final Collator collator = Collator.getInstance();

    @Override
    public final int compare(Object obj, Object obj2) {
        AppInfoUtils.AppEntry appEntry = (AppInfoUtils.AppEntry) obj;
        AppInfoUtils.AppEntry appEntry2 = (AppInfoUtils.AppEntry) obj2;
        return (appEntry2.selected ? 1 : -1) - (appEntry.selected ? 1 : -1);
    }
}
