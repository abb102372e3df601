/*
 * Forwards every click, whatever the view, to requestClientCert on the owning ExchangeFullSetting.
 */
package com.htc.android.mail.easclient;

import android.view.View;
import android.view.View.OnClickListener;

class ExchangeFullSettingClickListener implements OnClickListener {
	final ExchangeFullSetting setting;

    ExchangeFullSettingClickListener(final ExchangeFullSetting setting) {
		this.setting = setting;
	}

	@Override
	public void onClick(View v) {
		setting.requestClientCert();
	}
}
