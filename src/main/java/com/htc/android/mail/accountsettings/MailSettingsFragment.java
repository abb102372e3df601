/*
 * Shows the per-account mail settings screen and sends each entry to a sub-screen through the
 * listener objects bound in onResume. onAttach reads the account id and URI from the host
 * activity, and onCreateView inflates the preferences. Each onResume resolves the account again in
 * loadAccount, which also sets the static isEas and isHux flags that the listeners read. Results
 * from sub-screens are merged into resultFlags and resultIntent and handed to the activity.
 * Deletion disables the screen, shows a progress dialog, and ends the activity from
 * DeleteAccountHandler once DeleteAccountThread reports back.
 */
package com.htc.android.mail.accountsettings;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.R;
import com.htc.android.mail.huxservice.HUXUTIL;
import com.htc.android.mail.huxservice.HuxProvController;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.provider.MailProviderUtil;
import com.htc.android.mail.util.ActivityEventListener;
import com.htc.android.mail.util.DialogUtil;
import com.htc.android.mail.util.WidgetIntentProvider;
import com.htc.android.mail.widget.MailActionBarExt;
import com.htc.lib1.cc.widget.preference.HtcPreference;
import com.htc.lib1.cc.widget.preference.HtcPreferenceFragment;

import java.util.TreeSet;

public class MailSettingsFragment extends HtcPreferenceFragment implements ActivityEventListener {

	/**
	 * These are static and so shared by every instance; loadAccount rewrites isEas and isHux on
	 * each resume.
	 */
	public static boolean isReady = false;
    public static boolean isEas = false;
    public static boolean isHux = false;

    String logTag = "MailPreferenceFragment";
    Context context;
    PreferenceScreen screen;

    /**
     * Stays -1 until onAttach or loadAccount sets it.
     */
    long accountId = -1;
    /**
     * Must start with the accounts content URI, or loadAccount finishes the activity.
     */
    Uri accountUri = null; // parent intent
    Account account;

    // Callback from parent activity
    private WidgetIntentProvider activityCallback;

    private MailActionBarExt waitDialog = null;

    /**
     * loadAccount clears this flag and hasAccountInfo when it removes those two entries.
     * bindPreferenceListeners checks both flags before looking those entries up.
     */
    private boolean canDeleteAccount = true;
    boolean hasAccountInfo = true;
    /**
     * True from the start of local deletion until message 3 arrives; ConfirmDeleteListener ignores
     * clicks while it is set.
     */
    boolean isDeleting = false;
    /**
     * Collects extras from several sub-screen results and is passed to every setResult call in
     * onActivityResult.
     */
    private Intent resultIntent = new Intent();

    //********************************
    // For delete account
    //********************************
    int resultFlags;
    /**
     * DeleteAccountTask fills these on failure, and DialogCallbackImpl.customizeDialog reads them
     * for dialog 13.
     */
    int errorCode;
    int errorSubcode;
    String errorMessage;

    /**
     * Background step of local deletion. It looks up the account, calls isConnected on it, then
     * posts message 3 with the given code in arg1 whether or not the account was found, so the
     * handler always gets to close the activity.
     */
    class DeleteAccountThread extends Thread {

	    private int resultCode;

	    DeleteAccountThread(int resultCode) {
		    this.resultCode = resultCode;
	    }

	    @Override
	    public void run() {

		    Account account = AccountPool.AccountPoolInstance.getAccountById(context, accountId);

		    if (account != null) {
			    account.isConnected();
		    } else {
			    if (DebugFlags.debugLog) {
			    Log.v(logTag, "DeleteAccountThread >> account is null");
			    }

		    }

		    Message msg = handler.obtainMessage(3);
		    msg.arg1 = resultCode;
		    handler.sendMessage(msg);
	    }
    }

    /**
     * Built when the fragment is constructed, so its messages run on that thread's looper even
     * though DeleteAccountThread posts from the background.
     */
    private Handler handler = new DeleteAccountHandler(this);

