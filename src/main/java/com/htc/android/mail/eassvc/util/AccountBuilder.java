package com.htc.android.mail.eassvc.util;

import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.htc.android.mail.Account;
import com.htc.android.mail.eassvc.account.CollectionManager;
import com.htc.android.mail.eassvc.account.ExchangeSyncSources;
import com.htc.android.mail.eassvc.pim.ExchangeAccount;
import com.htc.android.mail.eassvc.pim.MailUris;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.util.SharedPreferencesUtil;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * The stored side of Exchange accounts: the account row in the mail provider (protocol 4), the
 * account's directory of state files, the system account and the passwords passed between the
 * setup screens.
 * <p>
 * ExchangeAccount's fields are named crosswise: domain is the server host, password the Windows
 * domain, certificate the user name, syncKey the password, serverHost and emailAddress the
 * address, userName the display name, statusText the protocol version, contactsFolderId the
 * device id, calendarFolderId the device type, inboxFolderId the client certificate alias. The
 * row columns are the plain ones (_inserver, _easDomain, _username, _password, ...).
 */
public class AccountBuilder {
    private static final String TAG = "AccountBuilder";
    private static final String PREFS = "eas_account_builder";
    /**
     * colorFromIndex picks from this list, wrapping the index by the list's length.
     */
    private static final int[] COLORS = {0xFF1E88E5, 0xFF43A047, 0xFFE53935, 0xFFFB8C00, 0xFF8E24AA, 0xFF00ACC1, 0xFF6D4C41, 0xFF546E7A};

