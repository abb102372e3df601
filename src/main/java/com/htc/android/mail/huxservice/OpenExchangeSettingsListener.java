/*
 * Restore button of the existing-Exchange prompt. It swaps the shown dialogs for the wait spinner
 * and starts ExchangeSvrSetting in wizard mode, whose result returns to the owner under request
 * code 3002.
 */
package com.htc.android.mail.huxservice;

import android.content.DialogInterface;
import android.content.Intent;

import com.htc.android.mail.easclient.ExchangeSvrSetting;
import com.htc.android.mail.util.DialogUtil;

class OpenExchangeSettingsListener implements DialogInterface.OnClickListener {
    final HuxSetAccountBase owner;
    OpenExchangeSettingsListener(HuxSetAccountBase owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        DialogUtil.dismissDialogs(owner.getFragmentManager());
        DialogUtil.showDialogFragment(owner.getFragmentManager(), 1021,
            null, owner.dialogCallback, false);
        Intent intent = new Intent();
        intent.setClass(owner.context, ExchangeSvrSetting.class);
        intent.putExtra("intent.eas.from_where", "extra.eas.from.mail");
        intent.putExtra("intent.eas.mode.wizard", true);
        // A calling activity of 94 is passed through; any other value is sent as 97.
        intent.putExtra("CallingActivity",
			   ((owner.callingActivity == 94)
			    ? 94
			    : 97));
        // The request code is sent both as an extra and as the startActivityForResult code.
        intent.putExtra("activity_request_code", 3002);
        owner.startActivityForResult(intent, 3002);
    }
}
