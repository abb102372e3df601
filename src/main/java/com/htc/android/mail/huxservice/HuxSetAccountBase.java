/*
 * Runs account setup against the HUX server from an activity. Background AsyncTasks make the
 * server requests (device verification, SMS PIN, token, endpoints, profile) and report each
 * outcome by posting a numbered event to ResultHandler, which runs on the activity and shows
 * dialogs, toasts or the next screen. A 401 reply to device verification or to a token request
 * starts GetPinTask, which blocks on lock until the handler signals that the PIN SMS arrived;
 * doNextAction then repeats the stored request, and the shared retryCount caps these repeats at
 * two. Saving fills userEndpoints, inserts accounts in SaveAccountTask and ends in
 * finishWithResult, which either returns a result code to the caller or opens the new account.
 * Subclasses supply the screen behaviour through onBack, onNext and the other empty hooks.
 */
package com.htc.android.mail.huxservice;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.DeviceUtils;
import com.htc.android.mail.Logger;
import com.htc.android.mail.ProviderListScreen;
import com.htc.android.mail.R;
import com.htc.android.mail.activity.MailActivity;
import com.htc.android.mail.eassvc.EASAppSvc;
import com.htc.android.mail.eassvc.pim.EASAccountInfo;
import com.htc.android.mail.eassvc.pim.EasPimService;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.util.DialogUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Abstract base for the setup screens. Its fields hold the state of one setup run (credentials,
 * chosen endpoint, server replies, pending actions), and both the UI thread and the background
 * threads of the tasks below read and write them.
 */
public abstract class HuxSetAccountBase extends MailActivity {
	/**
	 * Code of the screen that launched this one. finishWithResult uses it to decide between
	 * returning a result and opening the account, and the event 15 branch forwards it to
	 * ProviderListScreen.
	 */
	int callingActivity;

	/**
	 * Result of the last insert in SaveAccountTask, so with several endpoints it holds the final
	 * one's Uri, or null if that insert failed.
	 */
	Uri accountUri = null;
	/**
	 * Monitor shared by GetPinTask's background thread, which waits on it for the PIN, and by
	 * ResultHandler's SMS branch, which sets running and notifies it.
	 */
	Object lock = new Object();
	Intent pendingIntent = null;
	Context context;
	HuxAccountDetailView formViews;

	Account account = null;
	long accountId = -1;
	/**
	 * finishWithResult passes accountName and accountRowId back only when both are set;
	 * accountRowId is filled by SaveAccountTask when an account is found under accountName.
	 */
	String accountName = null;
	long accountRowId = -1;
	String email = null;
	String password = null;
	String serverName = null;
	String provider = null;
	String providerDesc = null;
	String title = null;
	String authToken = null;
	String sharedMailboxId = null;
	int terms = 0;
	/**
	 * A value of -1 means no endpoint has been chosen yet; the token step then falls back to the
	 * endpoint id stored for provider. terms and userEndpointId go into the same token request.
	 */
	int endpointId = -1;
	int userEndpointId = 0;

	HUXUTIL.VerifyDeviceInfo verifyDeviceInfo = null;
	HUXUTIL.ProfileInfo profileInfo = null;
	/**
	 * The accounts SaveAccountTask creates. buildEndpointList replaces the list with the single
	 * entered account, and a device verification reply that lists users replaces it with that
	 * list.
	 */
	ArrayList<HUXUTIL.userEndpointInfo> userEndpoints = new ArrayList<HUXUTIL.userEndpointInfo>();
	/**
	 * The event 16 toast reads this account's email address, so it has to be set before a profile
	 * upload succeeds.
	 */
	Account existingAccount = null;

	public WeakReference<Handler> handlerRef;
	/**
	 * Holding the handler in a strong field keeps the weakly referenced handler in handlerRef
	 * reachable for as long as the activity lives.
	 */
	public ResultHandler handler;

	Account.DeviceInfo deviceInfo;

	/**
	 * status, errorCode and errorMessage are copied from the last failed request by
	 * generalErrorHandling.
	 */
	int status;
	int errorCode;
	String errorMessage;

	public EasPimService easPimService;

	/**
	 * pinAction names the request to repeat once the PIN arrives; GetPinTask stores it and the SMS
	 * branch of ResultHandler passes it to doNextAction.
	 */
	String pin = null;
	String pinAction = null;
	/**
	 * verifyAction is the request to run after device verification, and postTokenAction is the
	 * action passed to PostTokenTask; an empty string means there is none.
	 */
	String verifyAction = "";
	String postTokenAction = "";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (DebugFlags.debugLog) {
			Logger.debug("HuxSetAccountBase", "onCreate()");
		}

		// The tasks, queries and service binding below use this application context rather than
		// the activity.
		context = getApplicationContext();
		deviceInfo = new Account.DeviceInfo(context);
		// The handler must exist before any task runs, because every task posts its outcome
		// through handlerRef.
		handler = new ResultHandler(context, this);
		handlerRef = new WeakReference<Handler>(handler);
		if (DebugFlags.privateLog) {
			Logger.debug("HuxSetAccountBase", "mMDN=" + deviceInfo.mdn + "\nmMEID=" + deviceInfo.meid + " mAndroidId=" + deviceInfo.androidId);
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (DebugFlags.debugLog) {
			Logger.debug("HuxSetAccountBase", "onKeyDown> ");
		}
		// The back key is consumed here and routed to onBack, so the default finish does not
		// happen unless a subclass calls it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void onBack() {
	}

	/** The footer's previous button; screens without their own handling go back. */
	protected void onCancel() {
		onBack();
	}

