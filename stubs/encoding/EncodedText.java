// Stand-in for the maker's encoding.EncodedText: a stable hash of the client id (hex MD5).
package encoding;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public final class EncodedText {
    private final String text;

    private EncodedText(String text) {
        this.text = text;
    }

    public static EncodedText fromString(String s) {
        return new EncodedText(s);
    }

    public String toHash() {
        try {
            final byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            final StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return text;
        }
    }
}
