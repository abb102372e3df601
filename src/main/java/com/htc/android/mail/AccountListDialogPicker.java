/*
 * Shows the mail accounts in a selection dialog over a transparent, untitled window, and loads the
 * account cursor off the UI thread. onCreate reads four boolean filters from the intent extras,
 * records the stored account count and starts an AccountLoadTask. onResume starts a new task when
 * the stored count has changed, and onDestroy cancels the task. The task fills the shared
 * accountCursor, then binds it to the adapter and opens the dialog on the UI thread. getItemId
 * maps a row position to an account id from the same cursor.
 */
package com.htc.android.mail;

import android.content.Intent;
import android.database.MatrixCursor;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;

import com.htc.android.mail.activity.TranslucentActivity;
import com.htc.android.mail.util.AccountListCursorUtil;
import com.htc.android.mail.util.SharedPreferencesUtil;
import com.htc.android.mail.widget.SeparatorCursorAdapter;
import com.htc.lib1.popup.widget.SelectionDialog;

public class AccountListDialogPicker extends TranslucentActivity {

    private static boolean debugLog = DebugFlags.debugLog;
    private MatrixCursor accountCursor;
    private boolean showSeparateAccountOnly;
    private boolean showExchangeOnly;
    private boolean excludeWindowsLiveAccount;
    private String tag = "AccountListDialogPicker";
    private AccountLoadTask loadTask = null;
    private SeparatorCursorAdapter accountAdapter = null;
    private boolean editAccount = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // An alpha of 0 makes the window background fully transparent, so only the dialog shows.
        ColorDrawable cd = new ColorDrawable(0x00000000);
        getWindow().setBackgroundDrawable(cd);

        Intent intent = getIntent();
        showExchangeOnly = intent.getBooleanExtra("show_exchange_only", false);
        excludeWindowsLiveAccount = intent.getBooleanExtra("exclude_windows_live_account", false);
        showSeparateAccountOnly = intent.getBooleanExtra("show_separate_account_only", false);
        editAccount = intent.getBooleanExtra("editaccount", false);

        // The adapter starts with no cursor; AccountLoadTask hands it one through changeCursor
        // once loading finishes.
        accountAdapter = new SeparatorCursorAdapter(null, AccountListDialogPicker.this);
        accountCount = SharedPreferencesUtil.getAccountCount(this);

        loadTask = new AccountLoadTask();
        loadTask.execute();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // accountCount is set in onCreate, so a later resume reloads when the number has changed.
        if (accountCount != -1) {
            final int tempCount = SharedPreferencesUtil.getAccountCount(this);
            if (accountCount != tempCount) {
                if (debugLog)
                    Logger.debug(tag, "account number changed");
                // Cancelling a task that is still running keeps its onPostExecute from firing, so
                // the stale load opens no dialog of its own.
                loadTask.cancel(true);
                accountCount = tempCount;
                loadTask = new AccountLoadTask();
                loadTask.execute();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here stops a load that finishes after destruction from opening the dialog on
        // this activity.
        loadTask.cancel(true);
    }

    class AccountLoadTask extends AsyncTask<Void, Void, Void> {
        final AccountListDialogPicker activity = AccountListDialogPicker.this;

        @Override
        protected Void doInBackground(Void... params) {

            // Runs on a background thread; the cursor is stored in the field so that
            // showAccountDialog can read it on the UI thread.
            accountCursor = AccountListCursorUtil.getAccountListCursorWithoutFolder(
                    getApplicationContext(), editAccount, showSeparateAccountOnly, showExchangeOnly,
                    excludeWindowsLiveAccount);

            // Only a cursor with exactly one account row triggers an adapter refresh; a null
            // cursor or any other count skips it.
            if (accountCursor != null && accountCursor.getCount() == 1) {
                accountAdapter.requestRefresh();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            showAccountDialog(result);
        }

        protected void showAccountDialog(Void result) {
            accountAdapter.changeCursor(accountCursor);
            accountAdapter.setDarkMode(false);
            SelectionDialog.Builder builder = new SelectionDialog.Builder(AccountListDialogPicker.this);
            builder.setTitle(R.string.account_select);
            builder.setAdapter(accountAdapter, new AccountPickerOkListener(this));
            builder.setOnCancelListener(new AccountPickerCancelListener(this));

            builder.show();
        }

    }

    /**
     * Returns -1 when the cursor is null or empty, or when position is greater than the row count.
     */
    final long getItemId(int position) {
        if (accountCursor == null || accountCursor.getCount() <= 0
                || accountCursor.getCount() < position)
            return -1;

        long accountId = -1;
        // Position 0 maps to 0 without reading the cursor unless showSeparateAccountOnly or
        // editAccount is set. For example, with both flags false, position 0 gives 0 and position
        // 2 gives the _id of row 2.
        if (showSeparateAccountOnly || editAccount || position != 0) {
            accountCursor.moveToPosition(position);
            accountId = accountCursor.getLong(accountCursor.getColumnIndex("_id"));
        } else {
            accountId = 0;
        }

        return accountId;
    }

    /**
     * -1 means that no count has been recorded yet. onResume skips the reload check while the
     * field holds -1, which also happens if getAccountCount itself returns -1.
     */
    private int accountCount = -1;
}
