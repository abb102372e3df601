/*
 * Builds and prepares the two dialogs that ContactListFragment shows: 2011, an alert whose clicks
 * go to composeListener, and 1002, a popup list of actions for one address handled by
 * recipientListener. createDialog builds each dialog, and customizeDialog then copies the name and
 * address from the dialog arguments into the matching listener, which reads them on click.
 */
package com.htc.android.mail.accountsettings;

import android.app.Dialog;
import android.os.Bundle;

import com.htc.android.mail.MailUtils;
import com.htc.android.mail.R;
import com.htc.android.mail.util.DialogUtil;
import com.htc.android.mail.util.DialogUtil.AppDialogFragment.DialogHook;
import com.htc.lib1.popup.widget.PopupDialog;

class DialogCallbacks implements DialogHook
{
	final ContactListFragment fragment;

	DialogCallbacks(ContactListFragment f)
	{
		fragment = f;
	}

	@Override
	public Dialog createDialog(int id, Bundle args)
	{
		Dialog dialog = null;
		switch (id) {
		case 2011:
			dialog = DialogUtil.createHtcAlertDialog(fragment.getActivity(), id, args, fragment.composeListener);
			break;
			
		case 1002:
			// The fourth item appears only when some activity handles the group-picking intent;
			// item indices 0 to 3 are the which values that RecipientClickListener switches on.
			boolean existsGroups = MailUtils.hasIntentHandler(fragment.context, "com.htc.contacts.PICK_GROUP");
			int listItem = existsGroups? 4:3;
			
			CharSequence[] items = new String[listItem];
			items[0] = fragment.getText(R.string.text_compose_mail);
			items[1] = fragment.getText(R.string.create_new_contact);
			items[2] = fragment.getText(R.string.compose_add_to_existed_contact);
			if(existsGroups){
				items[3] = fragment.getText(R.string.compose_save_to_existing_group);
			}
			
			String addr = args.getString("addr");
			
			PopupDialog.Builder builder = new PopupDialog.Builder(fragment.getActivity());
			dialog = builder.setItems(items, fragment.recipientListener)
					       .setTitle(addr).create();
		break;
			
		default:
			break;
		}
		return dialog;
	}

	@Override
	public void customizeDialog(int id, Dialog dialog, Bundle args)
	{
		switch (id) {
		case 2011: {
			String displayName = args.getString("name");
			String emailAddress = args.getString("addr");
			fragment.composeListener.displayName = displayName;
			fragment.composeListener.email = emailAddress;
			break;
		}

		case 1002:
			String displayName = args.getString("name");
			String emailAddress = args.getString("addr");

			// The name goes above the address only when the bundle says a display name exists and
			// the name is non-null; otherwise the title is just the address.
			if (args.getBoolean("hasDisplayName", false) && displayName != null) {
				dialog.setTitle(displayName + "\n" + emailAddress);
			} else {
				dialog.setTitle(emailAddress);
			}
			fragment.recipientListener.displayName = displayName;
			fragment.recipientListener.email = emailAddress;
			break;
		}

	}
}
