/*
 * Hosts one of three list screens (attachments, recipients or tags), chosen by the move_to_tab
 * extra, and requests storage or contacts permissions to match. The fragments set the action-bar
 * title through setTitle and report attachment downloads through onAttachDownloadTriggered. That
 * download flag survives recreation through saved state, and once set it makes finish return
 * RESULT_OK with the message id.
 */
package com.htc.android.mail.activity;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.R;
import com.htc.android.mail.accountsettings.AttachListFragment;
import com.htc.android.mail.accountsettings.ContactListFragment;
import com.htc.android.mail.accountsettings.TagListFragment;
import com.htc.android.mail.widget.MailActionBarExt;
import com.htc.android.mail.widget.MailOverLapLayout;

public class ReadScreenDetailActivity extends MailActivity implements AttachListFragment.AttachCallback,
		TagListFragment.TitleCallback, ContactListFragment.TitleCallback {
	private MailOverLapLayout overlapLayout;
	MailActionBarExt actionBarHelper = null;
	
	/**
	 * Set only by onAttachDownloadTriggered and restored in onCreate; finish reads it to decide
	 * the result.
	 */
	private boolean triggerAttachDownload = false;
	/**
	 * Taken from the messageId extra, -1 when the extra is absent, and sent back to the caller
	 * from finish.
	 */
	private long messageId = -1;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DebugFlags.debugLog) Logger.debug("ReadScreenDetailActivity", "onCreate()");
        
        setContentView(R.layout.main_fragment_container);
        initActionBar();
        
        overlapLayout = (MailOverLapLayout)findViewById(R.id.overlap);
        overlapLayout.setInsetActionBar(true);
        overlapLayout.setFitsSystemWindows(true);
        
        Intent intent = getIntent();
		String desTag = intent.getStringExtra("move_to_tab");
		messageId = intent.getLongExtra("messageId", -1);
		// Restoring the flag means that a rotation after a download still returns RESULT_OK on
		// finish.
		if (savedInstanceState != null) {
		    triggerAttachDownload = savedInstanceState.getBoolean("isTriggerAttachDownload", false);
		}

		
		FragmentTransaction tx = getFragmentManager()
				.beginTransaction();
		ListFragment nextFragment = null;
		// Each recognized move_to_tab value maps to one fragment, and the same strings choose the
		// permission lists below.
		if("fragment_attachment".equals(desTag)){
			nextFragment = new AttachListFragment();
		}else if("fragment_recipient".equals(desTag)){
			nextFragment = new ContactListFragment();
		}else if("fragment_tag".equals(desTag)){
			nextFragment = new TagListFragment();
		}
		// A new fragment is added on every onCreate, including recreation, which is why
		// onSaveInstanceState drops the saved fragment state.
		tx.add(R.id.fragmentContainer, nextFragment);
		tx.commit();
        
        
    }
    
  
    @Override
	protected String[] getDesiredPermissions() {
    	String desTag = this.getIntent().getStringExtra("move_to_tab");
		if("fragment_attachment".equals(desTag)) {
			return new String[] {Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE};
		} else if ("fragment_recipient".equals(desTag)) {
			return new String[] {Manifest.permission.READ_CONTACTS};
		}
		return super.getDesiredPermissions();
	}

	@Override
	protected String[] getRequiredPermissions() {
		String desTag = this.getIntent().getStringExtra("move_to_tab");
    	if("fragment_attachment".equals(desTag)) {
			return new String[] { Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE };
		} else if ("fragment_recipient".equals(desTag)) {
			return new String[] {Manifest.permission.READ_CONTACTS};
		}
		return super.getRequiredPermissions();
	}


	@Override
    protected void onSaveInstanceState(Bundle outState) {    	
        super.onSaveInstanceState(outState);
        if (DebugFlags.debugLog) Logger.debug("ReadScreenDetailActivity", "onSaveInstanceState");
        
        // Removing the framework's saved fragments keeps recreation from restoring the old list
        // fragment alongside the one onCreate adds.
        if(outState.getParcelable("android:fragments") != null){
            outState.remove("android:fragments");
		}
        // Only a true flag is written; an absent key reads back as false in onCreate.
        if (triggerAttachDownload) {
            outState.putBoolean("isTriggerAttachDownload", triggerAttachDownload);
        }
    }


	@Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	if (overlapLayout != null){
			overlapLayout.refreshLayout();
		}
    }

    
    @Override
	public void finish() {
        // RESULT_OK with the message id is set only after onAttachDownloadTriggered has run;
        // otherwise the caller gets whatever result was set before.
        if (triggerAttachDownload) {
            Intent intent = new Intent();
            intent.putExtra("messageId", messageId);
            setResult(Activity.RESULT_OK, intent);
        }
		super.finish();
	}

    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	if (DebugFlags.debugLog) Logger.debug("ReadScreenDetailActivity", "onDestroy()");
    }

	/***********************implement callback**************************************************/
	@Override
	public void setTitle(String title) {
		// The title goes to the action bar helper's primary text; before initActionBar has run the
		// helper is null and the title is dropped.
		if(actionBarHelper!=null){
			actionBarHelper.setPrimaryText(title);
		}
	}
	
	@Override
	public void onAttachDownloadTriggered() {
	    // Once set, nothing in this activity clears the flag, so every later finish returns
	    // RESULT_OK.
	    triggerAttachDownload = true;
	}

	private void initActionBar(){
		
		actionBarHelper = new MailActionBarExt(this, this.getActionBar());
		actionBarHelper.configureActionBar();
		// A back tap in the action bar goes to ReadScreenBackListener, which was created with this
		// activity.
		actionBarHelper.setBackUpListener(actionBarClickListener);
	}
	
	/**
	 * Initialized along with the other fields, so it already exists when onCreate calls
	 * initActionBar.
	 */
	private View.OnClickListener actionBarClickListener = new ReadScreenBackListener(this);
}
