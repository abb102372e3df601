/*
 * Routes setup-activity messages by msg.what: 1 carries a result Bundle, 2 carries a status in
 * arg1, 4 and 5 are the two reply messages handed to SslCertificateDialog, and 6 carries address
 * suggestions. Most branches dismiss open dialog fragments and then call setCurrentTab or a
 * callback on the shared AbstractExchangeSetupActivity. Messages that arrive after the activity is
 * marked destroyed are logged and dropped.
 */
package com.htc.android.mail.easclient;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.htc.android.mail.eassvc.util.EasCommonUtil;
import com.htc.android.mail.eassvc.util.EasLog;
import com.htc.android.mail.util.DialogUtil;

import java.util.ArrayList;

class ActivityMessageHandler extends Handler
{
	final AbstractExchangeSetupActivity activity;

	ActivityMessageHandler(final AbstractExchangeSetupActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg)
	{
		// Stops late messages from changing tabs or dialogs on an activity that has already been
		// torn down.
		if (activity.activityDestroyed)
		{
			EasLog.info(activity.className, "handleMessage: activity is already destroyed.");
			return;
		}
		switch (msg.what)
		{
		case 1:
		{
			// With no Bundle, returnCode defaults to 300 and testReturnCode to -3, so no specific
			// code matches and the final else runs with a null bundle, calling onStateSaved(null).
			final int returnCode;
			int testReturnCode = -3;
			Bundle bundle = null;
			if (msg.obj == null)
			{
				returnCode = 300;
			}
			else
			{
				bundle = (Bundle) msg.obj;
				returnCode = bundle.getInt("return", 300);
				testReturnCode = bundle.getInt("test_server_return", -3);
			}
			if (returnCode == -20)
			{
				DialogUtil.dismissDialogs(activity.getFragmentManager());
				activity.setCurrentTab(27);
			}
			else if (returnCode == -21)
			{
				DialogUtil.dismissDialogs(activity.getFragmentManager());
				activity.setCurrentTab(28);
			}
			else if (returnCode == -11)
				DialogUtil.dismissDialogs(activity.getFragmentManager());
			else if (returnCode == 305)
			{
				final String server = bundle != null ? EasCommonUtil.getHostFromUrl(bundle.getString("server")) : null;
				if (AbstractExchangeSetupActivity.debug)
					EasLog.debug(activity.className, activity.accountId, "certificate error:" + server);
				try {
					DialogUtil.dismissDialogs(activity.getFragmentManager());
					// Message 4 re-runs onClick on footerButton; message 5 posts an empty message
					// 1, which ends in onStateSaved(null).
					SslCertificateDialog.showSslCertificateDialog(activity, activity.accountId, activity.handler.obtainMessage(4), activity.handler.obtainMessage(5));
				}
				catch (IllegalArgumentException e) {
					if (AbstractExchangeSetupActivity.debug)
						EasLog.debug(activity.className, activity.accountId, e.getMessage());
				}
			}
			else if (returnCode == 1 && testReturnCode == 0)
				activity.onArgumentsLoaded(bundle);
			else
			{
				// getInt returns 0 when "errorCode" is absent, so only an explicit 401 selects tab
				// 15; every other failure goes through onStateSaved.
				if ( bundle != null && bundle.getInt("errorCode") == 401)
				{
					DialogUtil.dismissDialogs(activity.getFragmentManager());
					activity.setCurrentTab(15);
				}
				else
				{
					DialogUtil.dismissDialogs(activity.getFragmentManager());
					activity.onStateSaved(bundle);
				}
			}
			break;
		}
		case 2:
			switch (msg.arg1)
			{
			case -1:
				activity.onSetupFinished();
				break;
			case 0:
				activity.onSetupStarted();
				break;
			case -2:
				activity.setCurrentTab(11);
				break;
			case -4:
				activity.setCurrentTab(13);
				break;
			case -5:
				activity.setCurrentTab(12);
				break;
			case -6:
				SslCertificateDialog.showSslCertificateDialog(activity, activity.accountId, activity.handler.obtainMessage(4), null);
				break;
			case -7:
				activity.setCurrentTab(33);
				break;
			case -8:
				activity.setCurrentTab(34);
				break;
			case -20:
				activity.setCurrentTab(27);
				break;
			case -21:
				activity.setCurrentTab(28);
				break;
			case -11:
				break;
			default:
				activity.setCurrentTab(14);
				break;
			}
			// Runs after every arg1 case, including -11, which does nothing else.
			DialogUtil.dismissDialogs(activity.getFragmentManager());
			break;
		case 4:
			activity.onClick(activity.footerButton);
			break;
		case 5:
			// Re-enters case 1 with no Bundle, taking the default-code path traced there.
			activity.handler.obtainMessage(1).sendToTarget();
			break;
		case 6:
			if (activity.emailAddrField != null)
			{
				@SuppressWarnings ("unchecked")
				String matchingManualSetupUsernames[] = ((ArrayList<String>) msg.obj).toArray(new String[0]);
				AbstractExchangeSetupActivity.DropdownStringAdapter dropdownAdapter = activity.new DropdownStringAdapter(activity.getApplicationContext(), matchingManualSetupUsernames);
				activity.emailAddrField.setAdapter(dropdownAdapter);
				// A threshold of 1 shows suggestions after the first typed character.
				activity.emailAddrField.setThreshold(1);
			}
			break;
		}
	}
}
