/*
 * Carries out the option chosen from a recipient's action menu. The index which maps to a
 * different action depending on the entry's fields d, j and b and on whether any activity handles
 * the PICK_GROUP intent. The same index can therefore mean remove, view, check, add contact, edit
 * group or move. Remove and move mark the draft changed; the other actions do not.
 */
package com.htc.android.mail;

import android.content.Context;
import android.content.DialogInterface;

import com.htc.android.mail.compose.ComposeRecipientUtil;
import com.htc.lib1.cc.widget.recipientblock.ReceiverList;

import java.lang.ref.WeakReference;

class RecipientActionListener implements DialogInterface.OnClickListener {

	final ComposeActivity activity;
	final ReceiverList list;
	final WeakReference activityRef;
	final WeakReference areaRef;
	final ComposeActivity contextActivity;

	RecipientActionListener(ComposeActivity activity, ReceiverList list,
			WeakReference activityRef, WeakReference areaRef,
			ComposeActivity contextActivity) {
		this.activity = activity;
		this.list = list;
		this.activityRef = activityRef;
		this.areaRef = areaRef;
		this.contextActivity = contextActivity;
	}

	/**
	 * The outer branch is taken when b is negative, or when d is not 4 and j is true. Inside it, a
	 * non-negative b leads to the viewer menus and a negative b to the check/add-contact menus.
	 */
	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		// The menu items shown depend on the recipient kind and on whether group picking is available
		if (list.d != 4L && list.j || list.b < 0L) {
			// Here d is not 4 and j is true. With group picking, index 2 edits the group, so the
			// two moves shift to 3 and 4.
			if (list.b >= 0L) {
				if (MailUtils.isIntentAvailable((Context) contextActivity,
						"com.htc.contacts.PICK_GROUP")) {
					switch (which) {
					case 0:
						ComposeRecipientUtil.removeRecipient(activityRef, list, true);
						activity.markChanged();
						break;
					case 1:
						ComposeRecipientUtil.startRecipientViewer(areaRef, list);
						break;
					case 2:
						// editContactGroup receives b, the account id and the fixed value 23.
						ComposeRecipientUtil.editContactGroup(areaRef, list.b, activity.account.getAccountId(), 23);
						break;
					case 3:
						activity.moveRecipient(areaRef, activityRef, 0, list);
						activity.markChanged();
						break;
					case 4:
						activity.moveRecipient(areaRef, activityRef, 1, list);
						activity.markChanged();
						break;
					default:
						break;
					}
				} else {
					// Without group picking there is no edit entry, so the moves sit at 2 and 3,
					// e.g. which 3 moves with argument 1 here but with 0 in the menu above.
					switch (which) {
					case 0:
						ComposeRecipientUtil.removeRecipient(activityRef, list, true);
						activity.markChanged();
						break;
					case 1:
						ComposeRecipientUtil.startRecipientViewer(areaRef, list);
						break;
					case 2:
						activity.moveRecipient(areaRef, activityRef, 0, list);
						activity.markChanged();
						break;
					case 3:
						activity.moveRecipient(areaRef, activityRef, 1, list);
						activity.markChanged();
						break;
					default:
						break;
					}
				}
			} else if (MailUtils.isIntentAvailable((Context) contextActivity,
					"com.htc.contacts.PICK_GROUP")) {
				// b is negative here. This six-item menu puts check and add-contact where the
				// viewer would be, with the group edit at 3 and the moves at 4 and 5.
				switch (which) {
				case 0:
					ComposeRecipientUtil.removeRecipient(activityRef, list, true);
					activity.markChanged();
					break;
				case 1:
					ComposeRecipientUtil.checkRecipient(areaRef, activityRef, activity.account.getAccountId(), list);
					break;
				case 2:
					// addContact is given the entry's e field and does not mark the draft changed.
					MailUtils.addContact(contextActivity,list.e);
					break;
				case 3:
					ComposeRecipientUtil.editContactGroup(areaRef, list.b, activity.account.getAccountId(), 23);
					break;
				case 4:
					activity.moveRecipient(areaRef, activityRef, 0, list);
					activity.markChanged();
					break;
				case 5:
					activity.moveRecipient(areaRef, activityRef, 1, list);
					activity.markChanged();
					break;
				default:
					break;
				}
			} else {
				// Same menu without group picking: five items, with the moves at 3 and 4.
				switch (which) {
				case 0:
					ComposeRecipientUtil.removeRecipient(activityRef, list, true);
					activity.markChanged();
					break;
				case 1:
					ComposeRecipientUtil.checkRecipient(areaRef, activityRef, activity.account.getAccountId(), list);
					break;
				case 2:
					MailUtils.addContact(contextActivity,list.e);
					break;
				case 3:
					activity.moveRecipient(areaRef, activityRef, 0, list);
					activity.markChanged();
					break;
				case 4:
					activity.moveRecipient(areaRef, activityRef, 1, list);
					activity.markChanged();
					break;
				default:
					break;
				}
			}
		} else {
			// d is 4 or j is false, and b is non-negative: a plain four-item menu laid out like
			// the viewer menu without group picking. Any index outside a menu's range does
			// nothing.
			switch (which) {
			case 0:
				ComposeRecipientUtil.removeRecipient(activityRef, list, true);
				activity.markChanged();
				break;
			case 1:
				ComposeRecipientUtil.startRecipientViewer(areaRef, list);
				break;
			case 2:
				activity.moveRecipient(areaRef, activityRef, 0, list);
				activity.markChanged();
				break;
			case 3:
				activity.moveRecipient(areaRef, activityRef, 1, list);
				activity.markChanged();
				break;
			default:
				break;
			}
		}
	}
}
