/*
 * Returns the MD5 digest of a string as 32 lowercase hex characters. It returns null only if the
 * MD5 algorithm is unavailable.
 */
package com.belvoto.transfer.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Md5Utils {

    public static String md5(String originalStr) {
        String resultStr = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            // Uses the platform default charset, so non-ASCII input hashes according to that
            // encoding.
            messageDigest.update(originalStr.getBytes());
            byte[] resultBytes = messageDigest.digest();
            StringBuilder hexSb = new StringBuilder("");
            if (resultBytes != null && resultBytes.length > 0) {
                for (int i = 0; i < resultBytes.length; i++) {
                    // Masking gives the unsigned value 0–255, since Java bytes are signed.
                    int b = resultBytes[i] & 0xFF;
                    String nspec = Integer.toHexString(b);
                    // Pads single-digit values. Example: byte 0x0A gives "a", which becomes "0a",
                    // keeping two characters per byte.
                    if (nspec.length() < 2) {
                        hexSb.append(0);
                    }
                    hexSb.append(nspec);
                }
                resultStr = hexSb.toString();
            }
        } catch (NoSuchAlgorithmException e) {
            //ignore
        }
        return resultStr;
    }
}
