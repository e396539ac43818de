/*
 * Holds app-wide mutable static values: a version code, ad and trial flags, product and ad-slot
 * strings, and three key fields that start null.
 */
package com.belvoto.transfer.utils;

public final class AppConstants {

    public static short versionCode = 130;

    public static boolean isAdEnabled;
    public static boolean isTrialActive;


    public static String productId = "100310000";
    public static String adSlot = "AD";

    public static String appSecret;
    public static String appKey;
    public static String appToken;
}
