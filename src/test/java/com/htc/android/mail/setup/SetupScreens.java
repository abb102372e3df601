/*
 * Helpers that let Robolectric tests walk the account setup screens the way a user would, against
 * GreenMail servers on loopback. A test starts the servers with startServers and clears the
 * singleton pools with resetPools before it opens the first screen with open. Each later screen is
 * reached with next, which checks the intent the previous screen started for a result and builds
 * that activity from it. type, text and footer act on views by id, and footer, next and dialogId
 * drain the main looper with idle so that posted work has run. ADDRESS and PASSWORD are shared by
 * the GreenMail user and by storedAccount, so the server accepts what the account sends.
 */
package com.htc.android.mail.setup;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.htc.android.mail.R;
import com.htc.android.mail.widget.MailFooterBar;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;

/** Driving the setup screens as a user would, against GreenMail on loopback. */
final class SetupScreens {
    /**
     * Used both as the mail address and as the login name, on the server user and in
     * storedAccount's _username and _outusername.
     */
    static final String ADDRESS = "ann@localhost";
    static final String PASSWORD = "s3cret";

    private SetupScreens() {
    }

    /** POP3, IMAP and SMTP on free loopback ports; the login is the whole address, as setup assumes. */
    static GreenMail startServers() {
        // Port 0 with dynamicPort lets each server take a free port when it starts, so callers
        // must read the ports back from the GreenMail instance, as storedAccount does.
        GreenMail greenMail = new GreenMail(ServerSetup.dynamicPort(new ServerSetup[] {
                new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_POP3),
                new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP),
                new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP) }));
        greenMail.start();
        // setUser takes the address, the login and the password; here the login is the address
        // itself.
        greenMail.setUser(ADDRESS, ADDRESS, PASSWORD);
        // The server checks run in the screens' AsyncTasks; here they run when started.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return greenMail;
    }

    /** The process-wide pools start empty in every test. */
    static void resetPools() throws Exception {
        clear(com.htc.android.mail.AccountPool.class, "instance");
        clear(com.htc.android.mail.AccountPool.AccountLookup.class, "instance");
        clear(com.htc.android.mail.server.ServerPool.class, "instance");
    }

    /**
     * Writes null into the named static field whatever its access modifier; a field the class does
     * not declare ends the test with NoSuchFieldException.
     */
    private static void clear(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** A POP account on the servers, as setup stores one. */
    static long storedAccount(android.content.Context context, GreenMail greenMail) {
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("_name", "Ann");
        values.put("_desc", "localhost");
        values.put("_emailaddress", ADDRESS);
        values.put("_protocol", 0);
        values.put("_inserver", "localhost");
        // The ports come from the running servers, so startServers must be called first; the SMTP
        // port goes into _outport.
        values.put("_inport", greenMail.getPop3().getPort());
        values.put("_outserver", "localhost");
        values.put("_outport", greenMail.getSmtp().getPort());
        values.put("_username", ADDRESS);
        // Both passwords are stored in the form Account.scrambleString produces, not as plain
        // text.
        values.put("_password", com.htc.android.mail.Account.scrambleString(PASSWORD));
        values.put("_outusername", ADDRESS);
        values.put("_outpassword", com.htc.android.mail.Account.scrambleString(PASSWORD));
        values.put("_useSSLin", 0);
        values.put("_useSSLout", 0);
        values.put("_smtpauth", 1);
        // Runs after the explicit values are put; applyDefaultValues supplies the columns this
        // method leaves out.
        com.htc.android.mail.MailUtils.applyDefaultValues(values, context);
        // insertAccount returns the new row's content URI, and parseId takes the id from its last
        // path segment.
        return android.content.ContentUris.parseId(com.htc.android.mail.Account.insertAccount(context, values));
    }

    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start and resume, so its views exist for type
        // and text.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The activity the given one started for a result, opened with that intent. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        // Drains the main looper first, so work the previous screen posted, such as a finished
        // server check, has already started the next activity.
        idle();
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        // Compares the started component's fully qualified class name with the expected class, so
        // a wrong screen fails here with both names in the message.
        if (!cls.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + cls.getName() + " but " + intent.getComponent());
        }
        return open(cls, intent);
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void footer(Activity activity, int button) {
        ((MailFooterBar) activity.findViewById(R.id.mailFooterBar)).getButton(button).performClick();
        // The click may post work to the main looper; idling runs it before the caller checks the
        // outcome.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The id of the dialog the screen shows now. */
    static int dialogId(Activity activity) {
        idle();
        // The dialog is found by its fragment tag in the framework fragment manager, and its id is
        // read from the dialogId argument.
        Fragment dialog = activity.getFragmentManager().findFragmentByTag("dialog_tag");
        assertNotNull("no dialog shown", dialog);
        return dialog.getArguments().getInt("dialogId");
    }
}
