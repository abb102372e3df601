/*
 * Routes a click by view identity: saveButton calls closeOof, cancelButton finishes the activity,
 * and any other view is ignored.
 */
package com.htc.android.mail.easclient;

import android.view.View;
import android.view.View.OnClickListener;

class OofButtonClickListener implements OnClickListener {
	final OutOfOffice office;

	OofButtonClickListener(final OutOfOffice office) {
		this.office = office;
	}

	@Override
	public void onClick(View v) {
		if (v == office.saveButton)
			office.closeOof();
		else if (v == office.cancelButton)
			office.finish();
	}
}
