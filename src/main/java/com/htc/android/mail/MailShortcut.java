/*
 * Publishes home screen shortcuts that open an account's mail list. The activity answers a
 * launcher's ACTION_CREATE_SHORTCUT request with an intent for the default account, or otherwise
 * just opens that list, and it finishes either way. The static helpers all go through publish,
 * which builds a label from the account's display name and unread count and adds a dynamic
 * shortcut with the id "account_<accountId>". shownLabels remembers the last label of each
 * account, so an unchanged label is not published again when checkCache is set.
 */
package com.htc.android.mail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Bundle;

import com.htc.android.mail.provider.MailProviderUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Home screen shortcuts to the mail list of an account. The activity answers the launcher's
 * "create shortcut" request (the default account's inbox); the static helpers keep one app
 * shortcut per account with its number of unread mails.
 */
public class MailShortcut extends Activity {

    /**
     * Guarded by synchronizing on the map itself. An entry is written before the shortcut is
     * added, so a publish that then fails still leaves its label recorded.
     */
    private static final Map<Long, String> shownLabels = new HashMap<Long, String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long accountId = MailProviderUtil.getDefaultAccountId(this);
        Intent target = MailUtils.createAccountIntent(this, accountId);
        // Any other action opens the default account's list directly. finish runs in both
        // branches, so the activity itself shows nothing.
        if (Intent.ACTION_CREATE_SHORTCUT.equals(getIntent().getAction())) {
            Intent result = new Intent();
            result.putExtra(Intent.EXTRA_SHORTCUT_INTENT, target);
            result.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
            result.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                    Intent.ShortcutIconResource.fromContext(this, R.drawable.icon_launcher_mail));
            setResult(RESULT_OK, result);
        } else {
            startActivity(target);
        }
        finish();
    }

    private static String label(Context context, Account account, boolean withCount) {
        String name = account.getDisplayName(context);
        if (name == null) name = "";
        // The mailbox id Long.MAX_VALUE - 5 is the one getUnreadCount treats as all of the
        // account's mailboxes. With the name "Work" and 3 unread mails the label is "Work (3)";
        // with 0 unread, or with withCount false, it is "Work".
        int unread = withCount ? MailUtils.getUnreadCount(context, account.getAccountId(), 9223372036854775802L) : 0;
        return unread > 0 ? name + " (" + unread + ")" : name;
    }

    private static void publish(Context context, long accountId, boolean withCount, boolean checkCache) {
        ShortcutManager sm = context.getSystemService(ShortcutManager.class);
        Account account = AccountPool.AccountLookup.getAccountById(context, accountId);
        // Without a ShortcutManager or a known account, or for a system account, nothing is
        // published and shownLabels stays as it was.
        if (sm == null || account == null || account.isSystemAccount()) return;
        String text = label(context, account, withCount);
        synchronized (shownLabels) {
            if (checkCache && text.equals(shownLabels.get(accountId))) return;
            shownLabels.put(accountId, text);
        }
        Intent intent = MailUtils.createAccountIntent(context, accountId);
        // Adding a shortcut whose id is already in use replaces it, so each account keeps one
        // shortcut. An empty label falls back to the app name.
        ShortcutInfo info = new ShortcutInfo.Builder(context, "account_" + accountId)
                .setShortLabel(text.length() > 0 ? text : context.getString(R.string.app_name))
                .setIcon(Icon.createWithResource(context, R.drawable.icon_launcher_mail))
                .setIntent(intent)
                .build();
        try {
            sm.addDynamicShortcuts(Collections.singletonList(info));
        } catch (IllegalArgumentException | IllegalStateException e) {
            // Failures are only logged; callers get no error.
            Logger.warn("MailShortcut", "shortcut of " + accountId + ": " + e);
        }
    }

    /** The account's shortcut shows its unread mails. */
    public static void updateShortcut(Context context, long accountId, boolean checkCache) {
        publish(context, accountId, true, checkCache);
    }

    public static void updateShortcut(Context context, long accountId) {
        updateShortcut(context, accountId, true);
    }

    public static void refresh(Context context, long accountId) {
        updateShortcut(context, accountId, true);
    }

    /** The unread mails were seen: the shortcut shows the account only. */
    public static void clearShortcut(Context context, long accountId) {
        publish(context, accountId, false, true);
    }

    /** Shortcuts of every account. */
    public static void updateAppShortcut(Context context, boolean checkCache) {
        AccountPool pool = AccountPool.AccountLookup.getAccountPool(context);
        if (pool == null) return;
        for (Account account : pool.getAccounts(context)) {
            publish(context, account.getAccountId(), true, checkCache);
        }
    }

    /** The shortcut of a removed account now opens another one. */
    public static void updateMailShortcutNewId(Context context, long oldAccountId, long newAccountId) {
        ShortcutManager sm = context.getSystemService(ShortcutManager.class);
        if (sm != null) {
            sm.removeDynamicShortcuts(Collections.singletonList("account_" + oldAccountId));
        }
        synchronized (shownLabels) {
            shownLabels.remove(oldAccountId);
        }
        // checkCache false forces a publish for the new account even when its label matches the
        // cached one.
        updateShortcut(context, newAccountId, false);
    }
}
