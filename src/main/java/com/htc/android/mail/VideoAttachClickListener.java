package com.htc.android.mail;

import android.content.DialogInterface;

class VideoAttachClickListener implements DialogInterface.OnClickListener {

	final ComposeDialogFactory owner;
	VideoAttachClickListener(ComposeDialogFactory p){
		this.owner=p;
	}
	public void onClick(DialogInterface dialog, int item) {

        // 13 and 12 are the request codes for the picker and content results; other positions are
        // ignored.
        switch (item) {
        case 0:
        	owner.activity.launchRecorder(13);
        	break;
    	case 1:
            owner.activity.launchAlbumPicker(true, "video/*", 12);
            break;
        }
	} 
}
