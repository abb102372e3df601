/*
 * Shows the sender and recipients of one mail message as a sectioned list and lets the user open,
 * compose to, or save each address as a contact. onActivityCreated starts ContactsQueryTask, which
 * reads the message's address fields into receiverListInfo; its onPostExecute fills the adapter,
 * sets the title, registers a contacts observer and calls refreshContacts.
 * ContactHandler.onContactQueryComplete reposts a contact map as message 2044, and that map is
 * merged into the same RecipientGroup before the adapter is notified. The flags contactsChanged,
 * resumed and queried are shared with ContactChangeObserver and RecipientClickListener and decide
 * when contacts are looked up again or resolved per click.
 */
package com.htc.android.mail.accountsettings;

import android.app.Activity;
import android.app.ListFragment;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.MailRequestHandler;
import com.htc.android.mail.MailSettings;
import com.htc.android.mail.MailUtils;
import com.htc.android.mail.Logger;
import com.htc.android.mail.R;
import com.htc.android.mail.ReceiverList;
import com.htc.android.mail.ReceiverList.RecipientGroup;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.util.DialogUtil;
import com.htc.android.mail.util.DialogUtil.AppDialogFragment.DialogHook;
import com.htc.android.mail.widget.SimpleListItem;
import com.htc.lib1.popup.widget.HtcEmptyView;
import com.htc.lib1.popup.widget.HtcListItemSeparator;
import com.htc.lib1.popup.widget.HtcListView;
import com.htc.lib1.popup.widget.ItemViewTypeProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ContactListFragment extends ListFragment {
	private static final String TAG = "ContactListFragment";
	
	private TitleCallback callback;
	
	public interface TitleCallback{
		public void setTitle(String title);
	}
	
	/**
	 * Each stays -1 until onAttach reads the launching intent, and -1 is also the default when an
	 * extra is absent.
	 */
	private long messageId = -1;
	private long mailboxId = -1;
	private long accountId = -1;

	/**
	 * Stays null until ContactsQueryTask finishes, and stays null if the message query returns no
	 * cursor; it is written on the worker thread and read on the main thread after onPostExecute.
	 */
	private ReceiverList.RecipientGroup receiverListInfo;
	private ReceiverListAdapter adapter;
	private HtcEmptyView emptyView;
	/**
	 * This strong reference keeps the handler alive, since tasks and handlerRef only hold it
	 * weakly.
	 */
	private ContactHandler handler;
	private WeakReference<Handler> handlerRef;
	/**
	 * Set by ContactChangeObserver and cleared by refreshContacts; while true, a click looks up
	 * the recipient's contact id again instead of using the cached one.
	 */
	boolean contactsChanged = false;
	private ContentObserver contactObserver = null;
	/**
	 * resumed is true between onResume and onPause; queried becomes true once refreshContacts runs
	 * and is reset in onPause, so repeated change notifications during one resume start only one
	 * refresh.
	 */
	boolean resumed = false;
	boolean queried = false;
	Context context;
	
	Account account = null;
	
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		Intent intent = activity.getIntent();
		accountId  = intent.getLongExtra("accountID", -1);
		messageId = intent.getLongExtra("messageId", -1);
		mailboxId = intent.getLongExtra("mailboxId", -1);
		account = AccountPool.AccountLookup.getAccount(activity.getApplicationContext(), accountId);
		// The host activity must implement TitleCallback, or this cast throws ClassCastException.
		callback = (TitleCallback)activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		if(MailSettings.debugLog){
			Logger.debug(TAG, "onCreateView()");
		}

		
		// The application context outlives this fragment; it is the context handed to the tasks,
		// the adapter and the handler.
		context = getActivity().getApplicationContext();
		View root = inflater.inflate(R.layout.main_read_screen_detail_fragment, container, false);
		emptyView = (HtcEmptyView) root.findViewById(android.R.id.empty);
		
		return root;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);

		// The loading text shows until the adapter is filled.
		emptyView.setText(getResources().getString(R.string.loading));
    	// The handler must exist before the task starts: handleQueryResult hands it to
    	// ContactChangeObserver, and refreshContacts passes handlerRef on.
    	handler = new ContactHandler(context, this);
    	handlerRef = new WeakReference<Handler>(handler);
		new ContactsQueryTask(context, messageId, handlerRef).execute();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();

		if(MailSettings.debugLog){
			Logger.debug(TAG, "onDestroy()");
		}

    	
		// The observer exists only if ContactsQueryTask got as far as registering it.
		if (contactObserver != null) {
        	getActivity().getContentResolver().unregisterContentObserver(contactObserver);
        }
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (MailSettings.debugLog) {
			Logger.debug(TAG, "onActivityResult:"+requestCode+" "+resultCode);
		}
		
		// For request 2001 the picked groups arrive under SELECTED_TITLE; the address saved is the
		// one last copied into recipientListener by DialogCallbacks for dialog 1002.
		if (requestCode == 2001 &&
				resultCode == Activity.RESULT_OK && data != null) {
			ArrayList<String> addedGroups = data.getStringArrayListExtra("SELECTED_TITLE");
			ReceiverList.AddEmailContactTask task = new ReceiverList.AddEmailContactTask(context, account, 
					recipientListener.displayName, recipientListener.email, addedGroups);
			task.execute();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * The first call creates the adapter, which fixes its header positions and row count; later
	 * calls only swap the group and notify. setListAdapter runs once, so the list keeps the same
	 * adapter.
	 */
	private void updateAdapter(RecipientGroup receivers) {
		if (adapter == null) {
			adapter = new ReceiverListAdapter(context, getListView(), receivers);
		} else {
			adapter.setReceiverListInfo(receivers);
			adapter.notifyDataSetChanged();
		}
		if (getListAdapter() == null) {
			setListAdapter(adapter);
		}
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Header rows report id -1 from ReceiverListAdapter.getItemId; other ids index
		// receiverListInfo.receivers directly.
		if (id < 0) {
			return;
		}
		ReceiverList recipient = receiverListInfo.receivers.get((int) id);
		// After a contacts change the cached contactId may be stale, so RecipientClickTask looks
		// it up first and the dialog follows through message 2047.
		if (contactsChanged) {
			new RecipientClickTask(context, recipient, new WeakReference<ContactHandler>(handler)).execute();
		} else {
			showRecipientDialog(recipient);
		}
	}
	
	/**
	 * Builds a lowercase address map from the current group and starts a lookup that reports to
	 * handlerRef. Clearing contactsChanged and setting queried keeps ContactChangeObserver from
	 * starting another one before the next onPause.
	 */
	final void refreshContacts() {
		new ReceiverList.UpdateReceiverContactsTask(context, 
				new ContactMapProvider(receiverListInfo), handlerRef).execute();
		contactsChanged = false;
		queried = true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(MailSettings.debugLog){
			Logger.debug(TAG, "onResume()");
		}
		resumed = true;
		// Catches changes reported while paused, when ContactChangeObserver only sets the flag.
		if (contactsChanged) {
			refreshContacts();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if(MailSettings.debugLog){
			Logger.debug(TAG, "onPause()");
		}
		resumed = false;
		// Resetting queried lets the first change after the next onResume refresh immediately.
		queried = false;
	}
	
	/**
	 * These listeners capture this fragment when it is constructed. composeListener serves dialog
	 * 2011 and recipientListener serves 1002, each keeping the name and email of the last dialog
	 * customized for it.
	 */
	private DialogHook dialogListener = new DialogCallbacks(this);

    ReceiverDialogClickListener composeListener = new ComposeClickListener(this);
     ReceiverDialogClickListener recipientListener = new RecipientClickListener(this);
    
    /**
     * A recipient already linked to a contact (contactId 0 or more) opens the contacts app's
     * viewer. Otherwise dialog 1002 offers compose and save actions, and hasDisplayName decides
     * whether its title shows the name.
     */
    private void showRecipientDialog(ReceiverList recipientList) {
    	if(recipientList.contactId >= 0){
    	    Intent intent = new Intent(Intent.ACTION_VIEW,
    	    		ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, recipientList.contactId));
    	    startActivity(intent);
    	} else {
    		Bundle b = new Bundle();
    		b.putString("name", recipientList.displayName);
    		b.putString("addr", recipientList.emailAddress);
    		b.putBoolean("hasDisplayName", recipientList.hasDisplayName());
    		
    		DialogUtil.showDialogFragment(
    				getActivity().getFragmentManager(), 1002, b, dialogListener);
    	}
    }
    
    /**
     * Subclasses in other files call f.super() to bind this inner class to a fragment;
     * DialogCallbacks.customizeDialog fills displayName and email before any click arrives.
     */
    class ReceiverDialogClickListener implements DialogInterface.OnClickListener {
    	public String displayName;
    	public String email;
		@Override
		public void onClick(DialogInterface dialog, int which) {}
    }
    
	/**
	 * Static with a weak fragment reference, so queued messages do not keep a destroyed fragment
	 * alive.
	 */
	private static class ContactHandler extends MailRequestHandler {
		private final WeakReference<ContactListFragment> fragmentRef;
		
		public ContactHandler(Context context, ContactListFragment fragment) {
			super(context);
			fragmentRef = new WeakReference<ContactListFragment>(fragment);
		}
		
		@Override
		public void handleMessage(Message msg) {
	    	if (MailSettings.debugLog) {
	    		Logger.debug(TAG, "handleMessage>"+msg.what);
	    	}
			final ContactListFragment fragment = fragmentRef.get();		
			// Messages that arrive after the fragment is collected or detached, or while its
			// activity is finishing, are dropped before the base class sees them.
			if(fragment == null || fragment.getActivity() == null || fragment.getActivity().isFinishing()){
				if (MailSettings.debugLog) {
					Logger.debug(TAG, "target is null");
				}
				return;
			}
		
			super.handleMessage(msg);
			switch (msg.what) {
				case 2044: // contact lookup finished
					@SuppressWarnings("unchecked")
					Map<String, ReceiverList> receiverListMap = (Map<String, ReceiverList>)msg.obj;
					// If the message query failed, there is no group to merge into.
					if (fragment.receiverListInfo == null || fragment.receiverListInfo.receivers == null) {
						if(MailSettings.debugLog){
							Logger.warn(TAG, "onContactQueryComplete mReceiverListInfo is null");
						}
						break;
					}
					if (receiverListMap == null || receiverListMap.size() == 0) {
						if(MailSettings.debugLog){
							Logger.warn(TAG, "onContactQueryComplete receiverListMap is null");
						}
						break;
					}
					for (ReceiverList recipient : fragment.receiverListInfo.receivers) {
						ReceiverList contactRecipient = receiverListMap.get(recipient.emailAddress.trim().toLowerCase(Locale.US));
						if (contactRecipient != null) {
							recipient.contactId = contactRecipient.contactId;
							recipient.photo = contactRecipient.photo;
							recipient.lookupUri = contactRecipient.lookupUri;
						}
					}
					// The same group object goes back in, so the adapter's fixed header positions
					// still match.
					fragment.updateAdapter(fragment.receiverListInfo);
					break;
					
				// arg1 is the dialog id, and the message data becomes the dialog arguments.
				case 2045: // show the dialog given in arg1
					DialogUtil.showDialogFragment(fragment.getFragmentManager(), msg.arg1, 
							msg.getData(), fragment.dialogListener);
					break;
					
				case 2047: // show the dialog of a clicked recipient
					fragment.showRecipientDialog((ReceiverList)msg.obj);
					break;
					
				default:
					break;
			}
		}
		
		/**
		 * Called from RecipientClickTask's worker thread; sendToTarget delivers the receiver on
		 * this handler's thread as 2047.
		 */
		public void sendReceiverList(ReceiverList receiverList) {
			Message msg = obtainMessage(2047);
			msg.obj = receiverList;
			msg.sendToTarget();
		}
		
		@Override
		public void onContactQueryComplete(Map<String, ReceiverList> recipientMap) {
			Message msg = obtainMessage(2044);
			msg.obj = recipientMap;
			msg.sendToTarget();
		}
	}
	
    /**
     * Static, so it holds no fragment and reaches the UI only through the weakly held handler.
     */
    public static class RecipientClickTask extends AsyncTask<Void, Void, Void>{
    	Context context;
    	WeakReference<ContactHandler> handlerRef;
    	ReceiverList receiver = null;
    	
    	public RecipientClickTask(Context context, ReceiverList receiver, WeakReference<ContactHandler> handlerRef){
    		this.context = context;
    		this.receiver = receiver;
    		this.handlerRef = handlerRef;
		}

		@Override
		protected Void doInBackground(Void... unused) {
			return runRecipientUpdate(unused);
		}
		
		@Override
		protected void onCancelled(Void unused){
			logCancelledResult(unused);
		}
		
		@Override
		protected void onPostExecute(Void unused){
			logPostExecuteResult(unused);
		}
		
		protected void logPostExecuteResult(Void unused) {
			if (MailSettings.debugLog) {
				Logger.debug(TAG, "OnClickRecipientItemTask,onPostExecute");
			}
		}
		
		protected Void runRecipientUpdate(Void... unused) {
			if (MailSettings.debugLog) {
				Logger.debug(TAG, "OnClickRecipientItemTask,doInBackground");
			}
			if (handlerRef == null) {
				return null;
			}
			// Writes the fresh id into the shared ReceiverList from the worker thread, then posts
			// that same object so showRecipientDialog decides on the new id.
			receiver.contactId = ReceiverList.getSingleContactId(context, receiver.emailAddress);
			ContactHandler handler = handlerRef.get();
			if (handler != null) {
				handler.sendReceiverList(receiver);
			}
			return null;
		}
		
		protected void logCancelledResult(Void unused) {
			if (MailSettings.debugLog) {
				Logger.debug(TAG, "OnClickRecipientItemTask,onCancelled");
			}
		}
    }
		
	
    /**
     * Checks on a worker thread whether any contact email matches the address, then on the main
     * thread either shows dialog 2011 or adds the contact directly.
     */
    static class ReceiverExistsTask extends AsyncTask<Void, Void, Boolean> {
    	Context context;
    	WeakReference<ContactListFragment> fragmentRef;
    	String displayName;
    	String email;
		
		public ReceiverExistsTask(Context context, String displayName, String email, WeakReference<ContactListFragment> fragmentRef) {
			this.context = context;
			this.displayName = displayName;
			this.email = email;
			this.fragmentRef = fragmentRef;
		}
			
		@Override
		protected Boolean doInBackground(Void... unused) {
			return checkReceiverExists(unused);
		}
		
		@Override
		protected void onCancelled(Boolean result){
			logCancelledResult(result);
		}
		
		@Override
		protected void onPostExecute(Boolean result){
			logPostExecuteResult(result);
		}
		
		protected void logPostExecuteResult(Boolean result) {
			if (MailSettings.debugLog) {
				Logger.debug(TAG, "CheckIfReceiverExistedTask,onPostExecute result" + result);
			}
			// The fragment may be gone by the time the query ends, and then nothing is shown.
			if (fragmentRef == null) {
				return;
			}
			 ContactListFragment fragment = fragmentRef.get();
			 if(fragment == null || fragment.getActivity() == null || fragment.getActivity().isFinishing()){
				 return;
			 }
			if (result) {
				// Contact already existed
				Bundle b = new Bundle();
				b.putString("name", displayName);
				b.putString("addr", email);
				DialogUtil.showDialogFragment(fragment.getFragmentManager(), 
						2011, b, fragment.dialogListener);
			} else {
				// Contact not exist
				MailUtils.addContactWithEmail(fragment.getActivity(), fragment.account , displayName, email);
			}
		}
		
		protected Boolean checkReceiverExists(Void... unused) {
			if (MailSettings.debugLog) {
				Logger.debug(TAG, "CheckIfReceiverExistedTask,doInBackground");
			}
			if (fragmentRef == null) {
				return false;
			}
			// The address is bound as the LIKE argument on the email data column; any matching row
			// counts as existing.
			Cursor c = context.getContentResolver().query(
					ContactsContract.CommonDataKinds.Email.CONTENT_URI, 
					null, 
					ContactsContract.CommonDataKinds.Email.DATA1 + " like  ? ", 
					new String[]{email}, 
					null);
			// A null cursor counts as no match, and a non-null cursor is closed whether or not it
			// had rows.
			boolean result = c != null && c.getCount() >= 1; 
			if (c != null) {
				if (!c.isClosed()) {
					c.close();
				}
			}
			return result;
		}
		
		protected void logCancelledResult(Boolean result) {
			if (MailSettings.debugLog) {
				Logger.debug(TAG, "CheckIfReceiverExistedTask,onCancelled result" + result);
			}
		}
    }
      
    
    
    /**
	 * Query contacts data
	 */
	class ContactsQueryTask extends AsyncTask<Void, Void, Void> {
		private Context context;
		private long messageId = -1;

		public ContactsQueryTask(Context context, long messageId, WeakReference<Handler> hanlderRef) {
			this.context = context;
			this.messageId = messageId;
			// ContactsQueryTask declares no handlerRef, so this writes the fragment's field, which
			// onActivityCreated has just set to the same reference.
			handlerRef = hanlderRef;
		}
		
		@Override
		protected void onCancelled(Void unused) {
			logCancelledResult(unused);
		}
		
		@Override
		protected Void doInBackground(Void... unused) {
			return queryContactData(unused);
		}
		
		
		@Override
		protected void onPostExecute(Void unused) {
			handleQueryResult(unused);
		}
		
		protected void handleQueryResult(Void unused) {
			if (MailSettings.debugLog) {
				Logger.debug(TAG, "ContactsQueryTask,onPostExecute");
			}
			// Being an inner class, the task reads the fragment's activity; null means the
			// fragment was detached while the query ran.
			Activity activity = getActivity();
			if(activity == null){
				if(MailSettings.debugLog){
					Logger.debug(TAG, "It's Activity is null,don't need to update it's contact list");
				}
				return;
			}
			
			// No To recipient and a cc/bcc count of 0 mean the message is treated as gone, and the
			// activity closes.
			if (!receiverListInfo.hasTo() && receiverListInfo.ccBccCount == 0) {
				if (MailSettings.debugLog) {
					Logger.debug(TAG, "can't get any sender or receiver data");
				}
				// Cannot get sender or receiver information
				Toast.makeText(context, R.string.email_no_longer_available, Toast.LENGTH_LONG).show();
				activity.finish();
				return;
			} else {
				updateAdapter(receiverListInfo);
				// A ccBccCount of 1 gives "1 " plus the singular string; 0 or 2 use the plural.
				if(receiverListInfo.ccBccCount == 1){
					callback.setTitle(receiverListInfo.ccBccCount + " " + context.getResources().getText(R.string.text_recipient_single));
				}else{
					callback.setTitle(receiverListInfo.ccBccCount + " " + context.getResources().getText(R.string.text_recipient_plural));
				}
			}
			
		    // The handler makes onChange run on its thread. With descendants set to true, changes
		    // to any URI under the contacts root are reported. refreshContacts then does the first
		    // contact lookup.
		    contactObserver = new ContactChangeObserver(ContactListFragment.this, handler);
		    activity.getContentResolver().registerContentObserver(
		    		Uri.parse("content://com.android.contacts/"), true, contactObserver);
		    refreshContacts();
		}
		
		/**
		 * Reads the five address columns of the non-deleted message with this id; only the first
		 * row is used, and an empty cursor leaves all five null.
		 */
		protected Void queryContactData(Void... unused) {
				if (MailSettings.debugLog) {
					Logger.debug(TAG, "ContactsQueryTask,doInBackground");
				}
				String[] args = new String[1];
		        args[0] = Long.toString(messageId);
		        String[] queryStrs = new String[] {
		                "_from", 
		                "_fromEmail",
		                "_to", 
		                "_cc", 
		                "_bcc", 
		        };
		        Cursor c = context.getContentResolver().query(MailProviderContract.messages,
		                queryStrs, "_id = ? AND _del = -1", args, null);
		        String fromName = null;
		        String fromAddress = null;
		        String toStr = null;
		        String ccStr = null;
		        String bccStr = null;
		        if (c != null) {
		        	if (c.moveToNext()) {
		        		fromName = c.getString(0);
		        		fromAddress = c.getString(1);
		        		toStr = c.getString(2);
		        		ccStr = c.getString(3);
		        		bccStr = c.getString(4);
		        	} 
				   if (!c.isClosed()) {
					   c.close();
				   }
		        
			        // Null address columns become empty strings before RecipientGroup is built,
			        // while fromName may stay null; with a null cursor receiverListInfo is left
			        // unchanged.
			        if (fromAddress == null) {
						if (MailSettings.debugLog) {
							Logger.debug(TAG, "ContactsQueryTask: " + "fromEmail is null");
						}
			        	fromAddress = "";
			        }
			        if (toStr == null) {
						if (MailSettings.debugLog) {
							Logger.debug(TAG, "ContactsQueryTask: " + "to is null");
						}
			        	toStr = "";
			        }
			        if (ccStr == null) {
			        	if (MailSettings.debugLog) {
							Logger.debug(TAG, "ContactsQueryTask: " + "cc is null");
						}
			        	ccStr = "";
			        }
			        if (bccStr == null) {
						if (MailSettings.debugLog) {
							Logger.debug(TAG, "ContactsQueryTask: " + "bcc is null");
						}
			        	bccStr = "";
			        }
			        receiverListInfo = new ReceiverList.RecipientGroup(fromName, fromAddress, toStr, ccStr, bccStr);	        
		        }
		    return null;
		}
		
		protected void logCancelledResult(Void unused) {
			if (MailSettings.debugLog) {
				Logger.debug(TAG, "ContactsQueryTask,onCancelled");
			}
		}
	}
    /**
     * Rows are derived from receiverListInfo plus section header positions computed once in
     * computeLayout; the ArrayAdapter's own item list stays empty.
     */
    class ReceiverListAdapter extends ArrayAdapter{
		/**
		 * Counts headers and receivers together; it is fixed at construction, and
		 * setReceiverListInfo does not change it.
		 */
		private int count = 0;

		/**
		 * -1 means no header; any other value is the list position where a section separator is
		 * drawn.
		 */
		private int senderHeaderPos = -1;
		private int toHeaderPos = -1;
		private int ccHeaderPos = -1;
		private int bccHeaderPos = -1;
		
		private ReceiverList.RecipientGroup receiverListInfo;
		private Context context;
		
		@Override
		public Object getItem(int position) {
			return getReceiverAt(position);
		}

		/**
		 * Field initializers run before the constructor body, so this is ready when the
		 * constructor hands it to an HtcListView.
		 */
		private ItemViewTypeProvider dividerController = new SeparatorController(this);

		public ReceiverListAdapter(Context context, ListView listView, RecipientGroup receivers) {
			// Resource ids of 0 are never inflated because getView builds its own views.
			super(context, 0, 0);
			this.context = context;
			receiverListInfo = receivers;
			computeLayout();
			if(listView instanceof HtcListView){
				((HtcListView)listView).setDividerController(dividerController);
			}
		}
		
		public void setReceiverListInfo(RecipientGroup receiverListInfo) {
			this.receiverListInfo = receiverListInfo;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SimpleListItem item;
			HtcListItemSeparator header;
			
			int type = getItemViewType(position);
			// A recycled view is reused as is; with getViewTypeCount returning 2, the list hands
			// back only views of the same type.
			View view = convertView;

			//create view according to type
			if (convertView == null) {
				
				if(type == 0){
					header = new HtcListItemSeparator(context);
					view = header;
				}else if(type == 1){
					item = new SimpleListItem(context);
					view = item;
					item.resetBadge();
				}
			} 

			if(type == 0){
				//bind data to header
				header = (HtcListItemSeparator) view;
				if(position == senderHeaderPos){
					header.setText(0, R.string.bottom_sort_sender);
				}else if(position == toHeaderPos){
					header.setText(0, R.string.text_to);
				}else if(position == ccHeaderPos){
					header.setText(0, R.string.text_cc);
				}else if(position == bccHeaderPos) {
					header.setText(0, R.string.text_bcc);
				}
				view.setClickable(true);
			}else if(type == 1){
				//bind data to item
				item = (SimpleListItem)view;
				item.bindReceiver(getReceiverAt(position));
			}
			return view;
		}
		
		@Override
		public int getItemViewType(int position) {
			// 0 marks a header row and 1 a receiver row.
			return getItemId(position) == -1 ? 0 : 1;
		}		
		
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		/**
		 * Returns null for header rows.
		 */
		public ReceiverList getReceiverAt(int position) {
			long id = getItemId(position);
			return id == -1 ? null : receiverListInfo.receivers.get((int)id);
		}
		
		@Override
		public long getItemId(int position) {
			// Counts the headers before this position and subtracts them. Example: toCount 2,
			// ccCount 1, hasTo and hasCc true, the others false, gives headers at 0 and 3.
			// Position 4 starts with headerCount 1, adds one since 4 > 2 + 1, and returns receiver
			// index 2; position 1 returns index 0.
			if (position == senderHeaderPos || position == toHeaderPos
					|| position == ccHeaderPos || position == bccHeaderPos) {
				return -1;
			} 
			int headerCount = 0;
			if (receiverListInfo.hasTo()) {
				++headerCount;
			}
			if (receiverListInfo.hasCc() && position > receiverListInfo.toCount + headerCount) {
				++headerCount;
			}
			if (receiverListInfo.hasBcc() && position > receiverListInfo.toCount 
					+ receiverListInfo.ccCount + headerCount) {
				++headerCount;
			}
			if (receiverListInfo.hasReplyTo() && position > receiverListInfo.toCount 
					+ receiverListInfo.ccCount + receiverListInfo.bccCount + headerCount) {
				++headerCount;
			}
			return position - headerCount;
		}
		
		@Override
		public int getCount() {
			return count;
		}
		
		private void computeLayout() {
			int headerCount = 0;
			// Each present section puts a header after the rows counted so far. With the example
			// in getItemId, senderHeaderPos is 0 and toHeaderPos 3, and if receivers holds 3
			// entries, count is 5; getView picks each header's label by these positions.
			if (receiverListInfo.hasTo()) {
				senderHeaderPos = 0;
				++headerCount;
			}
			if (receiverListInfo.hasCc()) {
				toHeaderPos = receiverListInfo.toCount + headerCount;
				++headerCount;
			}
			if (receiverListInfo.hasBcc()) {
				ccHeaderPos = receiverListInfo.toCount + receiverListInfo.ccCount + headerCount;
				++headerCount;
			}
			if (receiverListInfo.hasReplyTo()) {
				bccHeaderPos = receiverListInfo.toCount + receiverListInfo.ccCount + 
					receiverListInfo.bccCount + headerCount;
				++headerCount;
			}
			count = headerCount + receiverListInfo.receivers.size();
		}
	}
	
	/**
	 * Static and holding only the group, so the lookup keeps no fragment reference.
	 */
	private static class ContactMapProvider implements ReceiverList.ReceiverMapProvider {
		private RecipientGroup receiverListInfo;
		
		public ContactMapProvider(RecipientGroup receivers) {
			receiverListInfo = receivers;
		}
		
		@Override
		public Map<String, ReceiverList> getReceiverMap() {
			HashMap<String, ReceiverList> recipientMap;
			// Returns null, not an empty map, when there is nothing to look up.
			if (receiverListInfo == null || receiverListInfo.receivers == null 
					|| receiverListInfo.receivers.size() == 0) {
				recipientMap = null;
			} else {
				recipientMap = new HashMap<String, ReceiverList>(receiverListInfo.receivers.size());
				if(MailSettings.debugLog){
					Logger.debug(TAG, "contactList size = "+receiverListInfo.receivers.size());
				}
				for(ReceiverList recipient : receiverListInfo.receivers){
					// Null addresses are skipped, and duplicates collapse into one key. Locale.US
					// keeps case folding independent of the device locale and matches the lookup
					// in ContactHandler.
					if(null == recipient.emailAddress){
						continue;
					}
					ReceiverList mailRecipient = new ReceiverList();
					mailRecipient.emailAddress = recipient.emailAddress.trim().toLowerCase(Locale.US);
					recipientMap.put(mailRecipient.emailAddress, mailRecipient);
				}
			}
			return recipientMap;
		}
	}    
}
