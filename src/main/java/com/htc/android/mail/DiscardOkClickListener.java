/*
 * Confirms discarding the message. With no saved draft (draftId -1) it sets composeState to 1005,
 * deletes the vCard files and exits; otherwise it deletes the existing draft instead.
 */
package com.htc.android.mail;

import android.content.DialogInterface;

class DiscardOkClickListener implements DialogInterface.OnClickListener {
	final ComposeDialogFactory owner;
	DiscardOkClickListener(ComposeDialogFactory p){
		this.owner=p;
	}
	public void onClick(final DialogInterface dialog, final int whichButton) {
	    if (owner.activity.draftId == -1) {
	    	owner.activity.composeState = 1005;
	        
	        owner.activity.deleteVCardFiles();
	        
            owner.activity.exitComposeActivity();                
	    } else {                
	    	owner.activity.deleteDraft();
        }
	}

}