    /**
     * Every account's state files live under the app's files directory in eas/<accountId>. The
     * directory is made when it is missing, so a caller can write into it at once.
     */
    public static File getAccountDir(Context context, long accountId) {
        File dir = new File(context.getFilesDir(), "eas/" + accountId);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Returns the same directory as getAccountDir.
     */
    public static File getAccountDirectory(Context context, long accountId) {
        return getAccountDir(context, accountId);
    }

    /**
     * Returns the same directory as getAccountDir.
     */
    public static File getAccountFiles(Context context, long accountId) {
        return getAccountDir(context, accountId);
    }

    /** A password as the setup screens pass it in bundles (Base64 of its UTF-8). */
    public static String encodePassword(String password) {
        if (password == null) {
            return null;
        }
        return Base64.encodeToString(password.getBytes(java.nio.charset.StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * Input that is not valid Base64 comes back unchanged, so a password that never went through
     * encodePassword is passed on as it is.
     */
    public static String decodePassword(String encoded) {
        if (encoded == null) {
            return null;
        }
        try {
            return new String(Base64.decode(encoded, Base64.NO_WRAP), java.nio.charset.StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return encoded;
        }
    }

    /** The user name part of an address ("name@host" gives "name"). */
    public static String extractUserName(String emailAddress) {
        if (emailAddress == null) {
            return "";
        }
        int at = emailAddress.indexOf('@');
        // Without an '@', the whole string is the user name.
        return at < 0 ? emailAddress : emailAddress.substring(0, at);
    }

    /**
     * An account of the given type (null for none) from an Autodiscover result ("email",
     * "server", "domain", "account", "password").
     */
    public static ExchangeAccount buildAccount(String accountType, Bundle data) {
        if (data == null) {
            return null;
        }
        String url = data.getString("server");
        String email = data.getString("email");
        // Both the server URL and the address are required; without either there is no account.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(email)) {
            return null;
        }
        ExchangeAccount account = new ExchangeAccount();
        account.emailAddress = email;
        account.serverHost = email;
        // Only a URL starting with "http:" turns SSL off. "https:" or a URL with no scheme keeps
        // it on.
        account.useSsl = !url.startsWith("http:");
        // This is the server host, or the whole URL when getHostFromUrl finds no host in it.
        account.domain = EasCommonUtil.getHostFromUrl(url) != null ? EasCommonUtil.getHostFromUrl(url) : url;
        account.password = data.getString("domain", "");
        String user = data.getString("account");
        // An empty "account" falls back to the user name part of the address.
        account.certificate = TextUtils.isEmpty(user) ? extractUserName(email) : user;
        account.syncKey = data.getString("password", "");
        // The display name is the part after '@'. With no '@', indexOf gives -1, so the substring
        // starts at 0 and the whole address is used.
        account.userName = email.substring(email.indexOf('@') + 1);
        try {
            // A backslash, as in DOMAIN\name, becomes %5C and a space becomes '+'. If encoding
            // fails, the name is kept unencoded.
            account.taskFolderId = URLEncoder.encode(account.certificate, "UTF-8");
        } catch (Exception e) {
            account.taskFolderId = account.certificate;
        }
        account.packageName = ExchangeSyncSources.getPackageName(accountType);
        return account;
    }

    public static ExchangeAccount createAccount(String accountType, Bundle data) {
        return buildAccount(accountType, data);
    }

    /**
     * The crosswise fields go to the plain columns. The name and address columns both get the
     * address, and _provider and _accountType both get the package name.
     */
    private static ContentValues toValues(ExchangeAccount account) {
        ContentValues v = new ContentValues();
        v.put("_name", account.emailAddress);
        v.put("_desc", account.userName);
        v.put("_emailaddress", account.emailAddress);
        v.put("_protocol", 4);
        v.put("_inserver", account.domain);
        v.put("_easDomain", account.password);
        v.put("_username", account.certificate);
        // The password is stored through Account.scrambleString, not as entered.
        v.put("_password", Account.scrambleString(account.syncKey));
        v.put("_easSvrProtocol", account.statusText);
        v.put("_useSSLin", account.useSsl ? 1 : 0);
        v.put("_easHeartBeatInternal", account.syncInterval);
        v.put("_easDeviceID", account.contactsFolderId);
        v.put("_easDeviceType", account.calendarFolderId);
        v.put("_provider", account.packageName);
        v.put("_accountType", account.packageName);
        return v;
    }

    /**
     * Inserts the account row (_del 0: hidden from the mail app, neither live (-1) nor deleted (1),
     * until finalizeAccountSetup) and gives the account its id. True on success.
     */
    public static boolean saveAccount(Context context, ExchangeAccount account) {
        ContentValues v = toValues(account);
        // An account that already has an id is updated in place. _del stays as it is, so a live
        // account stays live and no default folders are added again.
        if (account.accountId > 0) {
            return context.getContentResolver().update(ContentUris.withAppendedId(MailUris.ACCOUNTS_URI, account.accountId), v, null, null) > 0;
        }
        v.put("_del", 0);
        // the row with its default folders (Inbox, Trash, Drafts, Outbox, Sent, ...), which the
        // first folder sync updates in place
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // The account insert must stay first in ops, because the new row's uri is read from result
        // [0].
        ops.add(ContentProviderOperation.newInsert(MailUris.ACCOUNTS_URI).withValues(v).build());
        CollectionManager.createDefaultFolders(ops, 0, 0);
        Uri uri;
        try {
            uri = context.getContentResolver().applyBatch(MailUris.ACCOUNTS_URI.getAuthority(), ops)[0].uri;
        } catch (Exception e) {
            // On failure accountId keeps its old value, so the caller can tell that nothing was
            // saved.
            return false;
        }
        account.accountId = ContentUris.parseId(uri);
        // The alias is keyed by the row id, so it can only be written once the id is known.
        setInboxFolderId(context, account.accountId, account.inboxFolderId);
        return true;
    }

    /** Writes the account's settings to its row; with notify the account cache is dropped. */
    public static void updateAccountRecord(Context context, ExchangeAccount account, boolean notify) {
        saveAccount(context, account);
        // saveAccount writes the alias only for a new row, so an existing account's alias is
        // written here.
        setInboxFolderId(context, account.accountId, account.inboxFolderId);
        if (notify) {
            clearAccountCache(context);
        }
    }

    public static void saveAccountRecord(Context context, ExchangeAccount account, boolean notify) {
        updateAccountRecord(context, account, notify);
    }

    /** Setup is done: the row becomes a live account. */
    public static void finalizeAccountSetup(Context context, long accountId) {
        ContentValues v = new ContentValues();
        v.put("_del", -1);
        context.getContentResolver().update(ContentUris.withAppendedId(MailUris.ACCOUNTS_URI, accountId), v, null, null);
        clearAccountCache(context);
    }

    /** Makes the account the default one. */
    public static void notifyAccountChanged(Context context, ExchangeAccount account) {
        ContentValues none = new ContentValues();
        // Every row loses the default flag first, then this one gets it. In the other order, the
        // second update would clear the new default too.
        none.put("_defaultaccount", 0);
        context.getContentResolver().update(MailUris.ACCOUNTS_URI, none, null, null);
        ContentValues v = new ContentValues();
        v.put("_defaultaccount", 1);
        context.getContentResolver().update(ContentUris.withAppendedId(MailUris.ACCOUNTS_URI, account.accountId), v, null, null);
        clearAccountCache(context);
    }

    /** The mail app reloads its accounts and recounts them. */
    public static void clearAccountCache(Context context) {
        // -1 leaves the count unknown, so the mail app counts its accounts again.
        SharedPreferencesUtil.setAccountCount(context, -1);
        context.getContentResolver().notifyChange(MailUris.ACCOUNTS_URI, null);
    }

    public static void refreshAccounts(Context context) {
        clearAccountCache(context);
    }

    /** Marks the row deleted while the account's data is removed. */
    public static void beforeDeleteAccount(Context context, long accountId) {
        ContentValues v = new ContentValues();
        v.put("_del", 1);
        context.getContentResolver().update(ContentUris.withAppendedId(MailUris.ACCOUNTS_URI, accountId), v, null, null);
    }

    /** Removes the account's mail, folders and row. */
    public static void afterDeleteAccount(Context context, ExchangeAccount account) {
        // Deletion runs from the parts up to the account row, and the client certificate alias
        // goes too.
        String[] args = {String.valueOf(account.accountId)};
        context.getContentResolver().delete(MailProviderContract.parts, "_account=?", args);
        context.getContentResolver().delete(MailProviderContract.messages, "_account=?", args);
        context.getContentResolver().delete(MailProviderContract.mailboxes, "_account=?", args);
        context.getContentResolver().delete(ContentUris.withAppendedId(MailUris.ACCOUNTS_URI, account.accountId), null, null);
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("cert_" + account.accountId).apply();
        clearAccountCache(context);
    }

    /** Drops the account's synced mail and folder state, so the next sync starts over. */
    public static void clearAccountData(Context context, ExchangeAccount account, boolean keepFolders) {
        String[] args = {String.valueOf(account.accountId)};
        context.getContentResolver().delete(MailProviderContract.parts, "_account=?", args);
        context.getContentResolver().delete(MailProviderContract.messages, "_account=?", args);
        // With keepFolders the mailbox rows stay and only the mail is dropped.
        if (!keepFolders) {
            context.getContentResolver().delete(MailProviderContract.mailboxes, "_account=?", args);
        }
    }

    /** The system account of the Exchange account exists (it is added when missing). */
    public static void ensureSyncAccount(Context context, ExchangeAccount account) {
        android.accounts.Account a = EasCommonUtil.toAndroidAccount(account);
        AccountManager am = AccountManager.get(context);
        // Names are compared exactly, and only within the system account's type.
        for (android.accounts.Account existing : am.getAccountsByType(a.type)) {
            if (existing.name.equals(a.name)) {
                return;
            }
        }
        // The account is added with no password and no user data.
        am.addAccountExplicitly(a, null, null);
    }

    public static void prepareAccount(Context context, ExchangeAccount account) {
        ensureSyncAccount(context, account);
    }

    /** The client certificate alias of the account ("" for none). */
    public static String getInboxFolderId(Context context, long accountId) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("cert_" + accountId, "");
    }

    private static void setInboxFolderId(Context context, long accountId, String alias) {
        // A null alias is stored as "", which reads back the same as no alias.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("cert_" + accountId, alias == null ? "" : alias).apply();
    }

    /** The id of the Exchange account of that address, or -1. */
    public static long getAccountId(Context context, String accountName) {
        // When more than one row has the address, the first matching row wins. -1 is also returned
        // when the query fails.
        Cursor c = context.getContentResolver().query(MailUris.ACCOUNTS_URI, new String[] {"_id"},
                "_protocol=4 AND _emailaddress=?", new String[] {accountName}, null);
        if (c == null) {
            return -1L;
        }
        try {
            return c.moveToFirst() ? c.getLong(0) : -1L;
        } finally {
            c.close();
        }
    }

    public static int colorFromIndex(int index) {
        // Example: index 10 gives COLORS[10 % 8], the third color, and -3 gives COLORS[3].
        return COLORS[Math.abs(index) % COLORS.length];
    }

    public static int getAccountColor(Context context, long accountId) {
        Cursor c = context.getContentResolver().query(ContentUris.withAppendedId(MailUris.ACCOUNTS_URI, accountId),
                new String[] {"_colorIdx"}, null, null, null);
        // A missing row or a failed query gives index 0, the first color.
        int index = 0;
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    index = c.getInt(0);
                }
            } finally {
                c.close();
            }
        }
        return colorFromIndex(index);
    }

    /** Whether auto sync is on for the device. */
    public static boolean isAccountSyncSupported(Context context) {
        // This is the device-wide auto-sync switch; the context is not used.
        return android.content.ContentResolver.getMasterSyncAutomatically();
    }

    /** Forgets the account a setup wizard left half done. */
    public static void clearWizardAccount(Context context) {
        // Removes every Exchange row still at _del 0, which is every unfinished setup, not only
        // the latest.
        context.getContentResolver().delete(MailUris.ACCOUNTS_URI, "_protocol=4 AND _del=0", null);
    }
}
