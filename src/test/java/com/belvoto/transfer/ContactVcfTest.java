package com.belvoto.transfer;

import static com.belvoto.transfer.PickScreenTest.click;
import static com.belvoto.transfer.PickScreenTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TableLayout;

import com.belvoto.R;
import com.belvoto.transfer.utils.AppCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * A picked contact is sent as a .vcf; a received .vcf is shown and imported into the contacts.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactVcfTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PickTestProvider.install();
        AppCache.clearAll();
        PickTestProvider.table("com.android.contacts/contacts",
                new String[]{"_id", "display_name", "photo_uri", "has_phone_number"},
                new Object[]{7, "Zoë Müller", null, 1});
        PickTestProvider.table("com.android.contacts/data/phones",
                new String[]{"data1", "data2", "data3", "is_primary"},
                new Object[]{"+1 555 0100", 2, null, 1},
                new Object[]{"555 0199", 0, "Boat", 0});
        PickTestProvider.table("com.android.contacts/data/emails",
                new String[]{"data1", "is_primary", "data3", "data2"},
                new Object[]{"zoe@example.org", 0, null, 2});
    }

    @Test
    public void pickedContactBecomesVcfThatImports() throws Exception {
        Intent pick = new Intent(app, PickTransferFileActivity.class)
                .putExtra("from", 2).putExtra("extra_selectedPage", 5);
        PickTransferFileActivity activity = Robolectric.buildActivity(PickTransferFileActivity.class, pick)
                .setup().get();
        ListView lv = (ListView) activity.findViewById(R.id.lv);
        waitFor("contacts", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);
        click(activity.findViewById(R.id.vSelectAll));
        assertEquals(1, activity.getSelectedCount());

        File vcf = AppCache.getTransferList().get(0).getFile();
        assertNotNull(vcf);
        String text = new String(java.nio.file.Files.readAllBytes(vcf.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.startsWith("BEGIN:VCARD"));

        Intent show = new Intent(app, ContactImportActivity.class)
                .putExtra("vcard", vcf.getPath()).putExtra("import", true);
        ContactImportActivity importer = Robolectric.buildActivity(ContactImportActivity.class, show).setup().get();
        // name, divider, two phones, divider, one email, divider
        assertEquals(7, ((TableLayout) importer.findViewById(R.id.table)).getChildCount());
        PickTestProvider.INSERTS.clear();
        click(importer.findViewById(R.id.btnImport));
        waitFor("import", importer::isFinishing);
        assertEquals(app.getString(R.string.toast_contact_import_succeeded), ShadowToast.getTextOfLatestToast());

        // raw contact, name, 2 phones, 1 email
        assertEquals(5, PickTestProvider.INSERTS.size());
        assertEquals("Zoë Müller", PickTestProvider.INSERTS.get(1).getAsString("data1"));
        ContentValues mobile = PickTestProvider.INSERTS.get(2);
        assertEquals("+1 555 0100", mobile.getAsString("data1"));
        assertEquals(2, (int) mobile.getAsInteger("data2"));
        assertEquals(1, (int) mobile.getAsInteger("is_primary"));
        ContentValues custom = PickTestProvider.INSERTS.get(3);
        assertEquals(0, (int) custom.getAsInteger("data2"));
        assertEquals("Boat", custom.getAsString("data3"));
        ContentValues email = PickTestProvider.INSERTS.get(4);
        assertEquals("zoe@example.org", email.getAsString("data1"));
        assertEquals(2, (int) email.getAsInteger("data2"));
    }
}