	@SuppressWarnings("ConstantConditions")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (DebugFlags.debugLog)
			Logger.debug("HuxSetAccountBase", "onActivityResult> requestCode:" + requestCode + " resultCode:" + resultCode);
		// Request 3002 maps the returned result to event 18 (restore succeeded, which shows a
		// toast using profileInfo) or event 19 (profile step failed).
		if (requestCode == 3002) {
			if (resultCode == Activity.RESULT_OK) {
				((HuxProvController.HuxHandler) handlerRef.get()).postResult(18, null);
			} else {
				((HuxProvController.HuxHandler) handlerRef.get()).postResult(19, null);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Dropping the saved fragment state keeps old dialog fragments from being recreated along
		// with the activity.
		if (outState.getParcelable("android:fragments") != null)
			outState.remove("android:fragments");
	}

	protected void onPause() {
		super.onPause();
		if (DebugFlags.debugLog) {
			Logger.debug("HuxSetAccountBase", "onPause()");
		}
	}

	boolean destroyed = false;

	protected void onDestroy() {
		super.onDestroy();
		if (DebugFlags.debugLog) {
			Logger.debug("HuxSetAccountBase", "onDestroy()");
		}
		// Records that the activity is gone, and closes any dialogs still attached to its fragment
		// manager.
		destroyed = true;

		DialogUtil.dismissDialogs(this.getFragmentManager());
	}

	public void onAttach(Context activity) {
	}

	/**
	 * Listener objects are created once per activity and handed to dialogs; each one is given this
	 * activity.
	 */
	public DialogUtil.AppDialogFragment.DialogHook dialogCallback = new DialogCallbacks(this);

	public ServiceConnection serviceConnection = new ExchangeServiceConnection(this);
	public DialogInterface.OnClickListener openSettingsListener = new OpenSettingsListener(this);
	/**
	 * nextAction is set by GetMasterEndpointTask and PostEndpointTask from their first parameter;
	 * retryCount counts PIN retries across all requests.
	 */
	public String nextAction = null;
	public int retryCount = 0;

	protected void postProfile(Context context) {
		// There are three outcomes. If the device flag is already set, event 19 is posted. If
		// accounts of kind 4 exist, the EAS app service is bound and serviceConnection carries on.
		// Otherwise the profile is fetched from the server with GetProfileTask.
		if (!Account.isDeviceFlagSet(this.context)) {
			Account[] accounts = AccountPool.AccountLookup.forContext(this.context).findAccounts(this.context, 4);
			if (accounts != null && accounts.length >= 1) {
				if (DebugFlags.debugLog) {
					Logger.debug("HuxSetAccountBase", "proceed postProfile()");
				}

				Intent intent = new Intent(context, EASAppSvc.class);
				// A failed bind is reported as event 19, the same as a failed profile step.
				if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
					if (DebugFlags.debugLog) {
						Logger.debug("HuxSetAccountBase", "Fail to bind EAS AppSvc!");
					}
					((HuxProvController.HuxHandler) handlerRef.get()).postResult(19, null);
				}
			} else {
				if (DebugFlags.debugLog) {
					Logger.debug("HuxSetAccountBase", "proceed getProfile()");
				}
				new GetProfileTask().execute();
			}
		} else {
			if (DebugFlags.debugLog) {
				Logger.debug("HuxSetAccountBase", "isExchangeSaved = true");
			}
			((HuxProvController.HuxHandler) handlerRef.get()).postResult(19, null);
		}
	}

	/**
	 * Keeps the endpoint the user signed in to, then goes on to the profile step, whose result
	 * (16, 18 or 19) has the screen save the accounts.
	 */
	protected void saveAccount(Context context) {
		buildEndpointList();
		postProfile(context);
	}

	private void showStep(int retryCount) {
	}

	private boolean handleUnauthorized(HUXUTIL.RequestState requestState, String action) {
		// Only a failed request with code 401 counts. In that case a PIN is requested, and the
		// given action is stored so that it can be repeated once the PIN SMS arrives.
		boolean isUnauthorized = requestState.enabled == false && requestState.requestCode == 401;

		if (isUnauthorized) {
			if (DebugFlags.debugLog) {
				Logger.debug("HuxSetAccountBase", "isUnauthorized: true");
			}

			new GetPinTask().execute(action);
		}
		return isUnauthorized;
	}

	public void generalErrorHandling(HUXUTIL.RequestState requestState) {
		if (DebugFlags.debugLog) {
			Logger.debug("HuxSetAccountBase", "generalErrorHandling() status:" + requestState.requestCode + "error code:" + requestState.resultCode + " error message:" + requestState.message);
		}
		// The failure is stored, then mapped to an event: -3 (no mobile network) posts 20, -2
		// (airplane mode) posts 21, and any other code, including 401 after retries run out, posts
		// 10.
		status = requestState.requestCode;
		errorCode = requestState.resultCode;
		errorMessage = requestState.message;
		if (requestState.requestCode == -3) {
			if (DebugFlags.debugLog) {
				Logger.debug("HuxSetAccountBase", "no network available");
			}

			((HuxProvController.HuxHandler) handlerRef.get()).postResult(20, null);
		} else if (requestState.requestCode == -2) {
			((HuxProvController.HuxHandler) handlerRef.get()).postResult(21, null);
		} else {
			((HuxProvController.HuxHandler) handlerRef.get()).postResult(10, null);
		}
	}

