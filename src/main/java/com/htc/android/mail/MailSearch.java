/*
 * Hosts a search screen whose behaviour comes entirely from a handler chosen by account type.
 * onCreate reads the accountID extra, looks the account up and picks the IMAP handler or the EAS
 * handler. With no account or no matching handler, the activity finishes. Lifecycle, result,
 * context-menu and key callbacks are then forwarded to that handler when it exists. Context-menu
 * and key events fall back to the base class when the handler does not consume them.
 */
package com.htc.android.mail;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

import com.htc.android.mail.activity.MailActivity;
import com.htc.android.mail.search.ActivityEvents;
import com.htc.android.mail.search.EasSearchActionHandler;
import com.htc.android.mail.search.ImapSearchActionHandler;

public class MailSearch extends MailActivity
{

    /**
     * Stays null when onCreate ends early, which is why every forwarding method checks it first.
     */
    private ActivityEvents search = null;
    
    private static boolean debug = DebugFlags.debugLog;

    @Override
    protected void onCreate(Bundle b)
    {
        super.onCreate(b);

        // Get the starting intent
        Intent intent = getIntent();
        // Defaults to -1 when the extra is absent.
        long account_id = intent.getLongExtra("accountID", -1);
        if(debug) {
            Logger.debug("MailSearch","onCreate>" + account_id);
        }
        // Retrieve current account instance
        Account acc = AccountPool.AccountLookup.getAccountById(this, account_id);

        if (acc == null)
        {
            Logger.error("MailSearch", "onCreate error: no account");
            // finish() does not leave onCreate; the else branch is what keeps search from being
            // set up.
            finish();
        }
        else
        {
            // The IMAP check runs first, so an account that reports both types gets the IMAP
            // handler.
            if (acc.isImapType())
            {
                search = new ImapSearchActionHandler(this, acc);
            }
            else if (acc.isSpecialType())
            {
                search = new EasSearchActionHandler(this, acc);
            }
            if (search == null)
            {
                Logger.error("MailSearch", "onCreate: mSearch is null");
                finish();
            }
            else
            {
                search.onCreate(b);
            }
        }
    }

    /**
     * State saving is delegated only to the handler; the base implementation is not called here.
     */
    @Override
    protected final void onSaveInstanceState(Bundle outState)
    {
        if (search != null)
        {
            search.onSaveInstanceState(outState);
        }
    }

    @Override
    protected final void onDestroy()
    {
        super.onDestroy();
        if (search != null)
        {
            search.onDestroy();
        }
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        if (search != null){
            search.onPause();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (search != null){
            search.onResume();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if (search != null)
        {
            search.onConfigurationChanged(newConfig);
        }
    }
    
    @Override
    protected void onActivityResult(int req, int res, Intent data)
    {
        if (search != null)
        {
            // The result goes only to the handler; the base implementation is not called.
            search.onActivityResult(req, res, data);
        }
    }
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo contextInfo)
    {
        if (search != null)
        {
            search.onCreateContextMenu(menu, v, contextInfo);
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handledEvent = false;
        if (search != null)
        {
            // Context-menu selections go to the handler's onOptionsItemSelected. When that returns
            // false, the base activity handles the item.
            handledEvent = search.onOptionsItemSelected(item);
        }

        return (!handledEvent) ? super.onContextItemSelected(item) : handledEvent;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean handledEvent = false;
        if (search != null)
        {
            handledEvent = search.onKeyDown(keyCode, event);
        }

        // Keys the handler does not consume fall through to the base class, so default key
        // handling such as Back still applies.
        return (!handledEvent) ? super.onKeyDown(keyCode, event) : handledEvent;
    }
}
