// Stands in for a_vcard.android.syncml.pim.vcard.VCardParser of the a_vcard library (a hand-copied
// jar served by no registry): reads vCard 2.1 and 3.0 text (folded lines, groups, TYPE= and bare
// parameters, quoted-printable with soft line breaks, CHARSET, 3.0 escapes) into VNodes.
package a_vcard.android.syncml.pim.vcard;

import a_vcard.android.syncml.pim.PropertyNode;
import a_vcard.android.syncml.pim.VDataBuilder;
import a_vcard.android.syncml.pim.VNode;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VCardParser {

    /**
     * Adds each BEGIN:VCARD..END:VCARD block of source to builder.vNodeList; charset decodes
     * quoted-printable values that name none. True when at least one vCard was read.
     */
    public boolean parse(String source, String charset, VDataBuilder builder) {
        List<String> lines = unfold(source);
        VNode current = null;
        boolean found = false;
        for (String line : lines) {
            int colon = valueColon(line);
            if (colon < 0) {
                continue;
            }
            String head = line.substring(0, colon);
            String value = line.substring(colon + 1);
            String[] parts = head.split(";");
            String name = parts[0];
            int dot = name.lastIndexOf('.');
            if (dot >= 0) {
                name = name.substring(dot + 1);
            }
            name = name.trim().toUpperCase(Locale.US);
            if (name.equals("BEGIN") && value.trim().equalsIgnoreCase("VCARD")) {
                current = new VNode();
                current.VName = "VCARD";
                continue;
            }
            if (current == null) {
                continue;
            }
            if (name.equals("END") && value.trim().equalsIgnoreCase("VCARD")) {
                builder.vNodeList.add(current);
                found = true;
                current = null;
                continue;
            }
            PropertyNode node = new PropertyNode();
            node.propName = name;
            String encoding = null;
            String valueCharset = charset;
            boolean version3 = false;
            for (int i = 1; i < parts.length; i++) {
                String param = parts[i].trim();
                int eq = param.indexOf('=');
                String key = eq < 0 ? "TYPE" : param.substring(0, eq).trim().toUpperCase(Locale.US);
                String val = eq < 0 ? param : param.substring(eq + 1).trim();
                if (key.equals("ENCODING")) {
                    encoding = val.toUpperCase(Locale.US);
                } else if (key.equals("CHARSET")) {
                    valueCharset = val;
                } else if (key.equals("TYPE")) {
                    version3 |= eq >= 0;
                    for (String type : val.split(",")) {
                        type = type.trim();
                        if (type.regionMatches(true, 0, "X-", 0, 2)) {
                            node.xLabel = type.substring(2);
                        } else if (type.length() > 0) {
                            node.paramTypes.add(type.toUpperCase(Locale.US));
                        }
                    }
                } else if (key.equals("PREF")) {
                    node.paramTypes.add("PREF");
                }
            }
            if ("QUOTED-PRINTABLE".equals(encoding) || "QP".equals(encoding)) {
                value = decodeQuotedPrintable(value, valueCharset);
            } else if ("B".equals(encoding) || "BASE64".equals(encoding)) {
                continue; // binary values (photos) are not kept
            } else if (version3 || value.indexOf('\\') >= 0) {
                value = unescape(value, name.equals("N") || name.equals("ADR") || name.equals("ORG"));
            }
            node.propValue = value;
            current.propList.add(node);
        }
        return found;
    }

    /** Joins folded lines: a line starting with space/tab continues the previous one, and a
     * quoted-printable line ending in '=' continues on the next. */
    private static List<String> unfold(String source) {
        String[] raw = source.replace("\r\n", "\n").replace('\r', '\n').split("\n");
        List<String> lines = new ArrayList<String>();
        StringBuilder pending = null;
        for (String line : raw) {
            if (pending != null) {
                String text = line;
                if (pending.charAt(pending.length() - 1) == '=' && isQuotedPrintable(pending)) {
                    pending.setLength(pending.length() - 1);
                    pending.append(text.trim());
                    continue;
                }
                if (text.length() > 0 && (text.charAt(0) == ' ' || text.charAt(0) == '\t')) {
                    pending.append(text.substring(1));
                    continue;
                }
                lines.add(pending.toString());
            }
            pending = line.length() > 0 ? new StringBuilder(line) : null;
        }
        if (pending != null) {
            lines.add(pending.toString());
        }
        return lines;
    }

    private static boolean isQuotedPrintable(CharSequence line) {
        String text = line.toString();
        int colon = valueColon(text);
        return colon > 0 && text.substring(0, colon).toUpperCase(Locale.US).contains("QUOTED-PRINTABLE");
    }

    /** The ':' between head and value (a quoted parameter value may hold one). */
    private static int valueColon(String line) {
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (c == ':' && !quoted) {
                return i;
            }
        }
        return -1;
    }

    private static String decodeQuotedPrintable(String value, String charset) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '=' && i + 2 < value.length() && isHex(value.charAt(i + 1)) && isHex(value.charAt(i + 2))) {
                out.write(Integer.parseInt(value.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                byte[] bytes;
                try {
                    bytes = String.valueOf(c).getBytes(charset);
                } catch (UnsupportedEncodingException e) {
                    bytes = String.valueOf(c).getBytes();
                }
                out.write(bytes, 0, bytes.length);
            }
        }
        try {
            return new String(out.toByteArray(), charset);
        } catch (UnsupportedEncodingException e) {
            return new String(out.toByteArray());
        }
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }

    /** Undoes backslash escapes; in compound values "\;" stays escaped for the field split. */
    private static String unescape(String value, boolean compound) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length()) {
                char n = value.charAt(++i);
                if (n == 'n' || n == 'N') {
                    sb.append('\n');
                } else if (n == ';' && compound) {
                    sb.append("\\;");
                } else {
                    sb.append(n);
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
