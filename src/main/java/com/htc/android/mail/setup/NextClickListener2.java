/*
 * Click handler that calls save() on the EcEditAccountOutgoing it was built with, on every click.
 */
package com.htc.android.mail.setup;

import android.view.View;

class NextClickListener2 implements View.OnClickListener {
	final EcEditAccountOutgoing owner;

	NextClickListener2(final EcEditAccountOutgoing ecEditAccountOutgoing) {
		owner = ecEditAccountOutgoing;
	}

	@Override
	public void onClick(final View v) {
		owner.save();
	}

}
