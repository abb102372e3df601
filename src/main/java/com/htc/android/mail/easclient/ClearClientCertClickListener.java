/*
 * Clears the chosen client certificate by nulling clientCertAlias before calling
 * updateCertificateView, so the view refresh reads the alias after it has been cleared.
 */
package com.htc.android.mail.easclient;

import android.view.View;
import android.view.View.OnClickListener;

import com.htc.android.mail.eassvc.util.EasLog;

class ClearClientCertClickListener implements OnClickListener {
	final ExchangeFullSetting setting;

    ClearClientCertClickListener(final ExchangeFullSetting setting) {
		this.setting = setting;
	}

	@Override
	public void onClick(View v) {
		if (AbstractExchangeSetupActivity.debug)
			EasLog.debug(setting.className, "remove client cert");
		setting.clientCertAlias = null;
		setting.updateCertificateView();
	}
}
