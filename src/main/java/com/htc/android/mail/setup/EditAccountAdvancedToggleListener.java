package com.htc.android.mail.setup;

import android.view.View;
import android.widget.CompoundButton;

/**
 * Shows or hides the outgoing login fields to match the require-login checkbox. The state is read
 * from the checkbox itself, not from isChecked.
 */
class EditAccountAdvancedToggleListener
implements CompoundButton.OnCheckedChangeListener
{
    final OutgoingServerForm form;
    EditAccountAdvancedToggleListener (OutgoingServerForm form)
	{
        this.form= form;
    }
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// OAuth2 accounts never have their password rows changed, so the password block stays in
		// whatever state it already had.
		boolean bOAuth2Password = false;
		if (form.account != null)
			bOAuth2Password = form.account.isOAuth2Password();
		
    	if( form.requireLoginCheckBox.isChecked())
    	{	        		
    		form.usernameLabelLayout.setVisibility(View.VISIBLE);
    		form.usernameBlock.setVisibility(View.VISIBLE);
    		form.usernameEdit.setVisibility(View.VISIBLE);
    		form.usernameDivider.setVisibility(View.VISIBLE);
    		
    		if (bOAuth2Password == false) {
    			form.passwordBlock.setVisibility(View.VISIBLE);
    			form.passwordDivider.setVisibility(View.VISIBLE);
    		}
    		// Focus moves to the first field that is still visible: username when login is on, the
    		// server field when it is off.
    		form.usernameEdit.requestFocus();
    	}
    	else
    	{
    		form.usernameLabelLayout.setVisibility(View.GONE);
    		form.usernameBlock.setVisibility(View.GONE);
    		form.usernameEdit.setVisibility(View.GONE);
    		form.usernameDivider.setVisibility(View.GONE);

    		if (bOAuth2Password == false) {
    			form.passwordBlock.setVisibility(View.GONE);
    			form.passwordDivider.setVisibility(View.GONE);
    		}
    		form.serverEdit.requestFocus();
    	}
	}
}
