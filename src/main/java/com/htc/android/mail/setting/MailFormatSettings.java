/*
 * Hosts an AccountDetailFragment for the account named by the intent's data URI, with a titled
 * action bar, an overlap layout and a receiver for media mount and removal broadcasts. onCreate
 * validates the account, then builds the UI and registers the receiver only on success; onDestroy
 * unregisters it. The callback set through setCallback gets saveChanges on pause, storage-change
 * notices from MailFormatReceiver and forwarded activity results. valid records whether the
 * account checks passed and gates the save and the RESULT_OK reply.
 */
package com.htc.android.mail.setting;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.R;
import com.htc.android.mail.accountsettings.AccountDetailFragment;
import com.htc.android.mail.activity.MailActivity;
import com.htc.android.mail.util.ActivityEventListener;
import com.htc.android.mail.util.WidgetIntentProvider;
import com.htc.android.mail.widget.MailActionBarExt;
import com.htc.android.mail.widget.MailOverLapLayout;

public class MailFormatSettings extends MailActivity implements WidgetIntentProvider {
    public static interface MailFormatCallback extends ActivityEventListener {
        void saveChanges();
        void onStorageChanged();
    }
    /**
     * Package-private so MailFormatBackListener and MailFormatReceiver log under the same tag.
     */
    String logTag = "MailFormatSettings";
    /**
     * Package-private so MailFormatReceiver can notify it; setCallback casts its argument to
     * MailFormatCallback.
     */
    MailFormatCallback callback;

    private long     accountId = -1;
    private boolean  valid = true;

    private MailActionBarExt titleBar = null;
    private MailOverLapLayout overlapLayout;
    private boolean   resumed = false;
    /**
     * Lets onDestroy unregister only a receiver that was registered. Context.unregisterReceiver
     * throws IllegalArgumentException otherwise, and registration is skipped whenever onCreate
     * finishes early.
     */
    private boolean   receiverRegistered = false;

    private View.OnClickListener backClickListener = new MailFormatBackListener(this);

    @Override
    protected final void onResume() {
        super.onResume();
        // This check does not re-read the URI. It uses the id stored by onCreate, which is still
        // -1 if the URI was missing, and finishes unless isPendingDelete returns true.
        resumed = true;
        // if account is deleted or accountId is removed, finish
        if (!Account.isPendingDelete(this, accountId)) {
            valid = false;
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_fragment_container);
        Uri uri = getIntent().getData();         
        // A missing URI leaves accountId at -1 and skips the fragment, receiver and action bar
        // setup.
        if (uri == null){
            if (DebugFlags.debugLog) Logger.debug(logTag, "bind null url>");
            valid = false;
            finish();
        } else {
            accountId = ContentUris.parseId(uri); 
            if (DebugFlags.debugLog) Logger.debug(logTag, "mAccountId>"+accountId + "," +uri);
            //if account is deleted, finish
            Account account = AccountPool.Holder.getAccount(this, accountId);
            // A missing account or delete flag 1 finishes before the receiver is registered, so
            // receiverRegistered stays false.
            if (account == null || account.getDeleteFlag() == 1) {
                valid = false;
                finish();
            } else {
                FragmentManager    fragmentManager    = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.fragmentContainer, new AccountDetailFragment());
                fragmentTransaction.commit();

                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction (Intent.ACTION_MEDIA_REMOVED);
                intentFilter.addAction (Intent.ACTION_MEDIA_UNMOUNTED);
                intentFilter.addAction (Intent.ACTION_MEDIA_MOUNTED);
                intentFilter.addAction (Intent.ACTION_MEDIA_SHARED);
                // Media broadcasts carry the mount point as a file: URI, and a filter with no data
                // scheme would not match intents that carry data.
                intentFilter.addDataScheme ("file");
                // mediaReceiver is initialised at its declaration, which runs during construction,
                // so it exists here even though it is declared at the end of the class.
                registerReceiver (mediaReceiver, intentFilter);
                receiverRegistered = true;

                setupActionBar();
                overlapLayout = (MailOverLapLayout) findViewById(R.id.overlap);
                overlapLayout.setInsetActionBar(true);
                overlapLayout.setFitsSystemWindows(true);
            }
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (overlapLayout != null) {
            overlapLayout.refreshLayout();
        }
    }
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Removing the saved fragment state stops the framework from restoring an
        // AccountDetailFragment on top of the new one onCreate adds.
        if(outState.getParcelable ("android:fragments")!=null){
            outState.remove("android:fragments");
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        // Only a valid activity saves and reports RESULT_OK to a caller that started it for a
        // result.
        if(valid) {
            callback.saveChanges();
            setResult(Activity.RESULT_OK);
        }
    }

    @Override
    protected final void onDestroy() {
        if (DebugFlags.debugLog) Logger.debug(logTag, "onDestroy>");
        super.onDestroy();
        if (receiverRegistered) {
            unregisterReceiver(mediaReceiver);
            receiverRegistered = false;
        }
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data){
        if (DebugFlags.debugLog) Logger.debug(logTag, "onActivityResult = "+requestCode+":"+resultCode);
        // Forwards results of requests started from this activity to the callback.
        callback.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public Intent getIntent2(){
        return getIntent();
    }
    @Override
    public long getAccountId(){
        return accountId ;
    }
    @Override
    public long getEndTime(){
        return -1 ;
    }
    @Override
    public MailActionBarExt getWidget(){
        return titleBar ;        
    }
    private void setupActionBar(){
        titleBar = new MailActionBarExt(this, getActionBar());
        titleBar.configureActionBar();
        
        titleBar.setBackUpListener(backClickListener);
        titleBar.setPrimaryText(R.string.display_setting_title);
    }
    @Override
    public void setCallback(ActivityEventListener callback) {
        this.callback = (MailFormatCallback)callback;
    }

    private BroadcastReceiver mediaReceiver = new MailFormatReceiver(this);
}
