/*
 * Maps picture-menu indexes to launches on the owning factory's compose activity: 0 starts the
 * camera, 1 the image album picker and 2 drawing, each with its own integer argument; other
 * indexes are ignored.
 */
package com.htc.android.mail;

import android.content.DialogInterface;

class AttachMenuClickListener implements DialogInterface.OnClickListener {

	final ComposeDialogFactory owner;
	AttachMenuClickListener(ComposeDialogFactory p){
		this.owner=p;
	}
	public void onClick(DialogInterface dialog, int item) {
        switch (item) {
    	case 0:
    		owner.activity.launchCamera(11);
        	break;
    	case 1:
    		owner.activity.launchAlbumPicker(true, "image/*", 26);
            break;
    	case 2:
            owner.activity.launchDrawing(null, 27);
            break;
        }
	}
}
