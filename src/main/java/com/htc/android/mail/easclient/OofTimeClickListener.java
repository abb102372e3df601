/*
 * Hides the soft keyboard, then opens the picker that matches the clicked field. The start and end
 * date fields map to 1031 and 1032, and the start and end time fields to 1033 and 1034, the ids
 * OofDialogFactory turns into pickers. Save and cancel are enabled on every click, even from an
 * unmatched view.
 */
package com.htc.android.mail.easclient;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;

import com.htc.android.mail.R;
import com.htc.android.mail.util.DialogUtil;

class OofTimeClickListener implements OnClickListener {
	final OutOfOffice office;

	OofTimeClickListener(final OutOfOffice office) {
		this.office = office;
	}

	@Override
	public void onClick(View v) {
		InputMethodManager mgr = (InputMethodManager) office.getSystemService(Context.INPUT_METHOD_SERVICE);
		// getSystemService can return null, in which case the keyboard step is skipped.
		if (mgr != null)
			mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
		int id = v.getId();
		if (id == R.id.start_time_text)
			DialogUtil.showDialogFragment(office.getFragmentManager(), 1031, null, office.loadingListener);
		else if (id == R.id.start_time2_text)
			DialogUtil.showDialogFragment(office.getFragmentManager(), 1033, null, office.loadingListener);
		else if (id == R.id.end_time_text)
			DialogUtil.showDialogFragment(office.getFragmentManager(), 1032, null, office.loadingListener);
		else if (id == R.id.end_time2_text)
			DialogUtil.showDialogFragment(office.getFragmentManager(), 1034, null, office.loadingListener);

		office.setButtonEnabled(office.saveButton, true);
		office.setButtonEnabled(office.cancelButton, true);
	}
}