	public void doNextAction(String preAction, String curAction) {
		if (DebugFlags.debugLog) {
			Logger.debug("HuxSetAccountBase", "doNextAction() preAction:" + preAction + " nextAction:" + curAction);
		}
		// Verification runs again with the stored follow-up action, so once it succeeds that
		// action runs next; with none stored it just fetches device info.
		if ("GET/snc/user/authTwo/verifyDevice".equals(curAction)) {
			if (this.verifyAction != null && !"".equals(this.verifyAction)) {
				new GetVerifyDeviceInfoTask().execute(this.verifyAction);
			} else {
				new GetVerifyDeviceInfoTask().execute("");
			}
		} else if ("POST/snc/user/authTwo/getToken".equals(curAction)) {
			// When no endpoint was chosen, the id stored for the provider is used before the token
			// request body is built.
			if (this.endpointId < 0) {
				this.endpointId = HUXUTIL.getStoredEndpointId(this.context, this.provider);
			}
			String tokenRequest = HUXUTIL.buildGetTokenRequest(this.endpointId, this.email, this.password, this.userEndpointId, this.terms);
			// The first parameter is the empty postTokenAction; the second is the ready request
			// body, so PostTokenTask does not rebuild it.
			new PostTokenTask().execute("", tokenRequest);
		}
	}

	protected void finishWithResult() {
		if (DebugFlags.debugLog) {
			Logger.debug("HuxSetAccountBase", "mCallingActivity:" + callingActivity);
		}
		// Callers 90, 94, 95 and 96 get a result back; every other caller is sent to the new
		// account's screen when accountUri is set, and the screen closes either way.
		if (callingActivity != 90 && callingActivity != 94 && callingActivity != 95 && callingActivity != 96) {
			if (accountUri != null) {
				Intent i = DeviceUtils.getAccountIntent(this, ContentUris.parseId(accountUri));
				i.putExtra("refresh", true);
				startActivity(i);
			}
			finish();
		} else {
			// Create a result intent and include the account name
			Intent i = new Intent();
			// When accountRowId was found by name in SaveAccountTask, that row and name are passed
			// on; otherwise the account is looked up by email.
			if (accountName != null && accountRowId != -1) {
				i.putExtra("AccountId", (int) accountRowId);
				i.putExtra("AccountName", accountName);
			} else {
				Account account = AccountPool.AccountLookup.findAccountByEmail(context, email, 6);
				if (account != null) {
					i.putExtra("AccountId", (int) account.getAccountId());
				}
				i.putExtra("AccountName", email);
			}

			// Only callers 90, 94, 95 and 96 reach here: 90 gets code 103 with no data, 95 gets
			// 109, 94 gets RESULT_OK and 96 gets 107, each of the last three with the intent built
			// above.
			if (callingActivity == 90)
				setResult(103);
			else if (callingActivity == 91)
				setResult(104);
			else if (callingActivity == 92)
				setResult(105);
			else if (callingActivity == 95)
				setResult(109, i);
			else if (callingActivity == 94)
				setResult(Activity.RESULT_OK, i);
			else
				setResult(107, i);

			finish();
		}
	}

	protected DialogInterface.OnClickListener openExchangeSettingsListener = new OpenExchangeSettingsListener(this);
	protected DialogInterface.OnCancelListener dialogCancelListener = new DialogCancelListener(this);
	protected DialogInterface.OnClickListener continueListener = new ContinueListener(this);
	protected DialogInterface.OnCancelListener cancelRetryListener = new CancelRetryListener(this);

	DialogInterface.OnClickListener submitPasswordListener = new SubmitPasswordListener(this);

	/**
	 * Receives the events the tasks post. msg.what 1 and 2 end the PIN wait, and msg.what 3
	 * carries an event type in arg1 that picks a dialog, toast or screen change.
	 */
	public class ResultHandler extends HuxProvController.HuxHandler {

		protected final WeakReference<HuxSetAccountBase> activityRef;

		public ResultHandler(Context context, HuxSetAccountBase target) {
			activityRef = new WeakReference<HuxSetAccountBase>(target);
		}

