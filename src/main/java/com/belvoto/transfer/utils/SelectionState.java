/*
 * Shared static selection state: a selected position, with -1 meaning none, and two id sets for
 * string and numeric keys.
 */
package com.belvoto.transfer.utils;

import java.util.HashSet;

public final class SelectionState {
    public static int selectedPosition = -1;
    public static HashSet<String> stringIds;
    public static HashSet<Long> longIds;
}
