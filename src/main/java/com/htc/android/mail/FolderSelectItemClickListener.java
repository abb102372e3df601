/*
 * Item click handler for the folder picker built for id 1046. It dismisses the fragment's dialogs
 * first, then moves outbox mail to the folder at the clicked list position.
 */
package com.htc.android.mail;

import android.view.View;
import android.widget.AdapterView;

import com.htc.android.mail.util.DialogUtil;

class FolderSelectItemClickListener implements AdapterView.OnItemClickListener{
	
	DialogCallbacks parent = null;
	
    FolderSelectItemClickListener(DialogCallbacks caller) {
    	this.parent = caller;
	}
	
    @Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			DialogUtil.dismissDialogs(this.parent.owner.getFragmentManager());
			this.parent.owner.moveOutboxMail2AnotherFolder(position);
	}
};