		public void handleMessage(Message msg) {
			if (DebugFlags.debugLog) {
				Logger.debug("HuxSetAccountBase", "handleMessage>" + msg.what);
			}

			HuxSetAccountBase target = activityRef.get();
			// Messages that arrive after the activity is collected or finishing are dropped, so no
			// dialog is shown on a closing screen.
			if (target != null && !target.isFinishing()) {

				// The base handler sees every accepted message first, before the switch below
				// reacts to it.
				super.handleMessage(msg);

				switch (msg.what) {
				case 1:
					// The PIN SMS counts only if the wait is still open. Setting running and
					// notifying lock releases GetPinTask's background thread before the saved
					// request is repeated.
					if (!running) {
						if (DebugFlags.debugLog) {
							Logger.debug("HuxSetAccountBase", "SMS result properly received");
						}
						String smsText = (String) msg.obj;
						synchronized (lock) {
							running = true;
							lock.notifyAll();
						}
						doNextAction("", pinAction);
					}
					if (DebugFlags.debugLog) {
						Logger.debug("HuxSetAccountBase", "SMS result not properly received");
					}
					break;
				case 2:
					// This also ends the PIN wait, but reports it as a general failure (event 10)
					// instead of repeating the request.
					if (!running) {
						running = true;
						((HuxProvController.HuxHandler) handlerRef.get()).postResult(10, null);
					}
					break;
				case 3:
					int eventType = msg.arg1;
					Object result = msg.obj;
					if (DebugFlags.debugLog)
						Logger.debug("HuxSetAccountBase", "RESULT_NOTIFY:" + eventType + ":" + result);
					switch (eventType) {
					case 15:
						// Once the master endpoint is known, the provider list is opened with the
						// device info; FLAG_ACTIVITY_FORWARD_RESULT lets it answer this screen's
						// caller directly.
						Intent exchangeHuxIntent = new Intent(context, ProviderListScreen.class);
						exchangeHuxIntent.putExtra("CallingActivity", callingActivity);
						exchangeHuxIntent.putExtra("verifyDeviceInfo", verifyDeviceInfo);
						exchangeHuxIntent.putExtra("huxAuthReady", true);
						exchangeHuxIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
						startActivity(exchangeHuxIntent);
						finish();
						break;

					case 16:
						if (DebugFlags.debugLog) {
							Logger.debug("HuxSetAccountBase", "Sucessfully saved ExchangeSettings to HUX Server");
						}
						// Reports a successful profile upload with the existing account's email in
						// front of the message.
						String tmp = existingAccount.getEmailAddress() + " " + getText(R.string.hux_backup_exchange_done);
						Toast.makeText(context, tmp, Toast.LENGTH_SHORT).show();
						break;
					case 18:
						if (DebugFlags.debugLog) {
							Logger.debug("HuxSetAccountBase", "Sucessfully restore ExchangeSettings to device");
						}
						// Reads the email from profileInfo, so a profile must have been fetched
						// before a restore is reported.
						tmp = "Exchange account settings for " + profileInfo.exchangeInfo.email + " restored.";
						Toast.makeText(context, tmp, Toast.LENGTH_SHORT).show();
						break;

					case 10:
						DialogUtil.dismissDialogs(getFragmentManager());

						// Events 10, 20, 21 and 17 first dismiss any open dialog, so only one
						// dialog is shown at a time.
						DialogUtil.showDialogFragment(getFragmentManager(), 1025, null, dialogCallback);
						break;

					case 20:
						DialogUtil.dismissDialogs(getFragmentManager());

						DialogUtil.showDialogFragment(getFragmentManager(), 2001, null, dialogCallback);
						break;

					case 21:
						DialogUtil.dismissDialogs(getFragmentManager());

						Bundle dialogBundle = new Bundle();
						dialogBundle.putString("message", getString(R.string.compose_network_service_unavailable));
						// This dialog is given the network unavailable message and no callback.
						DialogUtil.showDialogFragment(getFragmentManager(), 2024, dialogBundle, null);
						break;

					case 17:
						DialogUtil.dismissDialogs(getFragmentManager());

						// The profile dialog also gets dialogCancelListener, so dismissing it with
						// back is handled as well.
						DialogUtil.showDialogFragment(getFragmentManager(), 1026, null, dialogCallback, null, null,
								dialogCancelListener);
						break;

					default:
						break;
					}
					break;
				default:
					break;
				}
			} else {
				if (DebugFlags.debugLog) {
					Logger.debug("HuxSetAccountBase", "target is null");
				}
			}
		}
	}

	protected void onNext() {
	}

	protected void finishActivity() {
	}

	protected void onEndpointSelected(View screen, int pos) {
	}

	public class GetVerifyDeviceInfoTask extends AsyncTask<String, Void, HUXUTIL.RequestState> {

		protected HUXUTIL.RequestState doInBackground(String... params) {
			// The follow-up action is stored from the background thread, and handleResult reads it
			// back on the UI thread.
			HuxSetAccountBase.this.verifyAction = params[0];
			HUXUTIL.RequestState reqInfo = HuxProvController.getVerifyDeviceInfo2(context);
			if (DebugFlags.debugLog) {
				Logger.debug("HuxSetAccountBase", "GetVerifyDeviceInfoTask() mAfterGetVerifyDeviceInfoAction:" + HuxSetAccountBase.this.verifyAction + " result:" + reqInfo.enabled);
			}
			return reqInfo;
		}

		private void resetVerifyAction() {
			HuxSetAccountBase.this.verifyAction = "";
			showStep(retryCount);
		}

		@SuppressWarnings("unchecked")
		protected void handleResult(HUXUTIL.RequestState reqInfo) {
			// On success with a follow-up action, that action runs next. On success without one,
			// the device info and its user list are stored and event 2 is posted. On failure, a
			// 401 may start a PIN retry.
			if (reqInfo.enabled) {
				if (HuxSetAccountBase.this.verifyAction != null && !"".equals(HuxSetAccountBase.this.verifyAction)) {
					showStep(retryCount);
					doNextAction("GET/snc/user/authTwo/verifyDevice", HuxSetAccountBase.this.verifyAction);
				} else {
					resetVerifyAction();
					HUXUTIL.VerifyDeviceInfo verifyDeviceInfo = (HUXUTIL.VerifyDeviceInfo) reqInfo.payload;

					HuxSetAccountBase.this.verifyDeviceInfo = verifyDeviceInfo;
					// An empty user list leaves userEndpoints unchanged.
					if (!verifyDeviceInfo.users.isEmpty()) {
						userEndpoints = verifyDeviceInfo.users;
					}
					if (!"".equals(verifyAction)) {
						doNextAction("", verifyAction);
					} else {
						((HuxProvController.HuxHandler) handlerRef.get()).postResult(2, HuxSetAccountBase.this.verifyDeviceInfo);
					}
				}
			} else {
				// With retryCount at 0 or 1, a 401 starts GetPinTask and the count goes up; a
				// third 401 (count 2) skips handleUnauthorized and falls through to event 10.
				if (retryCount < 2 && handleUnauthorized(reqInfo, "GET/snc/user/authTwo/verifyDevice")) {
					retryCount++;
				} else {
					showStep(retryCount);
					generalErrorHandling(reqInfo);
				}
			}
		}

		@Override
		protected void onPostExecute(HUXUTIL.RequestState reqInfo) {
			handleResult(reqInfo);
		}
	}

