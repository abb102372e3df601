/*
 * Runs an OAuth sign-in in a WebView and returns the resulting token and email address to the
 * caller. onCreate builds a provider from the oauth_provider_type extra, sets the login hint,
 * clears cookies and loads the provider's authorization URL with OAuthWebViewClient attached.
 * GetTokenEmailAsyncTask obtains a token through accessToken2, checks it, and fetches the matching
 * email. On success it sets result 2011 with the token fields before finishing. The failure and
 * cancel paths shown here never call setResult, so the 2012 set at the start of onCreate is what
 * the caller receives.
 */
package com.htc.android.mail.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.DeviceUtils;
import com.htc.android.mail.Logger;
import com.htc.android.mail.R;
import com.htc.android.mail.exception.AuthorizationException;
import com.htc.android.mail.oauth.OAuthProvider;
import com.htc.android.mail.oauth.OAuthUtil.OAuthToken;
import com.htc.android.mail.oauth.provider.OAuthProviderFactory;
import com.htc.android.mail.widget.MailActionBarExt;
import com.htc.android.mail.widget.MailOverLapLayout;

import java.lang.ref.WeakReference;

public class OAuthAuthenticationActivity extends MailActivity {

	private static final String TAG = "OAuthAuthenticationActivity";

	/* OAuthResult and GetTokenEmailAsyncTask are static classes and the task
	 * holds the activity only through a weak reference, so a running task
	 * does not keep a destroyed activity alive.
	 */
	private static class OAuthResult {
		/**
		 * Pairs the token with the fetched email so onPostExecute gets both from doInBackground as
		 * one value; a null OAuthResult stands for every failure.
		 */
		private OAuthToken token;
		private String email;

		public OAuthResult(OAuthToken token, String email) {
			this.token = token;
			this.email = email;
		}

		public OAuthToken getToken() {
			return token;
		}

		public String getEmail() {
			return email;
		}
	}

	/**
	 * Obtains and checks a token off the main thread, then fetches the email for it. It also
	 * serves as the cancel listener of its own progress dialog, so backing out of the dialog
	 * cancels the task and closes the activity.
	 */
	static class GetTokenEmailAsyncTask extends AsyncTask<Void, Void, OAuthResult> implements DialogInterface.OnCancelListener{

		private WeakReference<Activity> activityRef;
		private OAuthProvider oauthHelper;
		/**
		 * Created on the first show and guarded against a second creation; stays null if the
		 * activity was already ending in onPreExecute.
		 */
		private com.htc.lib1.cc.app.j progressDialog;

		public GetTokenEmailAsyncTask(Activity activity, OAuthProvider helper) {
			activityRef = new WeakReference<Activity>(activity);
			this.oauthHelper = helper;
		}

		@Override
		protected void onPreExecute() {
			if (DebugFlags.debugLog) {
				Logger.debug(TAG, "GetTokenEmailAsyncTask, onPreExecute");
			}
			Activity activity = activityRef.get();
			// The dialog is skipped when the activity is missing, finishing or destroyed, since
			// there is no live window to show it in.
			if ( activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
				showProgressDialog(activity);
			}else{
				if (DebugFlags.debugLog) {
					Logger.debug(TAG, "activity is finishing");
				}
			}
		}

		@Override
		protected OAuthResult doInBackground(Void... params) {
			if (DebugFlags.debugLog) {
				Logger.debug(TAG, "GetTokenEmailAsyncTask, doInBackground");
			}
			OAuthResult result = null;
			Activity activity = activityRef.get();
			// Checked again on the worker thread because the activity may have ended since
			// onPreExecute; the task then returns null without any network call.
			if ( activity == null || activity.isFinishing() || activity.isDestroyed()) {
				if (DebugFlags.debugLog) {
					Logger.debug(TAG, "activity is finishing");
				}
				return result;
			}

			// Cancellation is polled before each network step (token, then email), so a cancelled
			// task stops before starting the next request.
			if ( isCancelled()) return result;

			OAuthToken token = null;
			// An AuthorizationException and any other exception both end the task with a null
			// result; the two differ only in their log message.
			try {
				token = oauthHelper.accessToken2();
			}catch(AuthorizationException e){
				if (DebugFlags.debugLog) Logger.error(TAG, "access token exception");
				return result;
			}catch(Exception e){
				if (DebugFlags.debugLog) Logger.error(TAG, "access exception");
				return result;
			}

			// A token that fails OAuthToken.isValid is rejected before it is used for the email
			// request.
			if(!OAuthToken.isValid(token) ) {
				if (DebugFlags.debugLog) Logger.error(TAG, "verifyOAuthToken failed");
				return result;
			}

			if ( isCancelled()) return result;
			String emailAddr = oauthHelper.fetchEmail(token.getAccessToken(), token.getTokenType());
			// A result is built only when the fetched address is non-empty and passes
			// DeviceUtils.isValidEmail; otherwise null signals failure.
			if ( !TextUtils.isEmpty(emailAddr) && DeviceUtils.isValidEmail(emailAddr))
				result = new OAuthResult(token, emailAddr);
			else {
				if (DebugFlags.debugLog) Logger.error(TAG, "check email addr failed");
			}
			return result;

		}

