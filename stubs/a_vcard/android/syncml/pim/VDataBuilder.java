// Stands in for a_vcard.android.syncml.pim.VDataBuilder of the a_vcard library: collects the vCards
// VCardParser reads.
package a_vcard.android.syncml.pim;

import java.util.ArrayList;
import java.util.List;

public class VDataBuilder {
    public List<VNode> vNodeList = new ArrayList<VNode>();
}