	/**
	 * background task to save accounts
	 */
	protected class SaveAccountTask extends AsyncTask<Context, Void, Void> {
		/**
		 * Set from the first parameter in the background, and used later by the toast on the UI
		 * thread, so execute must be given a context.
		 */
		Context mContext = null;

		@Override
		protected Void doInBackground(Context... params) {
			return saveAccounts(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			finishSave(result);
		}

		@Override
		protected void onProgressUpdate(Void... unused) {
			showSavedToast(unused);
		}

		protected void finishSave(Void result) {
			super.onPostExecute(result);
			DialogUtil.dismissDialogs(getFragmentManager());

			finishWithResult();
		}

		protected void showSavedToast(Void... unused) {
			Toast toast = Toast.makeText(mContext, R.string.accountSaved, Toast.LENGTH_SHORT);
			toast.show();
		}

		protected Void saveAccounts(Context... contexts) {
			mContext = contexts[0];

			// Authenticator setup is enabled for the whole endpoint list before any account is
			// inserted.
			HUXUTIL.enableGoogleAuthenticator(mContext, userEndpoints);

			for (HUXUTIL.userEndpointInfo userEndpoint : userEndpoints) {
				if (DebugFlags.privateLog) {
					Logger.debug("HuxSetAccountBase", "userEndpoint:" + userEndpoint.userName + " defaultAccount:" + userEndpoint.checked);
				}

				// Endpoints whose provider equals the Exchange ActiveSync label are skipped, so
				// they never become mail accounts here.
				if (getString(R.string.exchange_active_sync).equals(userEndpoint.provider)) {
					if (DebugFlags.debugLog) {
						Logger.debug("HuxSetAccountBase", "Not adding exchange account");
					}
					continue;
				}

				// An endpoint whose email already has an account of kind 6 is skipped; the Error
				// is created only to print a stack trace.
				Account existingAccount = AccountPool.AccountLookup.findAccountByEmail(context, userEndpoint.userName, 6);
				if (existingAccount != null) {
					Error e = new Error();
					if( DebugFlags.debugLog )
						Logger.debug("HuxSetAccountBase","account already exists");
					e.printStackTrace();
					continue;
				}

				// Reads the name fields from the background thread, so formViews must be set
				// before this task starts.
				accountUri = HUXUTIL.insertHuxAccount(context, userEndpoint, formViews.yourNameEdit.getText().toString(), formViews.accountNameEdit.getText().toString());

				// After a successful insert, the new id becomes the only entry in settingsStore,
				// any authenticator caller receives an empty result bundle, and the email is
				// recorded as a set-up account.
				if (accountUri != null) {
					long accountId = ContentUris.parseId(accountUri);
					DebugFlags.updateServicesEnabled(context);

					Intent intent = getIntent();

					Bundle accountBundle = new Bundle();
					AccountAuthenticatorResponse response = intent.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
					if (response != null) {
						response.onResult(accountBundle);
					}

					DebugFlags.settingsStore.clear();
					DebugFlags.settingsStore.add(accountId);
					DebugFlags.settingsStore.commit(context);
					HUXUTIL.insertSetupAccount(context, userEndpoint.userName);

				} else {
					if( DebugFlags.debugLog )
						Logger.debug("HuxSetAccountBase", "mUri is null for HUX:doSaveAccount()");
				}
			}

			// Triggers onProgressUpdate, which shows the saved toast on the UI thread once, even
			// if every endpoint was skipped.
			publishProgress();

			// The account named accountName is looked up by email under kinds 6, 4 and 10 in that
			// order. The first one found gives accountRowId and has its state reset and its
			// connection dropped.
			if( accountName!= null ){
				Account existingAccount = AccountPool.AccountLookup.findAccountByEmail(context, accountName, 6);
				if( existingAccount == null )
					existingAccount = AccountPool.AccountLookup.findAccountByEmail(context, accountName, 4);
				if( existingAccount == null )
					existingAccount = AccountPool.AccountLookup.findAccountByEmail(context, accountName, 10);
				if (existingAccount != null) {
					accountRowId = existingAccount.getAccountId();
					existingAccount.resetState();
					existingAccount.disconnect();
				}
			}
			if( DebugFlags.debugLog )
				Logger.debug("HuxSetAccountBase", "done HUX:doSaveAccount()");

			return null;
		}

	}

	public class GetMasterEndpointTask extends AsyncTask<String, Void, HUXUTIL.RequestState> {
		@Override
		protected HUXUTIL.RequestState doInBackground(String... params) {
			return fetchMasterEndpoint(params);
		}

		protected HUXUTIL.RequestState fetchMasterEndpoint(String... params) {
			// The first parameter is stored as nextAction before the request; no other parameter
			// is read.
			nextAction = params[0];
			if (DebugFlags.debugLog) {
				Logger.debug("HuxSetAccountBase", "GetMasterEndpointTask() mNextAction:" + nextAction);
			}
			return HuxProvController.getMasterEndpoint2(context);
		}

		@Override
		protected void onPostExecute(HUXUTIL.RequestState result) {
			handleResult(result);
		}

		protected void handleResult(HUXUTIL.RequestState result) {
			// On success, the device info is replaced and event 15 opens the provider list.
			if (result.enabled) {
				HUXUTIL.VerifyDeviceInfo vdi = (HUXUTIL.VerifyDeviceInfo) result.payload;
				verifyDeviceInfo = vdi;
				((HuxProvController.HuxHandler) handlerRef.get()).postResult(15, null);
			} else {
				// set result codes
				generalErrorHandling(result);
			}
		}
	}

	public class PostTokenTask extends AsyncTask<String, Void, HUXUTIL.RequestState> {
		@Override
		protected HUXUTIL.RequestState doInBackground(String... params) {
			return postToken(params);
		}