		@Override
		protected void onPostExecute(OAuthResult result) {
			if (DebugFlags.debugLog) Logger.debug(TAG, "GetTokenEmailAsyncTask, onPostExecute"
						+ ((result == null)? ": Failed":": Success"));
			Activity activity = activityRef.get();
			// If the activity is gone or ending, no result is set and finish is not called again.
			if ( activity == null || activity.isFinishing() || activity.isDestroyed()) {
				if (DebugFlags.debugLog) {
					Logger.debug(TAG, "activity is finishing");
				}
				return;
			}
			if (result != null) {
				OAuthToken token = result.getToken();
				Intent intent = new Intent();
				// The token's fields go back as separate extras, together with the email and the
				// provider name, under result code 2011.
				intent.putExtra("access_token", token.getAccessToken());
				intent.putExtra("expires_in", token.getExpiresIn());
				intent.putExtra("token_type", token.getTokenType());
				intent.putExtra("refresh_token", token.getRefreshToken());
				intent.putExtra("expires_date", token.getExpiresAt());
				intent.putExtra("email_address", result.getEmail());
				intent.putExtra("oauth_provider_type", oauthHelper.getName());
				activity.setResult(2011, intent);
			} 

			// The dialog is dismissed and the activity finished on both outcomes; on failure the
			// 2012 from onCreate remains the result.
			dismissProgressDialog();
			activity.finish();
		}

		@Override
		protected void onCancelled(OAuthResult result) {
			if (DebugFlags.debugLog) Logger.debug(TAG, "GetTokenEmailAsyncTask, onCancelled");
			dismissProgressDialog();
			finishActivity();
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			if (DebugFlags.debugLog) Logger.debug(TAG, "GetTokenEmailAsyncTask progress dialog canceled");
			// cancel(true) may interrupt the worker. onCancelled will then call finishActivity a
			// second time, and that call finds the activity already finishing and returns.
			cancel(true);
			finishActivity();
		}

		/**
		 * Shared by both cancel paths; it finishes only an activity that is still present and not
		 * already finishing or destroyed.
		 */
		private void finishActivity(){
			Activity activity = activityRef.get();
			if ( activity == null || activity.isFinishing() || activity.isDestroyed()) {
				if (DebugFlags.debugLog) {
					Logger.debug(TAG, "activity is finishing");
				}
				return;
			}
			activity.finish();
		}
		
		private void showProgressDialog(Activity activity) {
			if (progressDialog == null) {
				progressDialog = new com.htc.lib1.cc.app.j(activity);
				progressDialog.a(activity.getText(R.string.wait_progressing));
				progressDialog.setCancelable(true);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setOnCancelListener(this);
				progressDialog.show();
			}
		}

		private void dismissProgressDialog() {
			// The null and isShowing checks cover a dialog that was never created because the
			// activity was ending, or one already closed by a cancel.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}

	}

	private WebView webView;
	/**
	 * Set once in onCreate; when the factory returns null for the provider name, the activity
	 * finishes before any view is built.
	 */
	OAuthProvider oauthHelper;
	private MailOverLapLayout overlapLayout;

	private WebViewClient webViewClient = new OAuthWebViewClient(this);

	@Override
	public void onCreate(final Bundle icicle) {
		super.onCreate(icicle);
		if (DebugFlags.debugLog) Logger.debug(TAG, "onCreate()");
		// The failure result is set first, so each early finish below, and any path that never
		// reaches a successful onPostExecute, reports 2012 to the caller.
		setResult(2012);

		final Intent intent = getIntent();
		final String providerName = intent.getStringExtra("oauth_provider_type");
		oauthHelper = OAuthProviderFactory.create(getApplicationContext(), providerName);
		if (oauthHelper == null) {
			if (DebugFlags.debugLog) Logger.error(TAG, "mOAuthHelper is null, oauth provider: " + providerName);
			finish();
			return;
		}

		String loginHint = intent.getStringExtra("email_address");
		DeviceUtils.logWithValue(TAG, "loginHint: ", loginHint);
		oauthHelper.setLoginHint(loginHint);
		String requestAuthCodeUrl = oauthHelper.getAuthCodeUrl2();
		// With no authorization URL there is nothing to load, so the activity closes with the 2012
		// result.
		if (TextUtils.isEmpty(requestAuthCodeUrl)) {
			if (DebugFlags.debugLog) Logger.error(TAG, "requestAuthCodeUrl is empty.");
			finish();
			return;
		}

		// must remove all cookies first.
		CookieManager.getInstance().removeAllCookies(null);  
		
		setContentView(R.layout.main_oauth_authentication_activity);
		
		overlapLayout = (MailOverLapLayout)findViewById(R.id.overlap);
		overlapLayout.setInsetActionBar(true);
		overlapLayout.setFitsSystemWindows(true);
		
		webView = (WebView) findViewById(R.id.webview);

		MailActionBarExt mActionBarHelper = new MailActionBarExt(this, getActionBar());
		mActionBarHelper.configureActionBar();
		mActionBarHelper.setPrimaryText(R.string.oauth_request_authorization);

		// Load the authorization code request url
		webView.getSettings().setJavaScriptEnabled(true);
		// The client is attached before loadUrl so it sees the first page load.
		webView.setWebViewClient(webViewClient);
		webView.loadUrl(requestAuthCodeUrl);
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
		if (overlapLayout != null){
			overlapLayout.refreshLayout();
		}
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (DebugFlags.debugLog) Logger.debug(TAG, "onDestroy()");

		if(webView != null) {
			// Cache and cookies are cleared on teardown as well as at start, because CookieManager
			// is a process-wide instance and this sign-in's session would otherwise remain for
			// other WebViews.
			webView.clearCache(true);
			CookieManager.getInstance().removeAllCookies(null);
			webView.destroy();
		}
	}
}
