/*
 * Represents one contact that is turned into a vCard file on demand for transfer. getFile exports
 * the contact by contactId through VCardUtils using the application context, then caches the
 * resulting File and records its length. getSize triggers that export first when no file is cached
 * yet.
 */
package com.belvoto.transfer.model;

import android.text.TextUtils;

import com.belvoto.transfer.TheApplication;
import com.belvoto.transfer.utils.VCardUtils;

import java.io.File;
import java.util.ArrayList;

public final class Contact extends BaseItem {
    public String name;
    public String photo;

    /**
     * Only valid when the file has been created.
     */
    public long size;

    public ArrayList<PhoneInfo> phoneInfos;
    public ArrayList<EmailInfo> emailInfos;
    private ArrayList<Object> addressInfos;
    private OrganizationInfo organizationInfo;
    private String website;

    public long contactId;

    private File file;

    @Override
    public final long getSize() {
        // Until an export succeeds, file stays null, so each call retries the export and returns 0
        // for as long as it keeps failing.
        if (this.file == null) {
            getFile();
        }
        return this.size;
    }

    @Override
    public final int getType() {
        return 15;
    }

    @Override
    public File getFile() {
        if (this.file != null) {
            return this.file;
        }
        // The export runs on every call until a file exists; an empty path, or a path that is not
        // on disk, returns null and caches nothing.
        String vcf = VCardUtils.exportContactToVcf(TheApplication.instance, this.contactId);
        if (!TextUtils.isEmpty(vcf)) {
            File f = new File(vcf);
            if (f.exists()) {
                // Size and file are set together, so once file is non-null, size holds that file's
                // length at the time of export.
                this.size = f.length();
                this.file = f;
                return this.file;
            }
        }
        return null;
    }

    @Override
    public final String getName() {
        return name;
    }

    public Contact() {
    }

    @Override
    public String toString() {
        return "Contact{" +
                "name='" + name + '\'' +
                ", photo='" + photo + '\'' +
                ", size=" + size +
                ", phoneInfos=" + phoneInfos +
                ", emailInfos=" + emailInfos +
                ", addressInfos=" + addressInfos +
                ", file=" + file +
                ", website='" + website + '\'' +
                ", organizationInfo=" + organizationInfo +
                '}';
    }

    public final static class PhoneInfo {

        public String number;
        public boolean primary;
        public int type;
        public String label;

        /**
         * Public form used by callers: the private constructor fills type and number, and then the
         * label and primary flag are added.
         */
        public PhoneInfo(String number, int type, String label, boolean isPrimary) {
            this(type, number);
            this.label = label;
            this.primary = isPrimary;
        }

        private PhoneInfo(int type, String number) {
            this.type = type;
            this.number = number;
        }
    }

    public static final class EmailInfo {
        public String address;
        public boolean primary;
        public String label;
        public int type;

        public EmailInfo(String address, boolean primary, String label, int type) {
            this.address = address;
            this.primary = primary;
            this.label = label;
            this.type = type;
        }


    }

    public static final class OrganizationInfo {

    }

}