    /**
     * Server-side deletion for protocol 6 accounts. doInBackground calls
     * HuxProvController.deleteAccount2 with the first email, and onPostExecute decides the next
     * step on the UI thread.
     */
    class DeleteAccountTask extends AsyncTask<String, Integer, HUXUTIL.RequestState> {
	    @Override
	    protected HUXUTIL.RequestState doInBackground(String... email) {
		    return this.requestAccountDeletion(email);
	    }

	    @Override
	    protected void onPostExecute(HUXUTIL.RequestState req) {
		    handleResult(req);
	    }

	    protected void handleResult(HUXUTIL.RequestState req) {
		    // A request that is not enabled counts as a failure unless its requestCode is 401,
		    // which goes on like a success. On failure the open dialogs are dismissed and the
		    // error fields saved. A code of -3 then shows dialog 2001, and any other code shows
		    // dialog 13 with the error text.
		    if (!req.enabled && (req.requestCode != 401)) {
			    DialogUtil.dismissDialogs(MailSettingsFragment.this.getFragmentManager());

			    errorCode = req.requestCode;
			    errorSubcode = req.resultCode;
			    errorMessage = req.message;

			    if (-3 == errorCode) {
				    DialogUtil.showDialogFragment(getFragmentManager(), 2001, null, null);
			    } else {
				    DialogUtil.showDialogFragment(getFragmentManager(), 13, null, dialogListener);
			    }
		    } else {
			    // Success goes on to local deletion.
			    disablePreferences();
		    }
	    }

	    protected HUXUTIL.RequestState requestAccountDeletion(String... email) {
		    // Only the first argument is used, so execute needs at least one string.
		    String userName = email[0];
		    return HuxProvController.deleteAccount2(context, userName);
	    }
    }

	/**
	 * Looks the list up in the activity, so it needs an attached activity that has a view with id
	 * android.R.id.list.
	 */
	public ListView getListView() {
		return (ListView) getActivity().findViewById(android.R.id.list);
	}

    /**
     * Handed to dialog 2019 by DeleteAccountClickListener.
     */
    DialogInterface.OnClickListener confirmDeleteListener = new ConfirmDeleteListener(this);

    @Override
    public void onAttach(Activity activity) {
        if (DebugFlags.debugLog) {
            Logger.log(logTag, "onAttach()");
        }

        // The application context is kept rather than the activity.
        this.context = activity.getApplicationContext();

        // Get activity callback
        activityCallback = (WidgetIntentProvider) activity;
        // The host activity must implement WidgetIntentProvider, or the cast above throws
        // ClassCastException.
        activityCallback.setCallback(this);

        this.accountId = activityCallback.getAccountId();
        this.account = AccountPool.AccountPoolInstance.getAccountById(context, accountId);
        // May be null; loadAccount then falls back to an accountId extra or the default account.
        this.accountUri = activityCallback.getIntent2().getData();
        super.onAttach(activity);
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    if (DebugFlags.debugLog) {
		    Logger.log(logTag, "onCreateView()");
	    }

	    addPreferencesFromResource(R.xml.mailsettings);
	    // screen is set only here, so this must run before onResume, where loadAccount and
	    // bindPreferenceListeners use it.
	    screen = getPreferenceScreen();
	    return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);

