/*
 * On click, logs the press when debug is set and then calls cancelSetup on the owning
 * ExchangeSvrSetting; the clicked view is ignored.
 */
package com.htc.android.mail.easclient;

import android.view.View;
import android.view.View.OnClickListener;

import com.htc.android.mail.eassvc.util.EasLog;

class BackUpClickListener implements OnClickListener {
	final ExchangeSvrSetting setting;

	BackUpClickListener(final ExchangeSvrSetting setting) {
		this.setting = setting;
	}

	@Override
	public void onClick(View v) {
		if (AbstractExchangeSetupActivity.debug)
			EasLog.debug(setting.className, setting.accountId, "press BackUp>");

		setting.cancelSetup();
	}
}
