// Stands in for a_vcard.android.syncml.pim.vcard.VCardComposer of the a_vcard library (a hand-copied
// jar served by no registry): writes a ContactStruct as vCard 2.1 text (version 1), non-ASCII values
// as UTF-8 quoted-printable.
package a_vcard.android.syncml.pim.vcard;

import java.io.UnsupportedEncodingException;

public class VCardComposer {

    public static final int VERSION_VCARD21_INT = 1;

    private static final String CRLF = "\r\n";

    public String createVCard(ContactStruct struct, int vcardversion) {
        if (vcardversion != VERSION_VCARD21_INT) {
            throw new IllegalArgumentException("only vCard 2.1 (1) is written");
        }
        StringBuilder sb = new StringBuilder();
        sb.append("BEGIN:VCARD").append(CRLF);
        sb.append("VERSION:2.1").append(CRLF);
        String name = struct.name == null ? "" : struct.name;
        appendProperty(sb, "N", name.replace(";", "\\;") + ";;;;");
        appendProperty(sb, "FN", name);
        if (struct.phoneList != null) {
            for (ContactStruct.PhoneData phone : struct.phoneList) {
                appendProperty(sb, "TEL" + phoneParams(phone.type, phone.label) + (phone.isPrimary ? ";PREF" : ""),
                        phone.data);
            }
        }
        if (struct.contactmethodList != null) {
            for (ContactStruct.ContactMethod method : struct.contactmethodList) {
                if (method.kind == ContactStruct.KIND_EMAIL) {
                    appendProperty(sb, "EMAIL;INTERNET" + emailParams(method.type, method.label)
                            + (method.isPrimary ? ";PREF" : ""), method.data);
                }
            }
        }
        sb.append("END:VCARD").append(CRLF);
        return sb.toString();
    }

    private static String phoneParams(int type, String label) {
        switch (type) {
            case 1:
                return ";HOME;VOICE";
            case 2:
                return ";CELL";
            case 3:
                return ";WORK;VOICE";
            case 4:
                return ";WORK;FAX";
            case 5:
                return ";HOME;FAX";
            case 6:
                return ";PAGER";
            case 0:
                return customLabel(label, ";VOICE");
            default:
                return ";VOICE";
        }
    }

    private static String emailParams(int type, String label) {
        switch (type) {
            case 1:
                return ";HOME";
            case 2:
                return ";WORK";
            case 4:
                return ";CELL";
            case 0:
                return customLabel(label, "");
            default:
                return "";
        }
    }

    /** A custom label as an X- parameter when it is a plain token, else the fallback. */
    private static String customLabel(String label, String fallback) {
        if (label != null && label.matches("[A-Za-z0-9-]+")) {
            return ";X-" + label;
        }
        return fallback;
    }

    private static void appendProperty(StringBuilder sb, String head, String value) {
        if (value == null) {
            value = "";
        }
        boolean ascii = true;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c > 0x7e || c < 0x20) {
                ascii = false;
                break;
            }
        }
        if (ascii) {
            sb.append(head).append(':').append(value).append(CRLF);
            return;
        }
        sb.append(head).append(";CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:");
        byte[] bytes;
        try {
            bytes = value.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            bytes = value.getBytes();
        }
        int lineLength = head.length() + 40;
        for (byte b : bytes) {
            int v = b & 0xff;
            String piece = (v >= 0x21 && v <= 0x7e && v != '=') ? String.valueOf((char) v)
                    : String.format("=%02X", v);
            if (lineLength + piece.length() > 74) {
                sb.append('=').append(CRLF);
                lineLength = 0;
            }
            sb.append(piece);
            lineLength += piece.length();
        }
        sb.append(CRLF);
    }
}