    	ListView listView = getListView();
    	listView.setDivider(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (DebugFlags.debugLog) {
            Logger.log(logTag, "onActivityResult :" + requestCode + ", resultCode: " + resultCode + ", intent: " + data);
        }

        switch (requestCode) {
            case 3004:
                // Result 2010 carries an account id. With no data, or an id of -1, the activity
                // closes. Otherwise the activity's intent gets that account's URI and the id goes
                // back with the result.
                if (resultCode == 2010) {
                    if (data != null) {
                        long accountId = data.getLongExtra("accountId", -1);
                        if (accountId == -1) {
                            getActivity().finish();
                        } else {
                            Uri uri = Uri.parse( "content://mail/accounts/" + accountId);
                            getActivity().getIntent().setData(uri);
                            resultFlags |= 0x7da;
                            resultIntent.putExtra("accountId", accountId);
                            getActivity().setResult(resultFlags, resultIntent);
                        }
                    } else {
                        getActivity().finish();
                    }
                } else if (resultCode == 2009) {
        			resultFlags |= 0x7d9;
        			if (data != null) {
        			boolean syncTypeChanged = data.getBooleanExtra("fetchMailType", false);
        			if (syncTypeChanged) {
        				resultIntent.putExtra("fetchMailType", true);
        			}
        			 TreeSet<Long> changedMailboxId = (TreeSet<Long>)data.getSerializableExtra("mailboxIdList");
        			 if (changedMailboxId != null) {
        			      // When resultIntent already holds a mailbox set, the new ids are added
        			      // to the set it returns instead of replacing it.
        			      TreeSet<Long> alreadyChangedMailboxId = (TreeSet<Long>)resultIntent.getSerializableExtra("mailboxIdList");
        			      if (alreadyChangedMailboxId == null) {
        			    	  resultIntent.putExtra("mailboxIdList", changedMailboxId);
        			      } else {
        			    	  alreadyChangedMailboxId.addAll(changedMailboxId);
        			      }
        			    }

        			if (DebugFlags.verboseCharsetLog) {
        				Logger.log(logTag, "fetchTypeChanged: " + syncTypeChanged + ", changedMailboxId: " + changedMailboxId);
        			}
        			if (DebugFlags.verboseCharsetLog) {
        				Logger.log(logTag, "setResult fetchTypeChanged: " + resultIntent.getBooleanExtra("fetchMailType", false) + ", changedMailboxId: " +
        						(TreeSet<Long>)resultIntent.getSerializableExtra("mailboxIdList"));
        			}
        			}
        			getActivity().setResult(resultFlags, resultIntent);
                }
                break;
            case 3005:

                // Any result other than a cancel for request 3005 starts local deletion through
                // message 12.
                if (resultCode != Activity.RESULT_CANCELED) {
                    handler.sendEmptyMessage(12);
                }
                break;
        }
    }

