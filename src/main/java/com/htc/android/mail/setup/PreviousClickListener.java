/*
 * Click handler that passes each click to onBack() on the EcEditAccountOutgoing it was built with.
 */
package com.htc.android.mail.setup;

import android.view.View;

class PreviousClickListener implements View.OnClickListener {
	final EcEditAccountOutgoing owner;

	PreviousClickListener(final EcEditAccountOutgoing ecEditAccountOutgoing) {
		owner = ecEditAccountOutgoing;
	}

	@Override
	public void onClick(final View v) {
		owner.onBack();
	}

}
