/*
 * Opens list dialog 2023 titled with the current-status prompt. It lists statusTexts and
 * preselects the index that statusDialogListener reports, and that same listener is passed to the
 * dialog under the tag dialog_tag.
 */
package com.htc.android.mail.easclient;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.htc.android.mail.R;
import com.htc.android.mail.util.DialogUtil;

class OofStatusClickListener implements OnClickListener {
	final OutOfOffice office;

	OofStatusClickListener(final OutOfOffice office) {
		this.office = office;
	}

	@Override
	public void onClick(View v) {
	   Bundle args = new Bundle();
	   args.putString("title", office.getString(R.string.oof_i_am_currently));
	   args.putCharSequenceArray("item_text_array", office.statusTexts);
	   args.putInt("default_item_index", office.statusDialogListener.getStatus());
	   DialogUtil.showDialogFragment(office.getFragmentManager(), 2023,
			   args, null, office.statusDialogListener, "dialog_tag");
	}
}
