/*
 * Helpers shared by the protocol tests. They start GreenMail on loopback with one user and store
 * an account whose incoming and outgoing servers point at given local ports with that user's
 * login. They also build a two-part mail to deliver and clear static singletons between tests.
 * Tests call start() and resetPool() in setup, then account() or their own account builder, then
 * deliver mails built here.
 */
package com.htc.android.mail.server;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.MailUtils;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.lang.reflect.Field;
import java.util.Properties;

/** GreenMail on loopback and accounts pointing at it, for the protocol tests. */
public final class MailServers {
    public static final String USER = "ann@localhost";
    public static final String LOGIN = "ann";
    /**
     * Stored accounts get their password through Account.scrambleString, while GreenMail is given
     * it unchanged.
     */
    public static final String PASSWORD = "s3cret";

    private MailServers() {
    }

    /** Starts the servers on free loopback ports. */
    public static GreenMail start(ServerSetup... setups) {
        // dynamicPort turns the given setups into ones on free ports, so callers read the real
        // port from the running server.
        GreenMail greenMail = new GreenMail(ServerSetup.dynamicPort(setups));
        greenMail.start();
        // Mail delivered to USER is kept for the LOGIN user, the name the accounts log in with.
        greenMail.setUser(USER, LOGIN, PASSWORD);
        return greenMail;
    }

    /** A stored account of the protocol whose servers are on this machine's given ports. */
    public static Account account(Context context, int protocol, int inPort, int outPort, String password) {
        ContentValues values = new ContentValues();
        values.put("_name", "Ann");
        values.put("_emailaddress", USER);
        values.put("_protocol", protocol);
        values.put("_inserver", "127.0.0.1");
        values.put("_inport", inPort);
        values.put("_outserver", "127.0.0.1");
        values.put("_outport", outPort);
        values.put("_username", LOGIN);
        // Incoming and outgoing logins share the same user name and password.
        values.put("_password", Account.scrambleString(password));
        values.put("_outusername", LOGIN);
        values.put("_outpassword", Account.scrambleString(password));
        // Defaults fill the remaining columns first; the three puts after this override them,
        // giving plain connections in both directions and SMTP authentication on.
        MailUtils.applyDefaultValues(values, context);
        values.put("_useSSLin", 0);
        values.put("_useSSLout", 0);
        values.put("_smtpauth", 1);
        long id = ContentUris.parseId(Account.insertAccount(context, values));
        return Account.getAccountById(context, id);
    }

    /** A mail with a plain text body and a small attachment. */
    public static MimeMessage mailWithAttachment(String subject, String text, String fileName, byte[] data)
            throws Exception {
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setFrom(new InternetAddress("bob@example.com", "Bob"));
        message.setRecipient(Message.RecipientType.TO, new InternetAddress(USER));
        message.setSubject(subject, "utf-8");
        // A fixed sent date keeps each built mail the same from run to run.
        message.setSentDate(new java.util.Date(1583402400000L));
        MimeBodyPart body = new MimeBodyPart();
        body.setText(text, "utf-8");
        MimeBodyPart file = new MimeBodyPart();
        file.setContent(data, "application/octet-stream");
        file.setFileName(fileName);
        // The attachment's transfer encoding is set by hand to base64.
        file.setHeader("Content-Transfer-Encoding", "base64");
        file.setDisposition("attachment");
        MimeMultipart mixed = new MimeMultipart("mixed");
        mixed.addBodyPart(body);
        mixed.addBodyPart(file);
        message.setContent(mixed);
        // Updates the headers to match the multipart content, including its content type, before
        // the mail is returned.
        message.saveChanges();
        return message;
    }

    /**
     * The process-wide server pool and account caches start empty in every test (each test's
     * database numbers its accounts from 1 again).
     */
    public static void resetPool() throws Exception {
        for (Class<?> c : new Class<?>[] {ServerPool.class, AccountPool.class, AccountPool.AccountLookup.class}) {
            // Each of the three classes must declare a static field named instance, or the lookup
            // throws and the test setup fails.
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            // The receiver is null because the field is static.
            f.set(null, null);
        }
    }
}
