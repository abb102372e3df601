/*
 * Shows or hides the outgoing login fields of an OutgoingServerForm when its require-login
 * checkbox changes, reading the box itself rather than the isChecked argument. The username label,
 * block, edit and divider always follow the box. The password block and divider follow only when
 * the form's account does not use an OAuth2 password, and are left untouched otherwise. Focus
 * moves to the username edit on check and to the outgoing server edit on uncheck.
 */
package com.htc.android.mail.setup;

import android.view.View;
import android.widget.CompoundButton;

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
		boolean bOAuth2Password = false;
		// With no account the password rows are treated as non-OAuth2 and toggle with the rest.
		if (form.account != null)
			bOAuth2Password = form.account.isOAuth2Password();
		
    	if( form.requireLoginCheckBox.isChecked())
    	{	        		
    		form.userNameLabel.setVisibility(View.VISIBLE);
    		form.userNameBlock.setVisibility(View.VISIBLE);
    		form.outUserNameEdit.setVisibility(View.VISIBLE);
    		form.userNameDivider.setVisibility(View.VISIBLE);
    		
    		if (bOAuth2Password == false) {
    			form.passwordBlock.setVisibility(View.VISIBLE);
    			form.passwordDivider.setVisibility(View.VISIBLE);
    		}
    		form.outUserNameEdit.requestFocus();
    	}
    	else
    	{
    		form.userNameLabel.setVisibility(View.GONE);
    		form.userNameBlock.setVisibility(View.GONE);
    		form.outUserNameEdit.setVisibility(View.GONE);
    		form.userNameDivider.setVisibility(View.GONE);

    		if (bOAuth2Password == false) {
    			form.passwordBlock.setVisibility(View.GONE);
    			form.passwordDivider.setVisibility(View.GONE);
    		}
    		form.outServerEdit.requestFocus();
    	}
	}
}
