/*
 * Click handler that flips the checked state of the OutgoingServerForm's require-login checkbox,
 * whichever view it is attached to.
 */
package com.htc.android.mail.setup;

import android.view.View;

class CheckBoxToggleListener
implements View.OnClickListener
{
	CheckBoxToggleListener( OutgoingServerForm form){
		this.form= form;
	}
	final OutgoingServerForm form;
	@Override
	public void onClick(View v) {
		if( form.requireLoginCheckBox.isChecked()){
			form.requireLoginCheckBox.setChecked(false);
		}
		else{
			form.requireLoginCheckBox.setChecked(true);
		}
	}
}
