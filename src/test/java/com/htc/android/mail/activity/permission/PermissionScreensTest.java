/*
 * Drives the contacts-permission flow under Robolectric. With one POP3 account stored, the mail
 * list finishes at once and starts RequestPermissionsActivity. Refusing READ_CONTACTS there
 * finishes that screen and opens LandingPageActivity, whose button opens the app-details settings.
 * A second request screen, built from the same intent, reopens the mail list once the permission
 * is granted.
 */
package com.htc.android.mail.activity.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.TextView;

import com.htc.android.mail.Account;
import com.htc.android.mail.MailUtils;
import com.htc.android.mail.MultipleActivitiesMain;
import com.htc.android.mail.R;
import com.htc.android.mail.provider.MailProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;

/** The permission screens that the mail list opens when the contacts permission is missing. */
@RunWith(RobolectricTestRunner.class)
public class PermissionScreensTest {

    @Test
    public void theListAsksForContactsAndARefusalLeadsToTheLandingPageWhileAGrantReopensTheList() throws Exception {
        // Registers MailProvider under the authority "mail", so Account.insertAccount and the
        // screens' queries reach it.
        Robolectric.setupContentProvider(MailProvider.class, "mail");
        Application context = RuntimeEnvironment.getApplication();
        // The two account caches keep a static instance that outlives a test; nulling it makes
        // them load again from this test's provider.
        for (String f : new String[] { "AccountPool", "AccountPool$AccountLookup" }) {
            Field field = Class.forName("com.htc.android.mail." + f).getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // Only these columns are set by hand; applyDefaultValues fills in the rest before the
        // insert.
        ContentValues values = new ContentValues();
        values.put("_name", "Ann");
        values.put("_desc", "Work");
        values.put("_emailaddress", "ann@example.com");
        values.put("_protocol", Account.POP3);
        values.put("_inserver", "localhost");
        values.put("_outserver", "localhost");
        values.put("_username", "ann@example.com");
        MailUtils.applyDefaultValues(values, context);
        Account.insertAccount(context, values);

        // Only create() is run, because the list finishes inside onCreate when the permission is
        // missing.
        MultipleActivitiesMain main = Robolectric.buildActivity(MultipleActivitiesMain.class,
                new Intent(Intent.ACTION_MAIN)).create().get();
        assertTrue(main.isFinishing());
        Intent request = shadowOf(main).getNextStartedActivity();
        assertEquals(RequestPermissionsActivity.class.getName(), request.getComponent().getClassName());

        String[] contacts = { Manifest.permission.READ_CONTACTS };
        RequestPermissionsActivity refused = Robolectric.buildActivity(RequestPermissionsActivity.class, request)
                .setup().get();
        // The screen's own request is read back, so the denial below is delivered with the request
        // code the screen used.
        ShadowActivity.PermissionsRequest asked = shadowOf(refused).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, asked.requestedPermissions[0]);
        refused.onRequestPermissionsResult(asked.requestCode, contacts, new int[] { PackageManager.PERMISSION_DENIED });
        assertTrue(refused.isFinishing());
        Intent landing = shadowOf(refused).getNextStartedActivity();
        assertEquals(LandingPageActivity.class.getName(), landing.getComponent().getClassName());

        LandingPageActivity page = Robolectric.buildActivity(LandingPageActivity.class, landing).setup().get();
        String text = ((TextView) page.findViewById(R.id.textView)).getText().toString();
        // The assert message is the page text, so a failure shows what the page said.
        assertTrue(text, text.contains(context.getString(R.string.sync_type_contact_label)));
        page.findViewById(R.id.permissionButton).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(page).getNextStartedActivity().getAction());

        // The grant is put on the application before the callback, so a check the screen makes
        // after the result already sees READ_CONTACTS as held.
        RequestPermissionsActivity granted = Robolectric.buildActivity(RequestPermissionsActivity.class, request)
                .setup().get();
        shadowOf(context).grantPermissions(Manifest.permission.READ_CONTACTS);
        granted.onRequestPermissionsResult(1, contacts, new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals(MultipleActivitiesMain.class.getName(),
                shadowOf(granted).getNextStartedActivity().getComponent().getClassName());
    }
}