		private void resetTokenAction() {
			postTokenAction = "";
			showStep(retryCount);
		}

		protected HUXUTIL.RequestState postToken(String... params) {
			// params[0] is the action and params[1] the request body. A null body is built from
			// the current fields, and any other value, including empty, is sent as it is.
			postTokenAction = params[0];
			if (DebugFlags.debugLog) {
				Logger.debug("HuxSetAccountBase", "PostTokenTask() mAfterPostTokenAction:" + postTokenAction);
			}

			String requestBody = params[1];
			if (requestBody == null)
				requestBody = HUXUTIL.buildGetTokenRequest(endpointId, email, password, userEndpointId, terms);
			return HuxProvController.getRefreshToken2(context, requestBody);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(HUXUTIL.RequestState result) {
			handleResult(result);
		}

		protected void handleResult(HUXUTIL.RequestState result) {
			// On success, two events are posted, 3 and then 4. The two token values are read from
			// the payload but not stored.
			if (result.enabled) {
				resetTokenAction();
				String refreshToken = ((HUXUTIL.NamePair) result.payload).name;
				String refreshTokenFireTime = ((HUXUTIL.NamePair) result.payload).value;
				((HuxProvController.HuxHandler) handlerRef.get()).postResult(3, null);
				((HuxProvController.HuxHandler) handlerRef.get()).postResult(4, null);
			} else {
				// Same retry rule as device verification: at most two PIN retries in total,
				// because retryCount is shared, before the error is reported.
				if (retryCount < 2 && handleUnauthorized(result, "POST/snc/user/authTwo/getToken")) {
					retryCount++;
				} else {
					resetTokenAction();
					// set result codes
					generalErrorHandling(result);
				}
			}
		}
	}

	public class PostEndpointTask extends AsyncTask<String, Void, HUXUTIL.RequestState> {
		@Override
		protected HUXUTIL.RequestState doInBackground(String... params) {
			return postEndpoint(params);
		}

		protected HUXUTIL.RequestState postEndpoint(String... params) {
			// The first parameter becomes nextAction, and the second is sent as the endpoint
			// request body.
			nextAction = params[0];
			String requestBody = params[1];
			if (DebugFlags.debugLog) {
				Logger.debug("HuxSetAccountBase", "PostEndpointTask() mNextAction:" + nextAction);
			}

			return HuxProvController.postEndpoints2(context, requestBody);
		}

		@Override
		protected void onPostExecute(HUXUTIL.RequestState result) {
			handleResult(result);
		}

		protected void handleResult(HUXUTIL.RequestState result) {
			// Success is reported as event 11, and failures take the usual error mapping.
			if (result.enabled) {
				((HuxProvController.HuxHandler) handlerRef.get()).postResult(11, null);
			} else {
				// set result codes
				generalErrorHandling(result);
			}
		}
	}

	public class UpdateEndpointTask extends AsyncTask<Object, Void, HUXUTIL.RequestState> {
		@Override
		protected HUXUTIL.RequestState doInBackground(Object... params) {
			return doUpdate(params);
		}

