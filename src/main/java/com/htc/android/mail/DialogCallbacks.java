/*
 * Builds and updates the mail list fragment's dialogs by numeric id. createDialog returns a new
 * dialog for each id it knows. It returns null for any other id, or when the account or mailbox
 * named in args cannot be found. customizeDialog adjusts a dialog already built for an id, using
 * the fragment's current state and args. Every case reads fields of the owning fragment (account,
 * mailbox, listState, listeners), so those must be set before a dialog is requested. Clicks go
 * back to the fragment through its listener fields, or through helper listeners that receive this
 * object and reach the fragment via owner.
 */
package com.htc.android.mail;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.htc.android.mail.util.DialogUtil;
import com.htc.android.mail.util.ListItemUtil;
import com.htc.lib1.cc.app.j;
import com.htc.lib1.popup.widget.HtcListView;
import com.htc.lib1.popup.widget.ac;

class DialogCallbacks implements DialogUtil.AppDialogFragment.DialogHook {
	
	MailListFragment owner = null;
	
	DialogCallbacks(MailListFragment owner) {
		this.owner = owner;
	}
	
	@Override
	public Dialog createDialog(int id, Bundle args) {
		if (MailListFragment.DEBUG) Logger.debug("MailList", "onCreateDialog>");
		switch (id) {
			// 1041 and 1045 build the same waiting dialog. They differ only in passing the message
			// as a String from getString or as a CharSequence from getText, which can keep styled
			// spans.
			case 1041: {
				return new ac.a_2(owner.getActivity())
					.a(owner.getText(R.string.waiting))
					.b(owner.getString(R.string.wait_retrieving_mail))
					.a(true).b();
			}
			case 1045: {
				return new ac.a_2(owner.getActivity())
					.a(owner.getText(R.string.waiting))
					.b(owner.getText(R.string.wait_retrieving_mail))
					.a(true).b();
			}
			// The three sort dialogs 1042, 1044 and 1043 differ only in their item array. Each
			// preselects the row that listState maps from the mailbox and the account's current
			// sort, and sends picks to owner.markListener.
			case 1042: 
			{
				if (MailListFragment.DEBUG) Logger.debug("MailList",  "in show:"+  owner.account.getSortBy());
	     		return new ac.a_2(owner.getActivity())
	         		.a(R.string.mail_list_sort_by)
	         		.a(R.array.sort_dialog_items_plus_priority, owner.listState.getSortPosition(owner.mailbox, owner.account.getSortBy()), owner.markListener)
	         		.a((CharSequence)null, (DialogInterface.OnClickListener)null)
	         		.b(R.string.cancel_string, null)
	         		.b();
		 	}
			case 1044: 
			{
				return new ac.a_2(owner.getActivity())
	    			.a(R.string.mail_list_sort_by)
	    			.a(R.array.sort_dialog_threaded, owner.listState.getSortPosition(owner.mailbox, owner.account.getSortBy()), owner.markListener)
	    			.a((CharSequence)null, (DialogInterface.OnClickListener)null)
	    			.b(R.string.cancel_string, null)
	    			.b();
			}
			case 1043: 
			{
				return new ac.a_2(owner.getActivity())
	    			.a(R.string.mail_list_sort_by)
	    			.a(R.array.sort_dialog_outbox_plus_priority, 
	    				owner.listState.getSortPosition(owner.mailbox, owner.account.getSortBy()), 
		    			owner.markListener)
		    		.a((CharSequence)null, (DialogInterface.OnClickListener)null)
	    			.b(R.string.cancel_string, null)
				    .b();
			}
			case 1065: 
			{
				// updateFilterItems runs before both the position lookup and the read of
				// owner.filterItems, so both see its result.
				owner.listState.updateFilterItems();				
				int filter = owner.account.getFilterBy();				
				int last = owner.listState.getFilterPosition(filter);
				
				if (MailListFragment.DEBUG) Logger.debug("MailList", "FILTER_DIALOG create>"+ filter);
				return new ac.a_2(owner.getActivity())
					.a(R.string.filter_dialog_title)		
	     			.a(owner.filterItems, last, owner.flagListener)
		     		.a((CharSequence)null, (DialogInterface.OnClickListener)null)
	     			.b();
			}
			// Empty-folder confirmation: OK goes to owner.moveListener, while cancel has no
			// listener.
			case 1037:{
				return new ac.a_2(owner.getActivity()).a(R.string.text_empty_folder).b(R.string.EmptyFolder)
				.b(R.string.cancel_string, null)
				.a(R.string.ok_button, owner.moveListener)
				.a(true).b();
			}
			// The message starts as an empty string here. customizeDialog later replaces it with
			// the text built from the folder name in args, and OK goes through
			// DefaultFolderClickListener to the inbox.
			case 1050:{
				return new ac.a_2(owner.getActivity()).a(owner.getText(R.string.dlg_alert)).b("")
				.a(R.string.ok_button, new DefaultFolderClickListener(this))
				.b();
				
			}
			// The confirm text depends on whether a server search is active, and the title is the
			// current search query. The boolean passed with the checkbox text is true only when
			// the account exists and its delete-from-server setting is 0.
			case 1035:{
				String deleteMailConfirmMsg;
				if(owner.isServerSearch){ // searching from server
					deleteMailConfirmMsg = owner.getString(R.string.deleteMailConfirm);
				}
				else{
					deleteMailConfirmMsg = owner.getString(R.string.DelMail);
				}
				ac dlg = new ac.a_2(owner.getActivity())
				.a(owner.searchQuery)
				.b(deleteMailConfirmMsg)
				.a(owner.getString(R.string.deleteMailConfirmCheckBox),
						owner.account != null && owner.account.getDeleteFromServer() == 0, owner.checkChangeListener, true)
				.b(R.string.cancel_string, null)
				.a(R.string.ok_button, owner.cancelListener)
				.a(true).b();
				return dlg;
			}
			// Same checkbox rule as 1035, but with a fixed title, and OK goes to
			// owner.confirmListener instead of owner.cancelListener.
			case 1036: {
				return new ac.a_2(owner.getActivity())
				.a(R.string.Delete)
				.b(R.string.deleteMailConfirm)
				.a(owner.getString(R.string.deleteMailConfirmCheckBox),
						owner.account != null && owner.account.getDeleteFromServer() == 0, owner.checkChangeListener, true)
				.b(R.string.cancel_string, null)
				.a(R.string.ok_button, owner.confirmListener)			
				.a(true).b();
			}
			// 1040, 1039 and 1038 build cancelable waiting dialogs that differ only in their
			// message. 1022 below repeats the pattern but cannot be cancelled.
			case 1040: {
		    	final j dialog = new j(owner.getActivity());
		        dialog.a(owner.getString(R.string.wait_deleting_mail));
		        dialog.b(true);
		        dialog.setCancelable(true);
		        return dialog;
			}
			case 1039: {
		    	final j dialog = new j(owner.getActivity());
		        dialog.a(owner.getString(R.string.wait_moving_mail));
		        dialog.b(true);
		        dialog.setCancelable(true);
		        return dialog;
			}
			case 1038:{
		    	final j dialog = new j(owner.getActivity());
		        dialog.a(owner.getString(R.string.wait_refreshing));
		        dialog.b(true);
		        dialog.setCancelable(true);
		        return dialog;
		    }
			// The three folder pickers share one list built from the account and mailbox in args,
			// and differ only in the item click handler. A missing account or mailbox yields null
			// instead of a dialog.
			case 1046:
			case 1047:
			case 1048: {
				Account account = AccountPool.AccountPoolInstance.getAccount(owner.appContext, args.getLong("accountID"));
				if (account == null)
					return null;
				Mailbox mailbox = account.getMailbox(args.getLong("mailboxId"));
				if (mailbox == null)
					return null;
			
				// The adapter is stored on the owner, replacing any earlier one, and its
				// dividerController is wired into the list below.
				owner.mailboxOps = new MailboxListAdapter(owner.getActivity(), account, mailbox, owner.appContext);

				HtcListView lv = new HtcListView(owner.getActivity());
				lv.a(1, false);
				lv.setDivider(ListItemUtil.getListViewDrawableSecond(owner.appContext));
				lv.setSelector(ListItemUtil.getListViewDrawableFirst(owner.appContext));
				lv.setAdapter(owner.mailboxOps);

				switch(id){
				case 1046:{
					lv.setOnItemClickListener(new FolderSelectItemClickListener(this));
					break;
				}
				case 1047:{
					lv.setOnItemClickListener(owner.itemClickListener);
					break;
				}
				case 1048: {
					lv.setOnItemClickListener(owner.secondaryItemClick);
					break;
				}
				default: break;
				}
				lv.setDividerController(owner.mailboxOps.dividerController);
				ac.a_2 builder = new ac.a_2(owner.getActivity())
						.a(R.string.move_mail)
						.a(lv)
						.b(R.string.cancel_string, null);
				return builder.b();
			}
			// Folder switch: lists every mailbox name of the account from args and returns null if
			// that account is missing.
			case 1049: {
				final long accountId = args.getLong("accountID");
				final long moveToTabId = args.getLong("move_to_tab");
				final long mailboxId = args.getLong("mailboxId");

				Account account = AccountPool.AccountPoolInstance.getAccount(owner.appContext, accountId);
				if (account == null)
					return null;
				ac.a_2 folderDlg = new ac.a_2(owner.getActivity()).a(owner.getText(R.string.switch_folder))
				.b(R.string.cancel_string, null);
				// Another account preselects the tab folder, the current one the shown mailbox
				int selIndex = account.getMailboxIndex(
				account.getAccountId() != owner.account.getAccountId() ?
				 moveToTabId : mailboxId);
				// The listener keeps all three ids so the clicked row can be turned into a move
				// message later.
				folderDlg.a(account.getMailboxNames(), selIndex,
				new SwitchFolderClickListener(this, account, accountId, moveToTabId, mailboxId));

				return folderDlg.b();
			}
			// Sets owner.mPendingRefresh before returning the shared alert, and puts the filter
			// bar in mode 3 when auto refresh is off.
			case 2001: {
				owner.mPendingRefresh = true;
				if (MailListFragment.DEBUG) Logger.debug("MailList", "progress_small>>2");
				if (!owner.allowAutoRefresh)
					owner.filterBar.setMode(3);
				return DialogUtil.createHtcAlertDialog(owner.getActivity(),id, (Bundle) null, (DialogInterface.OnClickListener) null);
			}
			case 1022: {
				final com.htc.lib1.cc.app.j dialog = new com.htc.lib1.cc.app.j(owner.getActivity());
		        dialog.a(owner.getText(R.string.wait_progressing).toString());
		        dialog.b(true);
		        dialog.setCancelable(false);
		        return dialog;
		    }	
			}
	
			return null;
		}

