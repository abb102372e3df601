/*
 * Receives recipient-area events for the compose activity. The a overload that takes a single
 * receiver list stores it on the activity and starts a ReceiverButtonTask, unless the activity is
 * finishing or cancelled. b removes a receiver from the frequent contacts. The two adding
 * overloads make the target block's area visible and pass the receivers to updateContactData. The
 * area's Integer tag selects the block: 0 toBlock, 1 ccBlock, 2 bccBlock; any other tag is
 * ignored.
 */
package com.htc.android.mail;

import android.view.View;

import com.htc.android.mail.compose.ComposeRecipientUtil;
import com.htc.lib1.cc.widget.recipientblock.ComposeRecipientArea;
import com.htc.lib1.cc.widget.recipientblock.ReceiverList;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

class RecipientAreaCallback implements ComposeRecipientArea.a_2 {

	final ComposeActivity activity;

	RecipientAreaCallback(ComposeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void a(ComposeRecipientArea area, ReceiverList receiverList) {
		if (MailSettings.debugLog) Logger.log("ComposeActivity", "ComposeRecipientCallBack> onReceiverButtonClick");
		// Nothing happens once the activity is finishing or cancelled, and a null receiver list is
		// also ignored.
		if (!activity.isFinishing() && !activity.cancelled) {
			if (receiverList != null) {
				// The list is stored on the activity, and getReceiversForBlock is called with the
				// area's tag, before the task starts.
				activity.receiverList = receiverList;
				activity.getReceiversForBlock((Integer) area.getTag());
				// The task is given weak references, so while it runs it does not by itself keep
				// the activity or area reachable.
				activity.new ReceiverButtonTask(new WeakReference<ComposeActivity>(activity),
						new WeakReference<ComposeRecipientArea>(area),
						receiverList).execute();
			}
		} else if (MailSettings.debugLog) {
			Logger.log("ComposeActivity", "mComposeRecipientCallBack return finish>");
		}
	}

	@Override
	public void b(ComposeRecipientArea area, ReceiverList receiverList, boolean isRemoved) {
		if (MailSettings.debugLog) Logger.log("ComposeActivity", "ComposeRecipientCallBack> afterRemoveSingleReceiver, "+area.getTag());
		// Unlike the first a overload, this has no finishing or cancelled check.
		ComposeRecipientUtil.minusSingleReceiverFromFrequentContacts(
				new WeakReference<ComposeActivity>(activity), activity.accountHolder, receiverList);
	}

	@Override
	public void a(ComposeRecipientArea area, ArrayList<ReceiverList> receiverLists, boolean bForwardFailRecipients) {
		if (MailSettings.debugLog) Logger.log("ComposeActivity", "ComposeRecipientCallBack> afterAddMultipleReceivers, "+area.getTag());
		WeakReference<ComposeActivity> weakRef = new WeakReference<ComposeActivity>(activity);
		// Unboxing a missing tag throws NullPointerException. Tags outside 0 to 2 match no case,
		// so nothing is shown or updated.
		switch ((Integer) area.getTag()) {
		case 0:
			// Only showing the area depends on this null check; updateContactData runs even when
			// the area is null.
			if (activity.toBlock.getComposeRecipientArea() != null) {
				activity.toBlock.getComposeRecipientArea().setVisibility(View.VISIBLE);
			}
			ComposeRecipientUtil.updateContactData(weakRef, activity.toBlock, receiverLists, activity.accountHolder, bForwardFailRecipients);
			break;
		case 1:
			if (activity.ccBlock.getComposeRecipientArea() != null) {
				activity.ccBlock.getComposeRecipientArea().setVisibility(View.VISIBLE);
			}
			ComposeRecipientUtil.updateContactData(weakRef, activity.ccBlock, receiverLists, activity.accountHolder, bForwardFailRecipients);
			break;
		case 2:
			if (activity.bccBlock.getComposeRecipientArea() != null) {
				activity.bccBlock.getComposeRecipientArea().setVisibility(View.VISIBLE);
			}
			ComposeRecipientUtil.updateContactData(weakRef, activity.bccBlock, receiverLists, activity.accountHolder, bForwardFailRecipients);
			break;
		}
	}

	@Override
	public void a(ComposeRecipientArea area, ReceiverList receiverList, boolean switchForMultiple) {
		if (MailSettings.debugLog) Logger.log("ComposeActivity", "ComposeRecipientCallBack> afterAddSingleReceiver, "+area.getTag());
		WeakReference<ComposeActivity> weakRef = new WeakReference<ComposeActivity>(activity);
		// The single receiver is wrapped in a one-element list so it follows the same
		// updateContactData path as the multiple-receiver overload. switchForMultiple goes into
		// the argument position where that overload passes bForwardFailRecipients.
		ArrayList<ReceiverList> receiverLists = new ArrayList<ReceiverList>();
		receiverLists.add(receiverList);
		switch ((Integer) area.getTag()) {
		case 0:
			if (activity.toBlock.getComposeRecipientArea() != null) {
				activity.toBlock.getComposeRecipientArea().setVisibility(View.VISIBLE);
			}
			ComposeRecipientUtil.updateContactData(weakRef, activity.toBlock, receiverLists, activity.accountHolder, switchForMultiple);
			break;
		case 1:
			if (activity.ccBlock.getComposeRecipientArea() != null) {
				activity.ccBlock.getComposeRecipientArea().setVisibility(View.VISIBLE);
			}
			ComposeRecipientUtil.updateContactData(weakRef, activity.ccBlock, receiverLists, activity.accountHolder, switchForMultiple);
			break;
		case 2:
			if (activity.bccBlock.getComposeRecipientArea() != null) {
				activity.bccBlock.getComposeRecipientArea().setVisibility(View.VISIBLE);
			}
			ComposeRecipientUtil.updateContactData(weakRef, activity.bccBlock, receiverLists, activity.accountHolder, switchForMultiple);
			break;
		}
	}
}
