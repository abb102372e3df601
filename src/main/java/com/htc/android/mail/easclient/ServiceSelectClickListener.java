/*
 * Opens list dialog 2023 to pick a service, with serviceNames as items and the select-service
 * string as title. serviceChoice both supplies the preselected index and is passed to the dialog
 * under the tag dialog_tag.
 */
package com.htc.android.mail.easclient;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.htc.android.mail.R;
import com.htc.android.mail.util.DialogUtil;

class ServiceSelectClickListener implements OnClickListener {
	final ExchangeSvrSetting setting;
	final ExchangeSvrSetting.ServiceDialogListener serviceChoice;

    ServiceSelectClickListener(final ExchangeSvrSetting setting,
    		ExchangeSvrSetting.ServiceDialogListener serviceChoice) {
		this.setting = setting;
		this.serviceChoice = serviceChoice;
	}

	@Override
	public void onClick(View v) {
		Bundle args = new Bundle();
		args.putString("title", setting.getString(R.string.select_service));
		args.putCharSequenceArray("item_text_array", setting.serviceNames);
		args.putInt("default_item_index", serviceChoice.getSelectedIndex());
		DialogUtil.showDialogFragment(setting.getFragmentManager(),
				2023, args, null, serviceChoice, "dialog_tag");
	}
}
