// Stands in for a_vcard.android.syncml.pim.vcard.ContactStruct of the a_vcard library (a hand-copied
// jar served by no registry): a contact's name, phones and contact methods, built by the caller for
// VCardComposer or read from a parsed vCard. Types are the platform contact types (phone 0 custom,
// 1 home, 2 mobile, 3 work, 4 work fax, 5 home fax, 6 pager, 7 other; email 0 custom, 1 home, 2 work,
// 3 other, 4 mobile); contact-method kind 1 is email.
package a_vcard.android.syncml.pim.vcard;

import a_vcard.android.syncml.pim.PropertyNode;
import a_vcard.android.syncml.pim.VNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ContactStruct {

    public static final int KIND_EMAIL = 1;

    public String name;
    public List<PhoneData> phoneList;
    public List<ContactMethod> contactmethodList;

    public static class PhoneData {
        public int type;
        public String data;
        public String label;
        public boolean isPrimary;
    }

    public static class ContactMethod {
        public int kind;
        public int type;
        public String data;
        public String label;
        public boolean isPrimary;
    }

    public void addPhone(int type, String data, String label, boolean isPrimary) {
        if (phoneList == null) {
            phoneList = new ArrayList<PhoneData>();
        }
        PhoneData phone = new PhoneData();
        phone.type = type;
        phone.data = data;
        phone.label = label;
        phone.isPrimary = isPrimary;
        phoneList.add(phone);
    }

    public void addContactmethod(int kind, int type, String data, String label, boolean isPrimary) {
        if (contactmethodList == null) {
            contactmethodList = new ArrayList<ContactMethod>();
        }
        ContactMethod method = new ContactMethod();
        method.kind = kind;
        method.type = type;
        method.data = data;
        method.label = label;
        method.isPrimary = isPrimary;
        contactmethodList.add(method);
    }

    /**
     * The contact of a parsed vCard: FN (or else N, family name first when nameOrderType is 1),
     * TEL and EMAIL properties.
     */
    public static ContactStruct constructContactFromVNode(VNode node, int nameOrderType) {
        ContactStruct contact = new ContactStruct();
        String structuredName = null;
        for (PropertyNode prop : node.propList) {
            String value = prop.propValue == null ? "" : prop.propValue.trim();
            Set<String> types = prop.paramTypes;
            boolean primary = types.contains("PREF");
            if (prop.propName.equals("FN")) {
                if (value.length() > 0) {
                    contact.name = value;
                }
            } else if (prop.propName.equals("N")) {
                structuredName = joinName(value, nameOrderType);
            } else if (prop.propName.equals("TEL")) {
                if (value.length() > 0) {
                    int type = phoneType(types);
                    String label = null;
                    if (prop.xLabel != null && type == 7) {
                        type = 0;
                        label = prop.xLabel;
                    }
                    contact.addPhone(type, value, label, primary);
                }
            } else if (prop.propName.equals("EMAIL")) {
                if (value.length() > 0) {
                    int type = types.contains("HOME") ? 1 : types.contains("WORK") ? 2
                            : (types.contains("CELL") ? 4 : 3);
                    String label = null;
                    if (prop.xLabel != null && type == 3) {
                        type = 0;
                        label = prop.xLabel;
                    }
                    contact.addContactmethod(KIND_EMAIL, type, value, label, primary);
                }
            }
        }
        if (contact.name == null && structuredName != null && structuredName.length() > 0) {
            contact.name = structuredName;
        }
        return contact;
    }

    private static int phoneType(Set<String> types) {
        if (types.contains("CELL")) {
            return 2;
        }
        if (types.contains("PAGER")) {
            return 6;
        }
        if (types.contains("FAX")) {
            return types.contains("WORK") ? 4 : 5;
        }
        if (types.contains("WORK")) {
            return 3;
        }
        if (types.contains("HOME")) {
            return 1;
        }
        return 7;
    }

    /** N is "family;given;middle;prefix;suffix". */
    private static String joinName(String value, int nameOrderType) {
        String[] f = value.split("(?<!\\\\);", -1);
        String[] parts = new String[5];
        for (int i = 0; i < 5; i++) {
            parts[i] = i < f.length ? f[i].replace("\\;", ";").trim() : "";
        }
        int[] order = nameOrderType == 1 ? new int[]{0, 2, 1} : new int[]{3, 1, 2, 0, 4};
        StringBuilder sb = new StringBuilder();
        for (int i : order) {
            if (parts[i].length() > 0) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(parts[i]);
            }
        }
        return sb.toString();
    }
}
