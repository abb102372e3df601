/*
 * Hosts a MailSettingsFragment under the action bar and overlap layout, with both the data URI and
 * the account id optional. A URI whose id cannot be parsed ends the activity before any UI is
 * built; with no URI the id stays -1 and the fragment is shown anyway. onResume finishes the
 * activity only when Account.isPendingDelete rejects the id and the intent also lacks an accountId
 * extra. The callback set through setCallback receives forwarded activity results, and no save
 * runs on pause.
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
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.R;
import com.htc.android.mail.accountsettings.MailSettingsFragment;
import com.htc.android.mail.activity.MailActivity;
import com.htc.android.mail.util.ActivityEventListener;
import com.htc.android.mail.util.WidgetIntentProvider;
import com.htc.android.mail.widget.MailActionBarExt;
import com.htc.android.mail.widget.MailOverLapLayout;

public class MailPreferenceActivity extends MailActivity implements WidgetIntentProvider {
    /**
     * Accepts any ActivityEventListener without a cast; onActivityResult forwards to it.
     */
    private ActivityEventListener callback;
    /**
     * Stays -1 when the intent has no data URI.
     */
    private long mAccountId = -1;
    private Uri mData = null;
    /**
     * Static so MailPreferenceBackListener can log through the class name.
     */
    static String logTag = "MailPreferenceActivity";
    private MailActionBarExt titleBar = null;
    private MailOverLapLayout overlapLayout;
    private boolean   resumed = false;

    private View.OnClickListener backClickListener = new MailPreferenceBackListener(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_fragment_container);
        mData = getIntent().getData();
        
        // A null URI is allowed: parsing is skipped and setup continues with mAccountId -1.
        if (mData != null) {
            try
            {
                mAccountId = ContentUris.parseId(mData);
            }
            catch (UnsupportedOperationException e)
            {
                e.printStackTrace();
                if (DebugFlags.debugLog) Logger.error(logTag, "uri is not hierarchical URI, uri = "+ mData);
                // Either parse failure finishes and returns at once, so no fragment or action bar
                // is created.
                finish();
                return;
            }
            catch (NumberFormatException e)
            {
                // Long.parseLong rejects a last segment that is not a number, such as ".../abc".
                e.printStackTrace();
                if (DebugFlags.debugLog) Logger.error(logTag, "uri parse accountId fail, uri = "+ mData);
                finish();
                return;
            }
        }

        if (DebugFlags.debugLog) Logger.debug(logTag, "mAccountId>"+mAccountId + "," +mData);
        FragmentManager    fragmentManager    = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.fragmentContainer, new MailSettingsFragment());
        fragmentTransaction.commit();
        
        setupActionBar();
        overlapLayout = (MailOverLapLayout) findViewById(R.id.overlap);
        overlapLayout.setInsetActionBar(true);
        overlapLayout.setFitsSystemWindows(true);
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
        if(outState.getParcelable ("android:fragments")!=null){
            outState.remove("android:fragments");
        }
    }
    
    @Override
    protected final void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data){
        callback.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Both conditions must hold to finish. For example, an intent with extra accountId 5 keeps
        // the activity open even when isPendingDelete is false; without the extra, getLongExtra
        // yields the default -1 and the activity finishes. The extra is compared only with -1,
        // never with mAccountId.
        resumed = true;
        // if account is deleted or mAccountId is removed, finish
        if (!Account.isPendingDelete(this, mAccountId) && getIntent().getLongExtra("accountId", -1) == -1)
            finish(); 
    }
    
    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public Intent getIntent2(){
        return getIntent();
    }
    @Override
    public long getAccountId(){
        return mAccountId ;
    }
    @Override
    public long getEndTime(){
        return -1 ;
    }
    @Override
    public MailActionBarExt getWidget(){
        return titleBar ;        
    }
    /**
     * Builds the action bar with the back listener.
     */
    private void setupActionBar() {
        titleBar = new MailActionBarExt(this, getActionBar());
        titleBar.configureActionBar();
        
        // Unlike the other settings screens, no primary title text is set.
        titleBar.setBackUpListener(backClickListener);
    }
    @Override
    public void setCallback(ActivityEventListener callback) {
        this.callback = callback;
    }
}
