package com.htc.android.mail.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.MailMessage;
import com.htc.android.mail.R;
import com.htc.android.mail.database.LocalStore;
import com.htc.android.mail.provider.MailProvider;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.setting.ReceiveSendSettings;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/** Fetching mail over POP3 with Pop3Server from the pool, against GreenMail on loopback. */
@RunWith(RobolectricTestRunner.class)
public class Pop3FetchTest {
    private GreenMail greenMail;
    private Context context;

    @Before
    public void setUp() throws Exception {
        greenMail = MailServers.start(ServerSetupTest.SMTP, ServerSetupTest.POP3);
        Robolectric.setupContentProvider(MailProvider.class, "mail");
        context = RuntimeEnvironment.getApplication();
        MailServers.resetPool();
    }

    @After
    public void tearDown() {
        greenMail.stop();
    }

    private Account account(String password) {
        return MailServers.account(context, Account.POP3, greenMail.getPop3().getPort(),
                greenMail.getSmtp().getPort(), password);
    }

    @Test
    public void refreshStoresNewMailWithTextAndAttachmentOnce() throws Exception {
        byte[] data = "PK\u0003\u0004 zipped bytes\n".getBytes("ISO-8859-1");
        greenMail.getUserManager().getUser(MailServers.LOGIN).deliver(
                MailServers.mailWithAttachment("Quarterly report", "Numbers are up.\r\nSee file.", "report.zip", data));
        Account account = account(MailServers.PASSWORD);

        Server server = ServerPool.getInstance(context).getReceiveServer(context, account);
        assertTrue(server instanceof Pop3Server);
        assertEquals(1, server.refresh(account.getInboxMailbox()));
        assertEquals(1, server.getSyncResults()[0].newMailCount);

        Cursor m = context.getContentResolver().query(MailProviderContract.messages,
                new String[] {"_id", "_subject", "_from", "_fromEmail", "_uid", "_incAttachment", "_mailboxId"},
                "_account = ?", new String[] {String.valueOf(account.getAccountId())}, null);
        assertEquals(1, m.getCount());
        m.moveToFirst();
        long id = m.getLong(0);
        assertEquals("Quarterly report", m.getString(1));
        assertEquals("Bob", m.getString(2));
        assertEquals("bob@example.com", m.getString(3));
        assertEquals(1, m.getInt(5));
        assertEquals(account.getInboxMailbox().getMailboxId(), m.getLong(6));
        m.close();

        Cursor p = context.getContentResolver().query(MailProviderContract.parts,
                new String[] {"_mimetype", "_text", "_filename", "_filepath"}, "_message = ?",
                new String[] {String.valueOf(id)}, "_id");
        assertEquals(2, p.getCount());
        p.moveToFirst();
        assertEquals("text/plain", p.getString(0));
        assertTrue(p.getString(1).startsWith("Numbers are up.\r\nSee file."));
        p.moveToNext();
        assertEquals("report.zip", p.getString(2));
        assertArrayEquals(data, Files.readAllBytes(new File(p.getString(3)).toPath()));
        p.close();

        // the uid is known now, so a second refresh fetches nothing
        server = ServerPool.getInstance(context).getReceiveServer(context, account);
        assertEquals(0, server.refresh(account.getInboxMailbox()));
    }

    @Test
    public void aForwardedMailWithItsBoundaryOnTheContentTypeLineIsStoredWhole() throws Exception {
        greenMail.getUserManager().getUser(MailServers.LOGIN).deliver(GreenMailUtil.newMimeMessage(
                "From: Bob <bob@example.com>\r\nTo: ann@localhost\r\nSubject: Fwd: Plans\r\nMIME-Version: 1.0\r\n"
                + "Content-Type: multipart/mixed; boundary=\"outer\"\r\n\r\n"
                + "--outer\r\nContent-Type: text/plain; charset=us-ascii\r\n\r\nSee the mail below.\r\n"
                + "--outer\r\nContent-Type: message/rfc822\r\n\r\n"
                + "From: Carl <carl@example.com>\r\nSubject: Plans\r\n"
                + "Content-Type: multipart/mixed; boundary=\"inner\"\r\nMIME-Version: 1.0\r\n\r\n"
                + "--inner\r\nContent-Type: text/plain\r\n\r\nMeet at noon.\r\n--inner--\r\n"
                + "--outer--\r\n"));
        Account account = account(MailServers.PASSWORD);

        Server server = ServerPool.getInstance(context).getReceiveServer(context, account);
        assertEquals(1, server.refresh(account.getInboxMailbox()));

        Cursor p = context.getContentResolver().query(MailProviderContract.parts, new String[] {"_filepath"},
                "_account = ? AND _filename = ?", new String[] {String.valueOf(account.getAccountId()), "Plans.msg"}, null);
        assertTrue(p.moveToFirst());
        String enclosed = new String(Files.readAllBytes(new File(p.getString(0)).toPath()), "ISO-8859-1");
        p.close();
        assertTrue(enclosed, enclosed.contains("Meet at noon.") && enclosed.contains("--inner--"));
    }

    @Test
    public void aMailDeletedWithDeleteOnServerOnLeavesTheServerForGood() throws Exception {
        greenMail.getUserManager().getUser(MailServers.LOGIN).deliver(
                MailServers.mailWithAttachment("Old news", "Bin it.", "a.txt", new byte[] {1}));
        Account account = account(MailServers.PASSWORD);
        Server server = ServerPool.getInstance(context).getReceiveServer(context, account);
        assertEquals(1, server.refresh(account.getInboxMailbox()));

        // Settings: "Delete mail on the server when deleted here", saved when the screen is left.
        ActivityController<ReceiveSendSettings> settings = Robolectric.buildActivity(ReceiveSendSettings.class,
                new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(MailProviderContract.accounts,
                        account.getAccountId()))).setup();
        PreferenceGroup send = (PreferenceGroup) ((PreferenceFragment) settings.get().getFragmentManager()
                .findFragmentById(R.id.fragmentContainer)).findPreference("PreferenceCategory_title_send");
        for (int i = 0; i < send.getPreferenceCount(); i++) {
            if (context.getString(R.string.account_detail_delete_mail).equals(String.valueOf(send.getPreference(i).getTitle()))) {
                ((CheckBoxPreference) send.getPreference(i)).setChecked(true);
            }
        }
        settings.pause();

        // The mail is deleted here, as the delete request does, then the next refresh runs.
        account = AccountPool.AccountLookup.getAccountById(context, account.getAccountId());
        ArrayList<MailMessage> mails = new ArrayList<MailMessage>();
        Cursor m = context.getContentResolver().query(MailProviderContract.messages, new String[] {"_id"},
                "_account = ?", new String[] {String.valueOf(account.getAccountId())}, null);
        while (m.moveToNext()) {
            mails.add(new MailMessage(m.getLong(0)));
        }
        m.close();
        LocalStore.getInstance(context, account).deleteMessages(account.getInboxMailbox(), mails);
        assertEquals(0, ServerPool.getInstance(context).getReceiveServer(context, account).refresh(account.getInboxMailbox()));

        assertEquals(0, greenMail.getReceivedMessages().length);
        m = context.getContentResolver().query(MailProviderContract.messages, new String[] {"_id"},
                "_account = ? AND _del = -1", new String[] {String.valueOf(account.getAccountId())}, null);
        assertEquals(0, m.getCount());
        m.close();
    }
}
