/*
 * Holds one recipient-management session: a ContactsAdapter each for To, Cc and Bcc, the current
 * tab number and a reload flag. It is built either from the launching intent's arg_to, arg_cc and
 * arg_bcc lists or from a Bundle written by saveState. saveState stores each adapter's
 * ReceiverList items with a parallel list of checked flags. getResult wraps that same Bundle in a
 * result Intent, so the saved and returned formats are identical.
 */
package com.htc.android.mail.activity.managerecipient;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.htc.android.mail.MailSettings;
import com.htc.android.mail.Logger;
import com.htc.lib1.cc.widget.recipientblock.ReceiverList;

import java.util.ArrayList;

public class ManageRecipientData {
	private static boolean debug = MailSettings.debugLog;

	/**
	 * Tab number 1 (To), 2 (Cc) or 3 (Bcc); stays -1 when the launch intent names an unknown
	 * target.
	 */
	private int currentTab = -1;
	private ContactsAdapter toAdapter;
	private ContactsAdapter ccAdapter;
	private ContactsAdapter bccAdapter;
	/**
	 * False on a fresh launch; only the Bundle constructor and setNeedReload change it.
	 */
	private boolean needReload;

	public ManageRecipientData(Context context, Intent intent) {
		final int Start_With = 0;
		
		// Converts the zero-based extra to a tab number: a missing extra or 0 gives 1, 1 gives 2,
		// 2 gives 3, and any other value leaves -1.
		switch (intent.getIntExtra("arg_target_tab", Start_With)) {
		case 0:
			currentTab = 1;
			break;
		case 1:
			currentTab = 2;
			break;
		case 2:
			currentTab = 3;
			break;
		}

		// A missing list extra yields an empty adapter, since toRecipients treats null as an empty
		// list.
		ArrayList<RecipientItem> recipient = toRecipients((ArrayList<ReceiverList>) intent.getExtras().get("arg_to"));
		toAdapter = new ContactsAdapter(context,recipient);

		recipient = toRecipients((ArrayList<ReceiverList>) intent.getExtras().get("arg_cc"));
		ccAdapter = new ContactsAdapter(context,recipient);

		recipient = toRecipients((ArrayList<ReceiverList>) intent.getExtras().get("arg_bcc"));
		bccAdapter = new ContactsAdapter(context,recipient);
	}

	/**
	 * Each recipient list is read together with its matching _checked list, because createAdapter
	 * pairs them by index.
	 */
	public ManageRecipientData(Context context, Bundle savedInstanceState) {
		currentTab = savedInstanceState.getInt("arg_target_tab");
		needReload = savedInstanceState.getBoolean("need_reload");
		
		ArrayList<ReceiverList> recipient = (ArrayList<ReceiverList>) savedInstanceState.get("arg_to");
		ArrayList<String> recipientChecked = (ArrayList<String>) savedInstanceState
				.get("arg_to_checked");
		toAdapter = createAdapter(context, recipient, recipientChecked);

		recipient = (ArrayList<ReceiverList>) savedInstanceState.get("arg_cc");
		recipientChecked = (ArrayList<String>) savedInstanceState.get("arg_cc_checked");
		ccAdapter = createAdapter(context, recipient, recipientChecked);

		recipient = (ArrayList<ReceiverList>) savedInstanceState.get("arg_bcc");
		recipientChecked = (ArrayList<String>) savedInstanceState.get("arg_bcc_checked");
		bccAdapter = createAdapter(context, recipient, recipientChecked);
	}

	private ArrayList<RecipientItem> toRecipients(ArrayList<ReceiverList> data) {
		if (debug)
			Logger.log("ManageRecipientData", "getRecipientArray");
		ArrayList<RecipientItem> needCopyList = new ArrayList<RecipientItem>();
		if (data != null) {
			for (ReceiverList rl : data) {
				needCopyList.add(new RecipientItem(rl));
			}
		}
		return needCopyList;
	}

