// Stands in for a_vcard.android.syncml.pim.PropertyNode of the a_vcard library: one property line
// of a vCard, value decoded (quoted-printable, charset, escapes) and parameters upper-cased.
package a_vcard.android.syncml.pim;

import java.util.HashSet;
import java.util.Set;

public class PropertyNode {
    /** Property name, upper case, group prefix removed (e.g. "TEL"). */
    public String propName;
    /** Decoded value; compound values (N) keep their ';' separators. */
    public String propValue;
    /** TYPE values and bare parameters, upper case (e.g. "HOME", "PREF"). */
    public final Set<String> paramTypes = new HashSet<String>();
    /** Text of an "X-" type parameter, case kept (a custom label), or null. */
    public String xLabel;
}
