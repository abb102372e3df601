/*
 * Forwards a click on any view to its ReadItemHeader by calling performClick on the header.
 */
package com.htc.android.mail.widget;

import android.view.View;

class HeaderClickListener implements View.OnClickListener {

	final ReadItemHeader header;

	HeaderClickListener(ReadItemHeader context) {
		header = context;
	}

	@Override
	public void onClick(View v) {
		header.performClick();
	}
}