    @Override
    public void onResume() {
        if (DebugFlags.debugLog) {
            Logger.log(logTag, "onResume()");
        }

        // loadAccount runs before binding because it may remove entries and clear the flags that
        // binding checks.
        loadAccount();
        bindPreferenceListeners();

        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Resolves which account the screen shows. A non-null accountUri must start with the accounts
     * content URI, or the activity finishes. Without a URI, an accountId extra selects that
     * account and hides the delete and account-info entries. Failing that, the default account is
     * used, and if there is none the activity finishes.
     */
    private void loadAccount() {

        if (accountUri != null) {
            if (accountUri.toString().startsWith(MailProviderContract.accounts.toString())) {
			if (DebugFlags.debugLog) {
			Logger.log(logTag, "pre id = " + ContentUris.parseId(accountUri));
			}
            } else {
                getActivity().finish();
                return;
            }
	    } else {
		    long accountId = getActivity().getIntent().getLongExtra("accountId", -1);
		    if (-1 != accountId) {
			    // When the screen is opened with an explicit account id, delete and account info
			    // are removed and their flags cleared so later code skips them.
			    canDeleteAccount = false;
			    HtcPreference pref = (HtcPreference) screen.findPreference("account_detail_delete_account");
			    screen.removePreference(pref);

			    hasAccountInfo = false;
			    pref = (HtcPreference) screen.findPreference("account_info");
			    screen.removePreference(pref);

			    Account account = AccountPool.AccountPoolInstance.getAccountById(context, accountId);
			    if (account != null) {
				    accountUri = Uri.parse( "content://mail/accounts/" + accountId);
				    account.clearState();
			    }
		    }

            if (accountUri == null) {
                long defaultAccountId = MailProviderUtil.getDefaultAccountId(context);
                // A negative default id means there is no account to show.
                if (defaultAccountId < 0) {
                    if (DebugFlags.debugLog) {
                        Logger.log(logTag, "defaultAccountId empty >" + defaultAccountId);
                    }

                    getActivity().finish();
                    return;
                }
                accountUri = Uri.parse( "content://mail/accounts/" + defaultAccountId);
            }
        }

        if (accountUri == null) {

            if (DebugFlags.debugLog) {
                Logger.log(logTag, "bind null url>");
            }
            getActivity().finish();
        } else {

            accountId = ContentUris.parseId(accountUri);

            if (DebugFlags.debugLog) {
                Logger.log(logTag, "mAccountId>" + accountId + "," + accountUri);
            }

            account = AccountPool.AccountPoolInstance.getAccountById(context, accountId);

            if ( account == null ) {
                getActivity().finish();
            } else if ( account != null ) {
			// Protocol 4 sets isEas and protocol 6 sets isHux. Any other value leaves both false,
			// which sends the listeners to the generic screens.
			isEas = (account.getProtocol() == 4);
			isHux = (account.getProtocol() == 6);
            activityCallback.getWidget().setPrimaryText(account.getEmailAddress());

            if ( isHux ) {
                screen.findPreference("receive_send").setTitle(R.string.text_receive_settings);
                screen.findPreference("receive_send").setSummary(R.string.hux_receive_send_summary);
            }
            }

        }
    }

	/**
	 * Each listener keeps the fragment and reads its fields at click time, so it sees the
	 * accountUri from the latest loadAccount.
	 */
	private void bindPreferenceListeners() {

		if (hasAccountInfo) {
			screen.findPreference("account_info").setOnPreferenceClickListener(new AccountInfoClickListener(this));
		}

		screen.findPreference("receive_send").setOnPreferenceClickListener(new ReceiveSendClickListener(this));

		screen.findPreference("display_setting").setOnPreferenceClickListener(new DisplaySettingClickListener(this));

		if (canDeleteAccount) {
			screen.findPreference("account_detail_delete_account").setOnPreferenceClickListener(new DeleteAccountClickListener(this));
		}

		screen.findPreference("misc").setOnPreferenceClickListener(new MiscClickListener(this));
	}

	/**
	 * Starts local deletion by showing progress dialog 11, setting isDeleting, disabling every
	 * entry and starting DeleteAccountThread. The handler runs much the same steps for message 12.
	 */
	final void disablePreferences() {
		DialogUtil.showDialogFragment(getFragmentManager(), 11, null, dialogListener, false);
		isDeleting = true;

		if (hasAccountInfo) {
			screen.findPreference("account_info").setEnabled(false);
			screen.findPreference("account_info").setSelectable(false);
		}

		screen.findPreference("receive_send").setEnabled(false);
		screen.findPreference("receive_send").setSelectable(false);

		screen.findPreference("display_setting").setEnabled(false);
		screen.findPreference("display_setting").setSelectable(false);

		screen.findPreference("account_detail_delete_account").setEnabled(false);
		screen.findPreference("account_detail_delete_account").setSelectable(false);

		screen.findPreference("misc").setEnabled(false);
		screen.findPreference("misc").setSelectable(false);

		new DeleteAccountThread(0).start();
	}

    /**
     * Supplies dialogs 11 and 13 and is passed to DialogUtil wherever those ids are shown.
     */
    public DialogUtil.AppDialogFragment.DialogHook dialogListener = new DialogCallbackImpl(this);

    @Override
	public void onNewIntent(Intent intent) {
    }

    /**
     * Returning false leaves every key event to the host activity.
     */
    @Override
    public boolean onKeyEvent(int keyCode, KeyEvent event) {
        return false;
    }
}
