/*
 * Hosts a FolderSyncListFragment for one mail account, identified by the intent's data URI, under
 * a custom action bar and overlap layout. onCreate and onResume both derive the account id from
 * the URI. Each finishes the activity and clears valid when the URI is missing, when
 * Account.isPendingDelete returns false, or when the account is absent from the pool or has delete
 * flag 1. The listener registered through setCallback gets key events first and saveChanges on
 * pause while valid holds. The back-up button asks it to discard before finishing. The class also
 * answers WidgetIntentProvider queries for the intent, account id, end time and action bar.
 */
package com.htc.android.mail.setting;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ContentUris;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.R;
import com.htc.android.mail.accountsettings.FolderSyncListFragment;
import com.htc.android.mail.activity.MailActivity;
import com.htc.android.mail.util.ActivityEventListener;
import com.htc.android.mail.util.WidgetIntentProvider;
import com.htc.android.mail.widget.MailActionBarExt;
import com.htc.android.mail.widget.MailOverLapLayout;

public class FolderSyncSettings extends MailActivity implements WidgetIntentProvider {

    /**
     * setCallback casts its argument to this type, so registering any other ActivityEventListener
     * throws ClassCastException there.
     */
    public static interface FolderSyncCallback extends ActivityEventListener {
        void saveChanges();
        void discardChanges();
    }

    /**
     * Stays -1 until a data URI is parsed; onResume parses it again on every resume.
     */
    private long                accountId = -1;
    /**
     * Cleared on each failed account check before finish(); onPause saves only while it is still
     * true, so nothing is saved for a missing or deleted account.
     */
    private boolean             valid = true;

    private MailActionBarExt    titleBar;
    private MailOverLapLayout   overlapLayout;

    /**
     * Package-private so FolderSyncBackListener can reach it; null until setCallback runs.
     */
    FolderSyncCallback callback;
    private View.OnClickListener backClickListener = new FolderSyncBackListener(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DebugFlags.debugLog) Logger.debug("FolderSyncSettings", "onCreate()");
        setContentView(R.layout.main_fragment_container);
        Uri uri = getIntent().getData();
        // Without a URI there is no account id. The activity ends before any fragment or action
        // bar is built, leaving overlapLayout and titleBar null.
        if (uri == null){
            valid = false;
            finish();
        } else {
            // parseId reads the URI's last path segment as a long; a non-numeric segment throws
            // NumberFormatException, which is not caught here.
            accountId = ContentUris.parseId(uri);

            // Setup continues only when isPendingDelete returns true for this id.
            if (!Account.isPendingDelete (this, accountId)) {
                valid = false;
                finish();
            } else {
                //if account is deleted, finish
                Account account = AccountPool.Holder.getAccount(this, accountId);
                // Even then, the account must be in the pool and its delete flag must not be 1.
                if (account == null || account.getDeleteFlag() == 1) {

                    valid = false;
                    finish();
                } else {
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    // A new fragment is added on every create. onSaveInstanceState drops the saved
                    // fragment state, so a recreated activity does not also restore the old
                    // fragment.
                    fragmentTransaction.add(R.id.fragmentContainer, new FolderSyncListFragment());
                    fragmentTransaction.commit();

                    setupActionBar();
                    overlapLayout = (MailOverLapLayout) findViewById(R.id.overlap);
                    overlapLayout.setInsetActionBar(true);
                    overlapLayout.setFitsSystemWindows(true);
               }
           }
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Null when onCreate finished early, so the refresh is skipped.
        if (overlapLayout != null) {
            overlapLayout.refreshLayout();
        }
    }

	@Override
    protected final void onResume() {
        super.onResume();
        if (DebugFlags.debugLog) Logger.debug("FolderSyncSettings", "onResume()");
        // Repeats onCreate's checks on each resume because the account can be deleted while the
        // activity is in the background. Only valid and finish() are affected; nothing is rebuilt
        // here.
        Uri uri = getIntent().getData();
        // if account is deleted or accountId is removed, finish
        if (uri == null){
            valid = false;
            finish();
        } else {
            accountId = ContentUris.parseId(uri);

            if (!Account.isPendingDelete (this, accountId)) {
                valid = false;
                finish();
            } else {
                //if account is deleted, finish
                Account account = AccountPool.Holder.getAccount(this, accountId);
                if (account == null || account.getDeleteFlag() == 1) {
                    valid = false;
                    finish();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (DebugFlags.debugLog) Logger.debug("FolderSyncSettings", "onPause()");
        // FolderSyncBackListener discards and then calls finish(), which pauses the activity. On
        // that path this save runs after the discard.
        if (valid) {
            if (callback != null) {
                callback.saveChanges();
            }
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The "android:fragments" entry holds the framework's saved fragment state; removing it
        // prevents a restored FolderSyncListFragment alongside the one onCreate adds.
        if(outState.getParcelable ("android:fragments")!=null){
            outState.remove("android:fragments");
        }
    }
    
    @Override
    protected final void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public Intent getIntent2(){
        return getIntent();        
    }
    @Override
    public long getAccountId(){
        // The account id is the data URI's last segment; for example, data URI
        // ".../12" gives 12.
        return accountId ;
    }
    @Override
    public long getEndTime(){
        return 0 ;
    }
    @Override
    public MailActionBarExt getWidget(){
        return titleBar ;        
    }
    /**
     * Reached only from onCreate's success branch, so getWidget returns null when the activity
     * finished early.
     */
    private void setupActionBar(){
        titleBar = new MailActionBarExt(this, getActionBar());
        titleBar.configureActionBar();

        titleBar.setBackUpListener(backClickListener);
        titleBar.setPrimaryText(R.string.account_detail_fetch_mail_sync_option_title);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean eatKeyEvent = false;
        if (callback != null) {
            // The callback sees each key first. Its answer is only logged, and the event then goes
            // to the superclass handler either way.
            eatKeyEvent = callback.onKeyEvent(keyCode, event);
            if (DebugFlags.debugLog) {
                Logger.debug("FolderSyncSettings", "fragment handle keyEvent: " + eatKeyEvent + ", keyCode: " + keyCode);
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void setCallback(ActivityEventListener callback) {
        this.callback = (FolderSyncCallback)callback;
    }
}
