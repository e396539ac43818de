/*
 * Shows one contact parsed from a vCard string passed in the launching intent and, when the intent
 * asks for import, writes it into the device contacts. onCreate parses the vCard and fills a table
 * with the name, phone numbers and emails, separated by dividers. Pressing import starts a
 * background thread that inserts a raw contact and its data rows through the ContentResolver, then
 * posts a finished or failed message to a SafeHandler. onMessage re-enables the button, shows a
 * toast and finishes on success. Without the import flag the button reads OK and just closes the
 * screen.
 */
package com.belvoto.transfer;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import com.belvoto.R;
import com.belvoto.transfer.model.Contact;
import com.belvoto.transfer.network.DaemonThread;
import com.belvoto.transfer.utils.SafeHandler;
import com.belvoto.transfer.utils.ToastUtil;
import com.belvoto.transfer.utils.VCardUtils;
import com.belvoto.transfer.widget.GradientLineDrawable;
import com.belvoto.transfer.widget.TitleBar;

import common.util.Throttle;

import java.util.ArrayList;

public class ContactImportActivity extends BaseActivity implements SafeHandler.MessageCallback {

    /**
     * The two message codes the worker thread sends and onMessage tells apart.
     */
    private static final int MESSAGE_ID_IMPORT_FINISHED = 1;
    private static final int MESSAGE_ID_IMPORT_FAILED = 2;

    private TableLayout mContactTable;
    private int mDividerColor;
    private int mDividerHeight;

    private Contact mContactData;
    private TextView mImportButton;

    /**
     * This activity is the handler's callback, so messages sent from the import thread arrive in
     * onMessage.
     */
    private SafeHandler mHandler = new SafeHandler(this);

