/*
 * Converts between one contact and a vCard file. Export looks up a contact by id, copies its name,
 * phones and emails into a ContactStruct and writes the composed card to a temp file. Import reads
 * a file, parses it and copies the first card's name, phones and kind-1 contact methods back into
 * a Contact. Both sides use contact-method kind 1 for emails, so the emails in an exported card
 * come back on import, and failures inside the read or write step give null.
 */
package com.belvoto.transfer.utils;

import a_vcard.android.syncml.pim.VDataBuilder;
import a_vcard.android.syncml.pim.VNode;
import a_vcard.android.syncml.pim.vcard.ContactStruct;
import a_vcard.android.syncml.pim.vcard.VCardComposer;
import a_vcard.android.syncml.pim.vcard.VCardParser;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;

import com.belvoto.transfer.TheApplication;
import com.belvoto.transfer.model.Contact;
import com.belvoto.transfer.model.Contact.EmailInfo;
import com.belvoto.transfer.model.Contact.PhoneInfo;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public final class VCardUtils {


    /**
     * Queries through TheApplication.instance rather than context and uses only the first match;
     * returns null when nothing matches.
     */
    public static String exportContactToVcf(Context context, long contactId) {
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        ArrayList<Contact> contacts = MediaScanner.queryContacts(TheApplication.instance, uri, false);
        if (contacts.size() > 0) {
            Contact contact = contacts.get(0);
            String path = FileUtils.getTempFilePath(context, contact.name + ".vcf");
            OutputStreamWriter out = null;
            try {
                out = new OutputStreamWriter(new FileOutputStream(path), "UTF-8");
                VCardComposer composer = new VCardComposer();
                ContactStruct struct = new ContactStruct();
                struct.name = contact.name;
                List<PhoneInfo> phoneList = contact.phoneInfos;
                if (phoneList != null && phoneList.size() > 0) {
                    for (PhoneInfo item : phoneList) {
                        struct.addPhone(item.type, item.number, item.label, item.primary);
                    }
                }

                List<EmailInfo> emailLits = contact.emailInfos;
                if (emailLits != null && emailLits.size() > 0) {
                    for (EmailInfo item : emailLits) {
                        // Kind 1 marks these as emails, and importContactFromVcf keeps only kind-1
                        // methods, so the two must agree.
                        struct.addContactmethod(1, item.type, item.address, item.label, item.primary);
                    }
                }
                String content = composer.createVCard(struct, 1);
                out.write(content);
                out.write("\n");
                out.flush();
            } catch (Exception e) {
                return null;
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return path;
        }

        return null;
    }

    /**
     * Returns null when the file can't be read, when the parser reports failure, or when the text
     * holds no card.
     */
    public static Contact importContactFromVcf(String path) {
        Contact contact = null;
        VCardParser parser = new VCardParser();
        VDataBuilder builder = new VDataBuilder();
        BufferedReader input = null;
        try {
            input = new BufferedReader(new FileReader(path));
            StringBuilder content = new StringBuilder();
            String line;
            while ((line = input.readLine()) != null) {
                // readLine drops line endings, so each line is rejoined with "\n" whatever endings
                // the file used.
                content.append(line).append("\n");
            }
            input.close();
            // Closing here and clearing the reference keeps the finally block from closing the
            // reader a second time.
            input = null;
            String content2 = content.toString();
            if (parser.parse(content2, "UTF-8", builder)) {
                List<VNode> pimContacts = builder.vNodeList;
                ContactStruct contactStruct;
                if (pimContacts != null && pimContacts.size() > 0) {
                    // Only the first card is used; any further cards in the file are ignored.
                    contactStruct = ContactStruct.constructContactFromVNode(pimContacts.get(0), 1);
                    contact = new Contact();
                    contact.name = contactStruct.name;
                    List<ContactStruct.PhoneData> datas = contactStruct.phoneList;
                    if (datas != null) {
                        ArrayList<PhoneInfo> infos = new ArrayList<PhoneInfo>();
                        for (ContactStruct.PhoneData data : datas) {
                            // PhoneInfo takes (number, type, label, primary), while EmailInfo
                            // below takes (address, primary, label, type); keep these argument
                            // orders straight when changing either one.
                            PhoneInfo info = new PhoneInfo(data.data, data.type, data.label, data.isPrimary);
                            infos.add(info);
                        }
                        contact.phoneInfos = infos;
                    }
                    List<ContactStruct.ContactMethod> emailDatas = contactStruct.contactmethodList;
                    if (emailDatas != null) {
                        ArrayList<EmailInfo> infos2 = new ArrayList<EmailInfo>();
                        for (ContactStruct.ContactMethod data : emailDatas) {
                            // Contact methods of any other kind are dropped, so only emails reach
                            // emailInfos.
                            if (data.kind == 1) {
                                EmailInfo info = new EmailInfo(data.data, data.isPrimary, data.label, data.type);
                                infos2.add(info);
                            }
                        }
                        contact.emailInfos = infos2;
                    }
                }
            }
        } catch (Exception e) {
            contact = null;
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return contact;
    }

}
