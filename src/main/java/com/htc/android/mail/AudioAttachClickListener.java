package com.htc.android.mail;

import android.content.DialogInterface;

class AudioAttachClickListener implements DialogInterface.OnClickListener {

	final ComposeDialogFactory owner;
	AudioAttachClickListener(ComposeDialogFactory p){
		this.owner=p;
	}
	public void onClick(DialogInterface dialog, int item) {
        // Request codes 15 and 36 separate the launch and pick results; other positions are
        // ignored.
        switch (item) {
        case 0:
        	ComposeActivity.launch(owner.activity.appContext, 15);
        	break;
    	case 1:
    		owner.activity.launchContentPicker(36, new String[] {"audio/*"});
            break;
        }
	}	
}
