/*
 * Hosts an AccountDetailFragment2 for the account named by the intent's data URI, with a titled
 * action bar and overlap layout. onCreate and onResume both parse the account id from the URI.
 * Each finishes when the URI is missing or Account.isPendingDelete returns false. No account-pool
 * lookup or delete-flag check is made here, and there is no valid flag or save on pause.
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
import com.htc.android.mail.R;
import com.htc.android.mail.accountsettings.AccountDetailFragment2;
import com.htc.android.mail.activity.MailActivity;
import com.htc.android.mail.util.ActivityEventListener;
import com.htc.android.mail.util.WidgetIntentProvider;
import com.htc.android.mail.widget.MailActionBarExt;
import com.htc.android.mail.widget.MailOverLapLayout;

public class MiscSettings extends MailActivity implements WidgetIntentProvider {
    private ActivityEventListener callback;
    /**
     * Package-private so MiscSettingsBackListener logs under it.
     */
    String logTag = "MiscSettings";
    private long     accountId = -1;

    private MailActionBarExt titleBar = null;
    private MailOverLapLayout overlapLayout;
    private boolean   resumed = false;

    private View.OnClickListener backClickListener = new MiscSettingsBackListener(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_fragment_container);
        Uri uri = getIntent().getData();         
        // A missing URI finishes before any UI is built, leaving overlapLayout and titleBar null.
        if (uri == null){
            finish();
        } else {
            // Reads the last path segment as a long; a non-numeric segment throws
            // NumberFormatException, which is not caught here.
            accountId = ContentUris.parseId(uri); 
            //if account is deleted, finish
            if (!Account.isPendingDelete(this, accountId)) {
                finish();
            } else {
            
	            FragmentManager    fragmentManager    = getFragmentManager();
	            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
	            fragmentTransaction.add(R.id.fragmentContainer, new AccountDetailFragment2());
	            fragmentTransaction.commit();
	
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
        // Drops saved fragment state so recreation yields only the AccountDetailFragment2 that
        // onCreate adds.
        if(outState.getParcelable ("android:fragments")!=null){
            outState.remove("android:fragments");
        }
    }
    
    @Override
    protected final void onResume() {
        super.onResume();
        resumed = true;
         // Re-parses the URI on each resume and repeats the isPendingDelete check, since the
         // account can change while the activity is paused.
         Uri uri = getIntent().getData();
         // if account is deleted or accountId is removed, finish
         if (uri == null)
             finish();
         else {
             accountId = ContentUris.parseId(uri);
             if(!Account.isPendingDelete(this, accountId))
                 finish();
         }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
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
    @Override
    public MailActionBarExt getWidget(){
        return titleBar ;        
    }
    /**
     * Reached only from onCreate's success branch.
     */
    private void setupActionBar(){
        titleBar = new MailActionBarExt(this, getActionBar());
        titleBar.configureActionBar();
        
        titleBar.setBackUpListener(backClickListener);
        titleBar.setPrimaryText(R.string.misc_title);
    }

    @Override
    public void setCallback(ActivityEventListener callback) {
        this.callback = callback;
    }
}