	@Override
	public void customizeDialog(int id, Dialog dialog, Bundle args) {
		if (MailListFragment.DEBUG) Logger.debug("MailList", "onPrepareDialog>"+ id);
		switch (id) {
		// Resets the title each time so a dialog built earlier shows the current searchQuery.
		case 1035:
			dialog.setTitle(owner.searchQuery);
			break;
		case 1065:{
			if (MailListFragment.DEBUG) Logger.debug("MailList", "FILTER_DIALOG prepare>");
			break;
		}
		case 1042:
		case 1043:
		case 1044: {
			if (MailListFragment.DEBUG) Logger.debug("MailList",  "sort dialog");
			// Checks the row for the current sort only if it is not already checked, so a reused
			// dialog follows account.getSortBy() after a sort change.
			int listPos = owner.listState.getSortPosition(owner.mailbox, owner.account.getSortBy());
			if (!((ac)dialog).b().isItemChecked(listPos))
			((ac)dialog).b().setItemChecked(
					owner.listState.getSortPosition(owner.mailbox, owner.account.getSortBy()), true);
			
			break;
		}
		case 1050:{
			String dlgmsg = owner.getString(R.string.dlg_mailbox_not_found);
			String folder = args.getString("folderName");
			String replacedStr = folder;

			// A missing folderName becomes an empty string so the literal "$folder" placeholder is
			// still removed. quoteReplacement keeps a name such as "a$1" from being read as a
			// group reference.
			if (replacedStr == null) replacedStr = "";
			dlgmsg = dlgmsg.replaceAll("\\$folder",java.util.regex.Matcher.quoteReplacement(replacedStr));
			((ac)dialog).a(dlgmsg);
			break;
		}
		}
	}
}
