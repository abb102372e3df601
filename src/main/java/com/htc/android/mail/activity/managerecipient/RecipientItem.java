/*
 * Wraps one ReceiverList with an optional avatar drawable and a selection flag.
 * ManageRecipientData reads the list and flag when saving and sets the flag when restoring.
 */
package com.htc.android.mail.activity.managerecipient;

import android.graphics.drawable.Drawable;

import com.htc.lib1.cc.widget.recipientblock.ReceiverList;

public class RecipientItem {
	private ReceiverList receiverList;
	private Drawable avatar;
	/**
	 * False until setSelected is called.
	 */
	private boolean selected;
	
	public RecipientItem(ReceiverList recipient) {
		this.receiverList = recipient;
	}

	public ReceiverList getReceiverList() {
		return receiverList;
	}

	public String getName() {
		return receiverList.f;
	}

	public String getEmail() {
		return receiverList.e;
	}
	
	public long getContactId() {
		return receiverList.b;
	}
	
	public void setAvatar(Drawable photo) {
		this.avatar = photo;
	}
	
	public Drawable getAvatar() {
		return this.avatar;
	}
	
	public void setSelected(boolean value){
		selected = value;
	}
	
	public boolean isSelected(){
		return selected;
	}
}
