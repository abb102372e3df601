/*
 * Hosts a ReceiveSendSettingFragment for the account named by the intent's data URI, with an
 * action bar whose title depends on the account's protocol. onCreate and onResume apply the same
 * three checks: the URI is present, Account.isPendingDelete returns true, and the account is in
 * the pool without delete flag 1. On any failure they clear valid and finish. The callback, cast
 * to ReceiveSendCallback in setCallback, gets saveChanges in onPause while valid and receives
 * forwarded activity results.
 */
package com.htc.android.mail.setting;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ContentUris;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.R;
import com.htc.android.mail.accountsettings.ReceiveSendSettingFragment;
import com.htc.android.mail.activity.MailActivity;
import com.htc.android.mail.util.ActivityEventListener;
import com.htc.android.mail.util.WidgetIntentProvider;
import com.htc.android.mail.widget.MailActionBarExt;
import com.htc.android.mail.widget.MailOverLapLayout;

public class ReceiveSendSettings extends MailActivity implements WidgetIntentProvider {

    /**
     * setCallback casts to this type, so any other listener throws ClassCastException there.
     */
    public static interface ReceiveSendCallback extends ActivityEventListener {
        void saveChanges();
    }
    private ReceiveSendCallback   callback;
    private long     accountId = -1;
    /**
     * Cleared on every failed account check; onPause saves only while it is true.
     */
    private boolean  valid = true;

    private MailActionBarExt titleBar = null;
    private MailOverLapLayout overlapLayout;
    private boolean   resumed = false;

    private View.OnClickListener backClickListener = new ReceiveSendBackListener(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_fragment_container);
        Uri uri = getIntent().getData();         
        // A missing URI finishes before the fragment or action bar exist.
        if (uri == null){
            valid = false;
            finish();
        } else {
            accountId = ContentUris.parseId(uri); 
            // Setup continues only when isPendingDelete returns true for the id.
            if (!Account.isPendingDelete (this, accountId)){
                valid = false;
                finish();
            } else {
                //if account is deleted, finish
                Account account = AccountPool.Holder.getAccount(this, accountId);
                // The account must also be in the pool with a delete flag other than 1.
                if (account == null || account.getDeleteFlag() == 1) {
                    valid = false;
                    finish();
                } else {
	                FragmentManager    fragmentManager    = getFragmentManager();
	                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
	                fragmentTransaction.add(R.id.fragmentContainer, new ReceiveSendSettingFragment());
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
        if (overlapLayout != null) {
            overlapLayout.refreshLayout();
        }
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Drops saved fragment state so recreation shows only the fragment onCreate adds.
        if(outState.getParcelable ("android:fragments")!=null){
            outState.remove("android:fragments");
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Repeats all three checks on each resume because the account can be removed while in the
        // background. Only valid and finish() are affected; nothing is rebuilt.
        Uri uri = getIntent().getData();
        if (uri == null){
            valid = false;
            finish();
        } else {
            accountId = ContentUris.parseId(uri); 
            if (!Account.isPendingDelete (this, accountId)){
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
    protected void onActivityResult (int requestCode, int resultCode, Intent data){
        // Forwards results of requests started from this activity to the callback.
        callback.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    protected final void onPause() {
        super.onPause();
        resumed = false;
        // onPause is final, so subclasses cannot bypass this valid-gated save.
        if (valid) {
            callback.saveChanges();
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
        return accountId ;
    }
    @Override
    public long getEndTime(){
        return 0 ;
    }
    /**
     * Always returns null, even though setupActionBar builds a title bar.
     */
    @Override
    public MailActionBarExt getWidget(){        
        return null ;        
    }
    private void setupActionBar(){
        // Looks the account up again instead of reusing onCreate's. If it is gone now, titleBar
        // stays null and no back listener is attached.
        Account account = AccountPool.Holder.getAccount(this, accountId);
        if(account!=null){
            titleBar = new MailActionBarExt(this, getActionBar());
            titleBar.configureActionBar();
            
            titleBar.setBackUpListener(backClickListener);
            // For example, an account whose protocol value is 6 gets text_receive_settings as its
            // title; any other value gets receive_send_title.
            int priTitle =  (account.getProtocol() == 6 ? R.string.text_receive_settings : R.string.receive_send_title);
            titleBar.setPrimaryText(priTitle);
        }
    }

    @Override
    public void setCallback(ActivityEventListener callback) {
        this.callback =(ReceiveSendCallback) callback;
    }
}
