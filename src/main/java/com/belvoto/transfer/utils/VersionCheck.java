/*
 * True only for codes greater than 121, so 122 passes and 121 fails.
 */
package com.belvoto.transfer.utils;

public final class VersionCheck {
	public static boolean isVersionAbove(int code) {
		return code > 121;
	}
}