    /**
     * Read from the import extra; false means view-only mode, where the button only closes the
     * screen.
     */
    private boolean mImport;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_contact_import);

        findViewById(R.id.vRootLayout).setBackgroundDrawable(GradientLineDrawable.getInstance());
        TitleBar titleBar = (TitleBar) findViewById(R.id.vTitleBar);
        findViewById(R.id.ivBack).setOnClickListener(this);

        mImportButton = (TextView) findViewById(R.id.btnImport);
        mImportButton.setOnClickListener(this);

        mContactTable = (TableLayout) findViewById(R.id.table);
        mDividerColor = getResources().getColor(R.color.divideLineBlack);
        mDividerHeight = getResources().getDimensionPixelSize(R.dimen.divide_line_height);

        Intent args = getIntent();
        String vcf = args.getStringExtra("vcard");
        // With an empty or missing vcard extra, or one that fails to parse, no rows are built and
        // mContactData stays null.
        if (!TextUtils.isEmpty(vcf)) {
            mContactData = VCardUtils.importContactFromVcf(vcf);
            if (mContactData != null)
                initializeViews();
        }

        // Read after parsing, so the title and button text change even when no contact could be
        // shown.
        mImport = args.getBooleanExtra("import", false);
        if (!mImport) {
            mImportButton.setText(R.string.ok);
            titleBar.setTitle(R.string.contact);
        }
    }

    /**
     * Rows go in the order name, divider, phones, divider, emails, divider; a phone or email list
     * that is null or empty is skipped together with its divider.
     */
    private void initializeViews() {
        Contact contact = mContactData;
        TableLayout table = mContactTable;

        LayoutInflater inflater = getLayoutInflater();
        View itemView = inflater.inflate(R.layout.item_contact_info, table, false);
        addFieldWithResource(itemView, R.string.name, contact.name);
        table.addView(itemView);
        addDivider();

        ArrayList<Contact.PhoneInfo> phoneInfos = mContactData.phoneInfos;
        if (phoneInfos != null && phoneInfos.size() > 0) {
            for (Contact.PhoneInfo info : phoneInfos) {
                itemView = inflater.inflate(R.layout.item_contact_info, table, false);
                // A type 0 entry with a label shows that label, and type 0 without one falls to
                // the default case; for example, label Boat shows Boat:, while an empty label
                // shows the other string.
                if (info.type == 0 && !TextUtils.isEmpty(info.label)) {
                    bindField(itemView, info.label, info.number);
                } else {
                    int labelRes;
                    // The numbers match the phone type codes the import later writes to data2.
                    switch (info.type) {
                        case 1:
                            labelRes = R.string.home;
                            break;
                        case 2:
                            labelRes = R.string.mobile;
                            break;
                        case 3:
                            labelRes = R.string.work;
                            break;
                        case 4:
                            labelRes = R.string.fax_work;
                            break;
                        case 5:
                            labelRes = R.string.fax_home;
                            break;
                        case 6:
                            labelRes = R.string.pager;
                            break;
                        default:
                            labelRes = R.string.other;
                            break;
                    }
                    addFieldWithResource(itemView, labelRes, info.number);
                }
                table.addView(itemView);
            }
            addDivider();
        }
        ArrayList<Contact.EmailInfo> emailInfos = mContactData.emailInfos;
        if (emailInfos != null && emailInfos.size() > 0) {
            for (Contact.EmailInfo info : emailInfos) {
                itemView = inflater.inflate(R.layout.item_contact_info, table, false);
                if (info.type == 0 && !TextUtils.isEmpty(info.label)) {
                    bindField(itemView, info.label, info.address);
                } else {
                    int labelRes;
                    // Email types use a different numbering: 1 is home, 2 is work, and everything
                    // else shows as other.
                    switch (info.type) {
                        case 1:
                            labelRes = R.string.home;
                            break;
                        case 2:
                            labelRes = R.string.work;
                            break;
                        default:
                            labelRes = R.string.other;
                            break;
                    }
                    addFieldWithResource(itemView, labelRes, info.address);
                }
                table.addView(itemView);
            }
            addDivider();
        }
    }

    private void addDivider() {
        View divider = new View(appContext);
        divider.setBackgroundColor(mDividerColor);
        // A full-width line whose height comes from a dimension resource, added as its own table
        // row.
        TableLayout.LayoutParams params = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mDividerHeight);
        mContactTable.addView(divider, params);
    }

    private void addFieldWithResource(View itemView, int labelRes, String data) {
        bindField(itemView, getString(labelRes), data);
    }

    /**
     * Appends a colon to the label, so Mobile is shown as Mobile:.
     */
    private static void bindField(View itemView, String label, String data) {
        TextView labelView = (TextView) itemView.findViewById(R.id.tvItemType);
        labelView.setText(label + ":");
        TextView contentView = (TextView) itemView.findViewById(R.id.tvItemData);
        contentView.setText(data);
    }

    @Override
    public void onClick(View v) {
        if (!Throttle.allow())
            return;
        final int id = v.getId();
        if (id == R.id.btnImport) {
            // Begin Importing
            if (!mImport) {
                finish();
            } else {
                // Disabled so repeated taps cannot start more imports; onMessage enables it again.
                v.setEnabled(false);
                if (mContactData != null) {
                    // The contact rows are inserted off the main thread, and the result returns
                    // through mHandler.
                    new DaemonThread() {

                        @Override
                        public final void run() {
                            try {
                                Context context = appContext;
                                Contact contact = mContactData;
                                ContentResolver resolver = context.getContentResolver();
                                ContentValues values = new ContentValues();
                                // Create an empty raw contact and attach the data rows to it
                                long rawContactId = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI,
                                        values));
                                // The same ContentValues is reused, so it is cleared before each
                                // row to keep columns from the previous row out.
                                values.clear();
                                // Columns use ContactsContract's raw names: data1 holds the value
                                // (name, number or address), data2 the type code and data3 the
                                // custom label.
                                values.put("raw_contact_id", Long.valueOf(rawContactId));
                                values.put("mimetype", "vnd.android.cursor.item/name");
                                values.put("data1", contact.name);
                                resolver.insert(ContactsContract.Data.CONTENT_URI, values);
                                ArrayList<Contact.PhoneInfo> phoneInfos = contact.phoneInfos;
                                if (phoneInfos != null) {
                                    for (Contact.PhoneInfo info : phoneInfos) {
                                        values.clear();
                                        values.put("raw_contact_id", Long.valueOf(rawContactId));
                                        values.put("mimetype", "vnd.android.cursor.item/phone_v2");
                                        values.put("data2", Integer.valueOf(info.type));
                                        values.put("data1", info.number);
                                        values.put("data3", info.label);
                                        // The primary flag is stored as 1 or 0.
                                        values.put("is_primary", Integer.valueOf(info.primary ? 1 : 0));
                                        resolver.insert(ContactsContract.Data.CONTENT_URI, values);
                                    }
                                }
                                ArrayList<Contact.EmailInfo> emailInfos = contact.emailInfos;
                                if (emailInfos != null) {
                                    for (Contact.EmailInfo info : emailInfos) {
                                        values.clear();
                                        values.put("raw_contact_id", Long.valueOf(rawContactId));
                                        values.put("mimetype", "vnd.android.cursor.item/email_v2");
                                        values.put("data2", Integer.valueOf(info.type));
                                        values.put("data1", info.address);
                                        values.put("data3", info.label);
                                        values.put("is_primary", Integer.valueOf(info.primary ? 1 : 0));
                                        resolver.insert(ContactsContract.Data.CONTENT_URI, values);
                                    }
                                }
                                // Success is reported only after every row is inserted; any
                                // exception, even midway, sends the failure code instead, and rows
                                // already inserted stay in place.
                                mHandler.sendEmptyMessage(MESSAGE_ID_IMPORT_FINISHED);
                            } catch (Exception e) {
                                mHandler.sendEmptyMessage(MESSAGE_ID_IMPORT_FAILED);
                            }
                        }

                    }.start();
                }
            }
        } else
            finish();
    }

    @Override
    public final void onMessage(Message msg) {
        // Runs for both outcomes, so a failed import can be retried.
        mImportButton.setEnabled(true);
        switch (msg.what) {
            case MESSAGE_ID_IMPORT_FINISHED: {
                ToastUtil.showToast(appContext, R.string.toast_contact_import_succeeded);
                // The screen closes only on success; after a failure it stays open.
                finish();
                break;
            }
            case MESSAGE_ID_IMPORT_FAILED: {
                ToastUtil.showToast(appContext, R.string.toast_contact_import_failed);
                break;
            }
        }
    }

}
