/*
 * Walks the 139 account path. A 139 provider row is stored, and picking that entry in
 * ProviderListScreen starts China139MailCreation. Confirming on that screen starts nothing yet.
 * After the dialog of China139AccountVerify is confirmed, an account with provider 139 is inserted
 * and the looper is idled. The creation screen then opens MultipleActivitiesMain on that account's
 * URI, and both screens finish.
 */
package com.htc.android.mail.chinamail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.htc.android.mail.Account;
import com.htc.android.mail.MailUtils;
import com.htc.android.mail.MultipleActivitiesMain;
import com.htc.android.mail.ProviderListItem;
import com.htc.android.mail.ProviderListScreen;
import com.htc.android.mail.R;
import com.htc.android.mail.provider.MailProvider;
import com.htc.android.mail.provider.MailProviderContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/** The 139 account screens: picked in the provider list, they wait for the 139 account and open its mail. */
@RunWith(RobolectricTestRunner.class)
public class China139ScreensTest {

    @Test
    public void the139ProviderCreatesTheAccountAndOpensItsMailList() throws Exception {
        Robolectric.setupContentProvider(MailProvider.class, "mail");
        Application context = RuntimeEnvironment.getApplication();
        // The static account caches outlive a test; clearing their instance fields makes them
        // reload from this test's provider.
        for (String f : new String[] { "AccountPool", "AccountPool$AccountLookup" }) {
            Field field = Class.forName("com.htc.android.mail." + f).getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // The carrier's provider row, as a 139 device holds it.
        ContentValues provider = new ContentValues();
        provider.put("_provider", "139");
        provider.put("_domain", "139.com");
        context.getContentResolver().insert(MailProviderContract.providerSettings, provider);

        ProviderListScreen providers = Robolectric.buildActivity(ProviderListScreen.class, new Intent()).setup().get();
        ListView list = (ListView) providers.findViewById(R.id.provider_list);
        // Scans the adapter for the item whose type is "139". The loop has no bound, so it would
        // run past the last item if no such entry exists.
        int position = 0;
        while (!"139".equals(((ProviderListItem.ProviderData) list.getAdapter().getItem(position)).type)) {
            position++;
        }
        // performItemClick takes the row view, built here through getView, plus the position, with
        // the row id given as the position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Intent creation = shadowOf(providers).getNextStartedActivity();
        assertEquals(China139MailCreation.class.getName(), creation.getComponent().getClassName());

        China139MailCreation screen = Robolectric.buildActivity(China139MailCreation.class, creation).setup().get();
        screen.findViewById(R.id.confirmButton).performClick();
        // Idling runs the work the click posted. Only after that does an empty
        // next-started-activity show that confirming alone opens no screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(screen).getNextStartedActivity());

        // The verify screen, once the change is confirmed, waits for the account-created broadcast.
        China139AccountVerify verify = Robolectric.buildActivity(China139AccountVerify.class,
                new Intent("com.htc.android.mail.intent.action.VERIFY_139_MAIL").putExtra("accountId", 99L)).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the work the positive button posted runs before the account is
        // inserted.
        shadowOf(Looper.getMainLooper()).idle();

        // The 139 service creates the account.
        ContentValues values = new ContentValues();
        values.put("_name", "Ann");
        values.put("_desc", "139");
        values.put("_emailaddress", "ann@139.com");
        values.put("_protocol", Account.POP3);
        values.put("_inserver", "localhost");
        values.put("_outserver", "localhost");
        values.put("_username", "ann@139.com");
        // Same provider type as the stored provider row and the list entry that was picked.
        values.put("_provider", "139");
        MailUtils.applyDefaultValues(values, context);
        // The id is parsed from the URI that the insert returns and compared below with the id in
        // the list intent's data.
        long id = ContentUris.parseId(Account.insertAccount(context, values));
        // Idling lets the waiting screens react to the new account before their started activities
        // are read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent list139 = shadowOf(screen).getNextStartedActivity();
        assertEquals(MultipleActivitiesMain.class.getName(), list139.getComponent().getClassName());
        // The list is opened on this very account: the last segment of its data URI is the
        // inserted id.
        assertEquals(id, ContentUris.parseId(list139.getData()));
        assertTrue(screen.isFinishing());
        assertTrue(verify.isFinishing());
    }

}
