package com.htc.android.mail.util;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.Mailbox;
import com.htc.android.mail.Mailboxs;
import com.htc.android.mail.R;
import com.htc.android.mail.provider.MailProviderContract;

import java.util.ArrayList;

/**
 * Rows of the account lists (the main screen's drop-down and the account picker), as shown by
 * SeparatorCursorAdapter and AccountListItem. Item type 0 is an account with its folder button,
 * -1 an account to pick, 1 a folder of the current account and 2 a separator; id Long.MAX_VALUE is
 * the "all accounts" row.
 */
public class AccountListCursorUtil {
    /**
     * The order must match the Object arrays given to addRow, since every row fills all eleven
     * columns by position.
     */
    static final String[] COLUMNS = { "_id", "_item_type", "_item_mode", "_concurrent_account", "_desc",
            "_emailaddress", "_count", "_defaultaccount", "_provider", "_protocol", "_colorIdx" };

    /**
     * build reads these by index: 0 id, 1 desc, 2 address, 3 default flag, 4 provider, 5 protocol,
     * 6 colour.
     */
    private static final String[] ACCOUNT_COLUMNS = { "_id", "_desc", "_emailaddress", "_defaultaccount",
            "_provider", "_protocol", "_colorIdx" };

    /** Number of accounts in the list built last. */
    private static int rowCount = 0;

    /**
     * The main screen's list: every account with its folder button, led by an "all accounts" row
     * when there are several, then the folders of accountId. The rows of accountId and mailboxId
     * are marked as the current ones.
     */
    public static MatrixCursor getAccountListCursorWithFolder(Context context, long accountId, long mailboxId) {
        // The all-accounts row is added here only when there is more than one account.
        MatrixCursor result = build(context, 0, accountId, false, false, true);
        // then a separator and the folders of the current account, item type 1 (mailboxId marked)
        Account account = AccountPool.AccountLookup.getAccount(context, accountId);
        // An unknown account gives no folders, but the separator row is still added.
        Mailboxs folders = account != null ? account.getMailboxs() : new Mailboxs();
        // Separator row: id -2, item type 2, and every other column blank or zero.
        result.addRow(new Object[] { -2L, 2, 0, 0, null, null, 0, 0, null, 0, 0 });
        for (int i = 0; i < folders.size(); i++) {
            Mailbox box = folders.get(i);
            // Folders with the no-select flag are left out.
            if (box.getNoSelect() == 0) {
                // In folder rows the fourth column marks the current folder rather than the
                // current account.
                result.addRow(new Object[] { box.getMailboxId(), 1, 0, box.getMailboxId() == mailboxId ? 1 : 0,
                        box.getShortDisplayName(), null, 0, 0, null, 0, 0 });
            }
        }
        return result;
    }

    /**
     * The account picker's list. Unless only separate accounts are wanted or an account is to be
     * edited, an "all accounts" row leads.
     */
    public static MatrixCursor getAccountListCursorWithoutFolder(Context context, boolean editAccount,
            boolean showSeparateAccountOnly, boolean showExchangeOnly, boolean excludeWindowsLiveAccount) {
        // The leading all-accounts row is dropped both for separate-only lists and when editing an
        // account.
        return build(context, -1, -1, showExchangeOnly, excludeWindowsLiveAccount,
                !showSeparateAccountOnly && !editAccount);
    }

    public static int getRowCount() {
        return rowCount;
    }

    private static MatrixCursor build(Context context, int itemType, long currentAccountId, boolean exchangeOnly,
            boolean excludeWindowsLive, boolean withAllAccounts) {
        MatrixCursor result = new MatrixCursor(COLUMNS);
        // Only accounts with _del equal to -1 are listed; unreadCount applies the same filter.
        StringBuilder selection = new StringBuilder("_del = ?");
        ArrayList<String> args = new ArrayList<String>();
        args.add("-1");
        if (exchangeOnly) {
            selection.append(" AND _protocol = ?");
            args.add("4");
        }
        if (excludeWindowsLive) {
            // NULL providers need their own test, since NULL != ? is never true in SQL and would
            // drop those rows.
            selection.append(" AND (_provider IS NULL OR _provider != ?)");
            args.add("WindowsLive");
        }
        Cursor accounts = context.getContentResolver().query(MailProviderContract.accounts, ACCOUNT_COLUMNS,
                selection.toString(), args.toArray(new String[args.size()]), "_id");
        // A failed query gives an empty cursor with no all-accounts row, and rowCount is reset to
        // 0.
        if (accounts == null) {
            rowCount = 0;
            return result;
        }
        try {
            int count = accounts.getCount();
            // The drop-down lists all accounts only when there is more than one; the picker's
            // leading row is always there, since its positions count on it.
            if (withAllAccounts && (itemType != 0 || count > 1)) {
                // This row is marked current only when currentAccountId is Long.MAX_VALUE.
                result.addRow(new Object[] { Long.MAX_VALUE, itemType, 0, currentAccountId == Long.MAX_VALUE ? 1 : 0,
                        context.getString(R.string.all_accounts), null, unreadCount(context, Long.MAX_VALUE), 0,
                        null, 0, 0 });
            }
            while (accounts.moveToNext()) {
                long id = accounts.getLong(0);
                result.addRow(new Object[] { id, itemType, 0, id == currentAccountId ? 1 : 0, accounts.getString(1),
                        accounts.getString(2), unreadCount(context, id), accounts.getInt(3), accounts.getString(4),
                        accounts.getInt(5), accounts.getInt(6) });
            }
            // rowCount counts accounts only, not the all-accounts row, the separator or folders.
            rowCount = count;
        } finally {
            accounts.close();
        }
        return result;
    }

    /**
     * Unread mails in the inbox of the account, or of all accounts for Long.MAX_VALUE.
     */
    private static int unreadCount(Context context, long accountId) {
        // Mailboxes of accounts whose _del is not -1 are left out, so the total matches the listed
        // accounts.
        String selection = "_defaultfolder = ? AND _account IN (SELECT _id FROM accounts WHERE _del = -1)";
        String[] args = { String.valueOf(Integer.MAX_VALUE) };
        if (accountId != Long.MAX_VALUE) {
            selection += " AND _account = ?";
            // Arguments follow the placeholder order: the _defaultfolder value first, then the
            // account id.
            args = new String[] { args[0], String.valueOf(accountId) };
        }
        Cursor c = context.getContentResolver().query(MailProviderContract.mailboxes,
                new String[] { "_unread_count" }, selection, args, null);
        // The sum runs over every matching mailbox, so the all-accounts total adds up all
        // accounts; it is 0 when the query fails.
        int unread = 0;
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    unread += c.getInt(0);
                }
            } finally {
                c.close();
            }
        }
        return unread;
    }
}
