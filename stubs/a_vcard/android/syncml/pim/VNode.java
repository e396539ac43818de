// Stands in for a_vcard.android.syncml.pim.VNode of the a_vcard library (a hand-copied jar served by
// no registry): one parsed vCard, its properties in file order.
package a_vcard.android.syncml.pim;

import java.util.ArrayList;

public class VNode {
    /** Object name, "VCARD". */
    public String VName;
    public final ArrayList<PropertyNode> propList = new ArrayList<PropertyNode>();
}
