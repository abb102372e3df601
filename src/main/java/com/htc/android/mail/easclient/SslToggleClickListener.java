/*
 * Flips useSslCheckBox on each click and logs the click when debug is set. setChecked also
 * notifies the box's change listener, if any.
 */
package com.htc.android.mail.easclient;

import android.view.View;
import android.view.View.OnClickListener;

import com.htc.android.mail.eassvc.util.EasLog;

class SslToggleClickListener implements OnClickListener {
	final ExchangeFullSetting setting;

    SslToggleClickListener(final ExchangeFullSetting setting) {
		this.setting = setting;
	}

	@Override
	public void onClick(View v) {
		if (AbstractExchangeSetupActivity.debug)
			EasLog.debug(setting.className, "HtcCheckBox ussSSL is clicked");

		if (setting.useSslCheckBox.isChecked())
			setting.useSslCheckBox.setChecked(false);
		else
			setting.useSslCheckBox.setChecked(true);
	}
}