	/**
	 * Rebuilds the items and their selection from two index-aligned lists. For example, data [A,
	 * B, C] with checked ["false", "true", "false"] gives all three items with only B selected,
	 * and a checked list of [B]. Neither list may be null, and checked must be at least as long as
	 * data; parseBoolean reads any string other than "true" (ignoring case) as false.
	 */
	private ContactsAdapter createAdapter(Context context, ArrayList<ReceiverList> data,
			ArrayList<String> checked) {
		if (debug)
			Logger.log("ManageRecipientData", "createAdapter");
		ArrayList<RecipientItem> recipientList = new ArrayList<RecipientItem>();
		ArrayList<RecipientItem> checkedList = new ArrayList<RecipientItem>();
		boolean checkedThis;
		int listSize = data.size();
		for (int i = 0; i < listSize; i++) {
			RecipientItem recipient = new RecipientItem(data.get(i));
			checkedThis = Boolean.parseBoolean(checked.get(i));
			recipient.setSelected(checkedThis);
			if( checkedThis ) checkedList.add(recipient);
			recipientList.add(recipient);
		}
		return new ContactsAdapter(context,recipientList,checkedList);
	}

	public Intent getResult() {
		if (debug)
			Logger.log("ManageRecipientData", "getResult");
		// Reuses saveState, so the caller receives exactly the keys a saved instance holds.
		Bundle data = new Bundle();
		saveState(data);
		Intent resultIntent = new Intent();
		resultIntent.putExtras(data);
		return resultIntent;
	}

	public void saveState(Bundle bundle) {
		if (debug)
			Logger.log("ManageRecipientData", "saveState");
		
		// Flags are stored as the strings "true" and "false" in the same order as the saved items,
		// which createAdapter depends on when restoring.
		ArrayList<String> checkList = new ArrayList<String>();
		ArrayList<ReceiverList> saveList = saveAdapter(toAdapter, checkList);
		bundle.putSerializable("arg_to", saveList);
		bundle.putStringArrayList("arg_to_checked", checkList);
		
		checkList = new ArrayList<String>();
		saveList = saveAdapter(ccAdapter, checkList);
		bundle.putSerializable("arg_cc", saveList);
		bundle.putStringArrayList("arg_cc_checked", checkList);
		
		checkList = new ArrayList<String>();
		saveList = saveAdapter(bccAdapter, checkList);
		bundle.putSerializable("arg_bcc", saveList);
		bundle.putStringArrayList("arg_bcc_checked", checkList);
		
		bundle.putInt("arg_target_tab", currentTab);
		bundle.putBoolean("need_reload", isNeedReload());
	}
	
	private ArrayList<ReceiverList> saveAdapter(ContactsAdapter adapter, ArrayList<String> checkList) {
		if (debug)
			Logger.log("ManageRecipientData", "saveAdapterData");
		RecipientItem recipient;
		ArrayList<ReceiverList> saveList = new ArrayList<ReceiverList>();
		int adapterCount = adapter.getCount();
		for( int i = 0 ; i < adapterCount ; i++ ) {
			recipient = (RecipientItem) adapter.getItem(i);
			// Null items are skipped in both lists at once, so the items and flags stay
			// index-aligned.
			if( recipient != null ) {
				saveList.add(recipient.getReceiverList());
				checkList.add(String.valueOf(recipient.isSelected()));
			}
		}
		return saveList;
	}

	public void setNeedReload(boolean flag) {
		needReload = flag;
	}

	public boolean isNeedReload() {
		return needReload;
	}

	public void setCurrentTab(int currentTab) {
		this.currentTab = currentTab;
	}

	public int getCurrentTab() {
		return currentTab;
	}

	/**
	 * Any number other than 1, 2 or 3 returns null.
	 */
	public ContactsAdapter getAdapter(int currentTab) {
		if (debug)
			Logger.log("ManageRecipientData", "getAdapter: " + currentTab);
		ContactsAdapter adapter = null;
		switch (currentTab) {
		case 1:
			adapter = toAdapter;
			break;
		case 2:
			adapter = ccAdapter;
			break;
		case 3:
			adapter = bccAdapter;
			break;
		default:
			if (debug)
				Logger.log("ManageRecipientData", "getAdapter unknown currentTab");
		}

		return adapter;
	}
}