		@SuppressWarnings("unchecked")
		protected HUXUTIL.RequestState doUpdate(Object... params) {
			// params[0] must be an Account; a null password becomes an empty string.
			Account account = (Account) params[0];
			String email = account.getEmailAddress();
			String password = params[1] != null ? (String) params[1] : "";
			if (DebugFlags.privateLog) {
				Logger.debug("HuxSetAccountBase", "UpdateEndpointTask() email:" + email);
			}
			String requestBody = null;
			// The current endpoints are fetched first, so that the put request can refer to the
			// existing endpoint id.
			HUXUTIL.RequestState result = HuxProvController.getEndpoints2(context);

			if (result != null && result.enabled) {
				ArrayList<HUXUTIL.userEndpointInfo> userEndPointInfos = (ArrayList<HUXUTIL.userEndpointInfo>) result.payload;

				int endPointId = -1;
				// The endpoint id is -1 when the list is null, or whatever matchUserEndpointId
				// returns for this email.
				if (userEndPointInfos != null)
					endPointId = HUXUTIL.matchUserEndpointId(userEndPointInfos, email);
				else {
					if (DebugFlags.debugLog) {
						Logger.debug("HuxSetAccountBase", "doInBackground: userEndPointInfos>> is null");
					}
				}
				// The request combines the email, password, the endpoint id stored for the
				// account's provider and the matched user endpoint id; its result replaces the
				// fetch result.
				requestBody = HUXUTIL.buildEndpointRequest(email, password, HUXUTIL.getStoredEndpointId(context, account.getProvider()), endPointId, false);
				result = HuxProvController.putEndpoints(context, requestBody);
			} else {
				if (DebugFlags.debugLog) {
					Logger.debug("HuxSetAccountBase", "doInBackground: result>> is null");
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(HUXUTIL.RequestState result) {
			handleResult(result);
		}

		protected void handleResult(HUXUTIL.RequestState result) {
			// A null result (no reply from either request) becomes event 10 without passing
			// through generalErrorHandling, so status and the error fields stay unchanged.
			if (result != null && result.enabled) {
				((HuxProvController.HuxHandler) handlerRef.get()).postResult(14, null);
			} else if (result == null) {
				((HuxProvController.HuxHandler) handlerRef.get()).postResult(10, null);
			} else {
				// set result codes
				generalErrorHandling(result);
			}
		}

	}

	public class GetProfileTask extends AsyncTask<Void, Void, HUXUTIL.RequestState> {

		@Override
		protected HUXUTIL.RequestState doInBackground(Void... params) {
			return fetchProfile(params);
		}

		protected HUXUTIL.RequestState fetchProfile(Void... params) {
			if (DebugFlags.debugLog) {
				Logger.debug("HuxSetAccountBase", "GetProfileTask()");
			}

			// Needs no parameters; the device context is enough for this request.
			return HuxProvController.getProfile2(context);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(HUXUTIL.RequestState result) {
			handleResult(result);
		}

		private boolean onProfileFailed(HUXUTIL.RequestState requestState) {
			((HuxProvController.HuxHandler) handlerRef.get()).postResult(19, null);
			return true;
		}

		protected void handleResult(HUXUTIL.RequestState result) {
			// The payload is stored as profileInfo before event 17 opens the profile dialog; any
			// failure becomes event 19.
			if (result.enabled) {
				profileInfo = (HUXUTIL.ProfileInfo) result.payload;
				((HuxProvController.HuxHandler) handlerRef.get()).postResult(17, null);
			} else {
				onProfileFailed(result);
			}
		}
	}

	public class PostProfileTask extends AsyncTask<EASAccountInfo, Void, HUXUTIL.RequestState> {

		@Override
		protected HUXUTIL.RequestState doInBackground(EASAccountInfo... params) {
			return postProfile(params);
		}

		protected HUXUTIL.RequestState postProfile(EASAccountInfo... params) {
			EASAccountInfo easAccountInfo = params[0];
			if (DebugFlags.debugLog) {
				Logger.debug("HuxSetAccountBase", "PostProfileTask()");
			}

			// The request body is built from the EAS account info, and its result decides between
			// event 16 (uploaded) and event 19.
			String requestBody = HUXUTIL.buildUpdateProfileRequest(context, easAccountInfo);
			return HuxProvController.updateProfile2(context, requestBody);

		}

		@Override
		protected void onPostExecute(HUXUTIL.RequestState result) {
			handleResult(result);
		}

		protected void handleResult(HUXUTIL.RequestState result) {
			if (result.enabled) {
				((HuxProvController.HuxHandler) handlerRef.get()).postResult(16, null);
			} else {
				onProfileFailed(result);
			}
		}

		private boolean onProfileFailed(HUXUTIL.RequestState requestState) {
			((HuxProvController.HuxHandler) handlerRef.get()).postResult(19, null);
			return true;
		}
	}

	public static class ConnectivityUtil {

		/**
		 * Returns true only when a mobile network exists and is connected; Wi-Fi is not
		 * considered.
		 */
		public static boolean isMobileConnected(Context context) {
			boolean isMobileEnabled;

			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (mobile != null && mobile.isConnected()) {
				Logger.info("HuxSetAccountBase", "ConnectivityManagerUtil - mobile connected");
				isMobileEnabled = true;
			} else {
				isMobileEnabled = false;
			}

			return isMobileEnabled;
		}

		static public void releaseConnectivity(Context context) {
		}

	}

	public class GetPinTask extends AsyncTask<String, Void, HUXUTIL.RequestState> {

		@Override
		protected HUXUTIL.RequestState doInBackground(String... params) {
			return fetchPin(params);
		}

		@SuppressWarnings("UnusedAssignment")
		protected HUXUTIL.RequestState fetchPin(String... params) {
			pinAction = params[0];
			HUXUTIL.RequestState reqInfo = null;
			if (DebugFlags.debugLog) {
				Logger.debug("HuxSetAccountBase", "GetPinTask() mAfterGetPinAction:" + pinAction);
			}

			// In airplane mode, the task returns at once with code -2, which generalErrorHandling
			// turns into event 21.
			boolean isAirplaneModeOn = (Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1);
			if (isAirplaneModeOn) {
				if (DebugFlags.debugLog) {
					Logger.debug("HuxSetAccountBase", "GetPinTask(): Airplane Mode On~");
				}
				reqInfo = new HUXUTIL.RequestState();
				reqInfo.enabled = false;
				reqInfo.requestCode = -2;
				reqInfo.message = getText(R.string.compose_network_service_unavailable).toString();

				return reqInfo;
			}
			// release is set only in the branch where mobile became connected after the first
			// check; the finally block below uses it.
			boolean release = false;
			DeviceUtils.prepareNetwork(context);
			boolean isNetworkEnabled = true;

			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// Mobile data is needed for the PIN. If it is connected, or the check is turned off,
			// the task goes ahead.
			if ((mobile != null && mobile.isConnected()) || DebugFlags.skipNetworkCheck) {
				isNetworkEnabled = true;
			} else if (wifi != null && !wifi.isConnected() && !"0000000000".equals(Account.getPhoneNumber(context))) {

				// poll the mobile network every 4 seconds for up to 20 seconds
				long endTime = System.currentTimeMillis() + (1000 * 20L);
				// Sleeps before each check. With a 20 second window, checks fall at about 4, 8,
				// 12, 16 and 20 seconds, so there are up to five checks, and it stops early once
				// mobile connects.
				while (System.currentTimeMillis() < endTime) {
					try {
						Thread.sleep(1000 * 4L);
					} catch (InterruptedException e) {
					}
					mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
					if (mobile != null && mobile.isConnected()) {
						Logger.debug("HuxSetAccountBase", "mobile.isConnected() = true");
						isNetworkEnabled = true;
						break;
					}
					Logger.debug("HuxSetAccountBase", "wait for 4 sec, mobile.isConnected() = false ");
					isNetworkEnabled = false;
				}

			} else if (ConnectivityUtil.isMobileConnected(context)) {
				release = true;
			} else {
				isNetworkEnabled = false;
			}

			if (isNetworkEnabled) {
				try {
					((HuxProvController.HuxHandler) handlerRef.get()).stop();
					reqInfo = HuxProvController.getPin2(context, handlerRef);
					if (reqInfo.enabled) {
						// wait for the PIN to arrive, at most 40 seconds
						try {
							final long timeout = 40000;
							synchronized (lock) {
								if (DebugFlags.debugLog) {
									Logger.debug("HuxSetAccountBase", "wait til timeout:" + timeout + " ms");
								}
								// Blocks this background thread for up to 40 seconds, unless the
								// PIN came already; the wait returns early when it arrives (the
								// handler notifies lock), and either way postDone() then closes the
								// PIN wait on the handler.
								if (!((HuxProvController.HuxHandler) handlerRef.get()).running) {
									lock.wait(timeout);
								}
								if (handlerRef.get() != null) {
									((HuxProvController.HuxHandler) handlerRef.get()).postDone();
								}
							}
						} catch (InterruptedException e) {
							if (DebugFlags.debugLog) {
								Logger.debug("HuxSetAccountBase", "getPIN timeout mechanism got interrupted");
							}
							((HuxProvController.HuxHandler) handlerRef.get()).postDone();
						}
					}
				} finally {
					if (release) {
						ConnectivityUtil.releaseConnectivity(context);
					}
				}
			} else {
				// Without a usable mobile network, code -3 is returned, which becomes event 20.
				reqInfo = new HUXUTIL.RequestState();
				reqInfo.enabled = false;
				reqInfo.requestCode = -3;
				reqInfo.message = getText(R.string.turn_on_mobile_network).toString();
			}
			return reqInfo;
		}

		@Override
		protected void onPostExecute(HUXUTIL.RequestState result) {
			handleResult(result);
		}

		protected void handleResult(HUXUTIL.RequestState result) {
			// Success needs no action here, because the handler's SMS branch repeats the pending
			// request; only failures are reported.
			if (!result.enabled) {
				generalErrorHandling(result);
			}
		}

	}

	protected void buildEndpointList() {
		// The entered account replaces any earlier list as its only entry, and its user endpoint
		// id is -1.
		HUXUTIL.userEndpointInfo ui = new HUXUTIL.userEndpointInfo(email, provider, endpointId, -1, formViews.defaultAccountCheckBox.isChecked());
		userEndpoints.clear();
		userEndpoints.add(ui);
	}

	protected boolean validateEmail(String email, String pass) {
		boolean isValid = false;
		// The pattern needs at least one character on each side of an @: "a@b" passes, while "@b"
		// or "a@" fails.
		Pattern complex = Pattern.compile("(.+)@(.+)");
		Matcher matcher = complex.matcher(email);
		int i = email.lastIndexOf('@');

		if (DebugFlags.privateLog) {
			Logger.debug("HuxSetAccountBase", "email=" + email);
		}

		// Any input failure shows dialog 2024 with the wrong password message, after closing other
		// dialogs.
		if (email == null || pass == null || pass.length() < 1 || i < 0 || !matcher.find()) {
			DialogUtil.dismissDialogs(getFragmentManager());

			Bundle dialogBundle = new Bundle();
			dialogBundle.putString("message", getString(R.string.wrongPassword));

			DialogUtil.showDialogFragment(this.getFragmentManager(), 2024, dialogBundle, null);
			return false;
		} else if (AccountPool.AccountLookup.findAccountByEmail(context, email, 6) != null) {
			DialogUtil.dismissDialogs(getFragmentManager());

			Bundle dialogBundle = new Bundle();
			dialogBundle.putString("message", getString(R.string.account_detail_same_account_warning));

			DialogUtil.showDialogFragment(this.getFragmentManager(), 2024, dialogBundle, null);

			return false;
		}

		isValid = true;
		return isValid;
	}

	protected boolean validatePassword(String pass) {
		boolean isvalid = false;

		// Only an empty or null password fails; there is no other rule.
		if (pass == null || pass.length() < 1) {
			DialogUtil.dismissDialogs(getFragmentManager());

			Bundle dialogBundle = new Bundle();
			dialogBundle.putString("message", getString(R.string.wrongPassword));

			DialogUtil.showDialogFragment(this.getFragmentManager(), 2024, dialogBundle, null);
			return isvalid;
		}

		isvalid = true;
		return isvalid;
	}

	protected boolean hasDefaultAccount() {
		boolean isDefault;
		// Counts accounts marked as default; a null cursor counts as none.
		Cursor mCursor = context.getContentResolver().query(MailProviderContract.accounts, null, "_defaultaccount = 1", null, null);

		if (mCursor == null) {
			if (DebugFlags.debugLog)
				Logger.debug("HuxSetAccountBase", "null return false>");
			isDefault = false;
		} else {
			int count = mCursor.getCount();
			if (DebugFlags.debugLog)
				Logger.debug("HuxSetAccountBase", "count>" + count);
			mCursor.close();
			isDefault = (count > 0);
		}

		return isDefault;
	}
	
	public boolean accountNameExists() {
		boolean accountNameExists = false;
		
		String accountName = formViews.accountNameEdit.getText().toString();
		
		// The entered name is matched with SQL LIKE against _desc, so LIKE's matching rules apply
		// (for example % and _ match any text); a null cursor counts as no match.
		Cursor accountNameCursor = context.getContentResolver().query(MailProviderContract.accounts, null, "_desc like ?", new String[] { accountName }, null);
		if (accountNameCursor == null) {
			return accountNameExists;
		} else {
			int accountNameCount = accountNameCursor.getCount();
			if (accountNameCount > 0) {
				if (accountNameCount > 0) {
					accountNameExists = true;
				}
				accountNameCursor.close();
			} else {
				accountNameCursor.close();
			}
		}
		
		return accountNameExists;
	}
}
