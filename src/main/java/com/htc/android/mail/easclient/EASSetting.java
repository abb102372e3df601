/*
 * Takes the Exchange account id from the intent's data URI and closes at once when there is none
 * or no such account exists. Otherwise it sets up the action bar, adds EasSettingFragment to the
 * container and sets up the overlap layout. New intents, key events and activity results are
 * passed on to the listener given through setCallback, once one is set.
 */
package com.htc.android.mail.easclient;

import android.app.FragmentTransaction;
import android.content.ContentUris;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.htc.android.mail.AccountPool;
import com.htc.android.mail.R;
import com.htc.android.mail.accountsettings.EasSettingFragment;
import com.htc.android.mail.activity.MailActivity;
import com.htc.android.mail.eassvc.util.EasLog;
import com.htc.android.mail.util.ActivityEventListener;
import com.htc.android.mail.util.WidgetIntentProvider;
import com.htc.android.mail.widget.MailActionBarExt;
import com.htc.android.mail.widget.MailOverLapLayout;

/**
 * The Exchange account's settings screen (the account's data URI; extra "category" 0 for the
 * general settings, 1 for receive and send). It hosts EasSettingFragment, which reads the account
 * id, the intent and the action bar from here and takes the activity's events.
 */
public class EASSetting extends MailActivity implements WidgetIntentProvider {
	String logTag = "EASSetting";
	/**
	 * Stays -1 when the intent has no data URI, and the check in onCreate then finishes the
	 * screen.
	 */
	long accountId = -1;

	/**
	 * Null until setCallback runs. Each forwarding method checks it, so earlier events get only
	 * the activity's own handling.
	 */
	private ActivityEventListener callback;
	private MailActionBarExt titleBar;
	private MailOverLapLayout overlapLayout;

	private View.OnClickListener backClickListener = new EASSettingBackClickListener(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri uri = getIntent().getData();
		if (uri != null) {
			// parseId reads the last path segment as a number, and gives -1 when the URI has none.
			accountId = ContentUris.parseId(uri);
		}
		// Without an account there is nothing to set.
		if (accountId < 0 || AccountPool.AccountLookup.getAccount(this, accountId) == null) {
			EasLog.accountError(logTag, accountId, "no account, finish");
			finish();
			return;
		}
		// The content view must exist before the action bar is set up and the fragment container
		// is looked up.
		setContentView(R.layout.main_fragment_container);
		titleBar = new MailActionBarExt(this, getActionBar());
		titleBar.configureActionBar();
		titleBar.setBackUpListener(backClickListener);

		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.add(R.id.fragmentContainer, new EasSettingFragment());
		transaction.commit();

		// The layout is told to inset its content below the action bar and to fit the system
		// windows.
		overlapLayout = (MailOverLapLayout) findViewById(R.id.overlap);
		overlapLayout.setInsetActionBar(true);
		overlapLayout.setFitsSystemWindows(true);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// This is null when onCreate finished before building the views.
		if (overlapLayout != null) {
			overlapLayout.refreshLayout();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A recreated screen adds a fresh fragment, so the old one is not restored beside it.
		if (outState.getParcelable("android:fragments") != null) {
			outState.remove("android:fragments");
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (callback != null) {
			callback.onNewIntent(intent);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A key the listener consumes stops here. Otherwise the default handling, such as Back,
		// runs.
		if (callback != null && callback.onKeyEvent(keyCode, event)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (callback != null) {
			// Results are passed on after the activity's own handling.
			callback.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void setCallback(ActivityEventListener listener) {
		callback = listener;
	}

	@Override
	public MailActionBarExt getWidget() {
		return titleBar;
	}

	@Override
	public Intent getIntent2() {
		return getIntent();
	}

	@Override
	public long getAccountId() {
		return accountId;
	}

	@Override
	public long getEndTime() {
		return -1;
	}
}
