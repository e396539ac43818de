package com.belvoto.transfer.utils;

/**
 * Has no members; the notification task is MediaChangeNotifier$1.
 */
public final class MediaChangeNotifier {
}
