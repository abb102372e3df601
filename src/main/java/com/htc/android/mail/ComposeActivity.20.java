package com.htc.android.mail;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import com.htc.android.mail.activity.MailActivity;
import com.htc.android.mail.compose.ComposeUtil;
import com.htc.android.mail.util.ActivityCallback;
import com.htc.android.mail.widget.SlideAnimationLayout;
import com.htc.lib1.popup.widget.HtcAutoCompleteTextView;
import com.htc.lib1.popup.widget.HtcImageButton;
import com.htc.lib1.popup.widget.HtcListItem2LineText;
import com.htc.lib1.popup.widget.HtcListItemColorIcon;
import com.htc.lib1.popup.widget.HtcRimButton;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ComposeActivity extends MailActivity {
	public static final String[] CONTACT_PROJECTION = {"display_name", "data1", "_id", "data2", "contact_id", "photo_id"};

	com.htc.lib1.popup.widget.MenuPopup menuPopup;
	DialogInterface.OnClickListener dialogClickListener;
	Context appContext;
	ArrayList<com.htc.lib1.HtcCalendarFramework.util.calendar.CalendarEntry> calendarEntries;
	private InsertImageTask insertImageTask = null;
	int mode;
	private HtcRimButton firstRimButton;
	private HtcRimButton secondRimButton;
	com.htc.android.mail.meeting.MeetingItem meetingItem;
	com.htc.android.mail.util.AccountHolder accountHolder;
	String action;
	com.htc.lib1.cc.widget.recipientblock.ReceiverList receiverList;
	private int requestCode;
	private Attachment mAttachment;
	private boolean hasMeeting;
	HtcAutoCompleteTextView autoCompleteText;
	HtcImageButton imageButton;
	boolean isCcVisible;
	ItemAdapter itemAdapter;
	TextItemAdapter textItemAdapter;
	SlideAnimationLayout slideLayout;
	int layoutState;
	public boolean cancelled;

	private class InsertImageTask extends AsyncTask<Void, Void, Void> {

		private WeakReference<Handler> handlerRef = null;
		private ArrayList<String> names; //photo names
		private ArrayList<Integer> widths;
		private ArrayList<Integer> heights;

		@Override
		protected void onPostExecute(Void result) {
			if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "InsertImageTask> onPostExecute");
			// The handler is held weakly so a pending task does not keep it alive. If it has been
			// collected, the results are dropped silently.
			if (handlerRef != null) {
				//get the handler from async task
				ComposeHandler handler = (ComposeHandler) handlerRef.get();
				if (handler == null) {
					if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "InsertImageTask> handler is null");
				} else {
					// null or 0
					if (names == null || names.size() == 0) {
						if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "InsertImageTask> return path is null");
					} else {
						int count = names.size();
						for (int i = 0; i < count; i++) {
							String name = names.get(i);
							int height = heights.get(i);
							int width = widths.get(i);

							// Only entries with a name and positive dimensions are posted. Others
							// are logged and skipped, and later entries are still handled.
							if (name != null
									&& height > 0
									&& width > 0) {
								// Post deliver InsertImage job
								handler.postInsertImage(name, height, width);
							} else {
								if (DebugFlags.debugLog) {
									Logger.debug("ComposeActivity", "InsertImageTask> insert image fail."+ name + ", " + height + ", " + width);
								}
							}
						}
					}
				}
			}
		}
	}

	private class LoadAccountListTask extends AsyncTask<Boolean, Void, MatrixCursor> {

		private WeakReference<Handler> handlerRef;

		public LoadAccountListTask(WeakReference<Handler> handlerRef) {
			this.handlerRef = handlerRef;
		}

		@Override
		protected MatrixCursor doInBackground(Boolean... params) {
			if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "LoadAccountListTask> doInBackground");
			// params[0] must be supplied; an empty call throws. It is unboxed, so a null value
			// throws too.
			boolean isOutgoing = params[0];
			return com.htc.android.mail.util.AccountListCursorUtil.getAccountListCursorBasic(getApplicationContext(),
					isOutgoing);
		}

		@Override
		protected void onPostExecute(MatrixCursor cur) {
			if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "LoadAccountListTask> onPostExecute");
			if (handlerRef != null) {
				ComposeHandler handler = (ComposeHandler) (handlerRef.get());
				// The cursor is posted only while the handler is still reachable. Otherwise it is
				// not handed on.
				if (handler != null) {
					handler.postAccountList(cur);
				}
			}
		}

		@Override
		protected void onCancelled(MatrixCursor cur) {
			if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "LoadAccountListTask,onCancelled");
		}

	}

	private class ContactPickerTask extends AsyncTask<Void, Integer, Integer> {
		private com.htc.lib1.cc.app.HtcProgressDialog pendingDialog = null;
		private WeakReference<Handler> handlerRef = null;
		private int resultEmpty = 0, resultReady = 1;
		private ArrayList<Integer> contactIds;
		private ArrayList<String> names = null;
		private ArrayList<String> addresses = null;
		private String receivers = "";
		private ArrayList<Long> photoIds = null;
		private ArrayList<Bundle> bundles = null;

		private ArrayList<String> queriedNames = null;
		private ArrayList<String> queriedAddresses = null;
		private ArrayList<Long> queriedPhotoIds = null;

		public ContactPickerTask(Handler handler, ArrayList<Integer> contactIds, ArrayList<String> names, ArrayList<String> addresses, ArrayList<Long> photoIds, ArrayList<Bundle> bundles) {
			this.handlerRef = new WeakReference<Handler>(handler);
			this.contactIds = contactIds;
			this.names = names;
			this.addresses = addresses;
			this.photoIds = photoIds;
			this.bundles = bundles;
		}

		@Override
		protected void onPreExecute() {
			if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "ContactPickerTask> onPreExecute");
			ComposeHandler handler = (ComposeHandler) handlerRef.get();
			if (handler != null) {
				// The progress dialog is requested with a 300 ms delay. onPostExecute always
				// dismisses it, including on an empty result.
				handler.showProgressDialogDelayed(300);
			}
		}

		@Override
		protected Integer doInBackground(Void... params) {
			if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "ContactPickerTask> doInBackground");
			// A null contactIds skips every source, bundles and names included, and yields
			// resultEmpty.
			if (contactIds != null) {
				int count = contactIds.size();
				if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "ContactPickerTask contact count>" + count);

				queriedNames = new ArrayList<String>();
				queriedAddresses = new ArrayList<String>();
				queriedPhotoIds = new ArrayList<Long>();
				queryContactDetails(count);

				// Receivers are built in a fixed order: bundle entries, then queried contacts,
				// then external names. photoIds gets one entry per receiver in that same order, so
				// the two stay index-matched. This appends to the photoIds list passed in, which
				// must therefore be non-null and mutable whenever any receiver is added.
				if (bundles != null && bundles.size() > 0 ) {
					int size = bundles.size();
					for (int i = 0; i < size; i++) {
						Bundle b = bundles.get(i);
						String name = b.getString(Contacts.DISPLAY_NAME);
						String address = b.getString(CommonDataKinds.Email.DATA);
						Long photo_id = b.getLong(Contacts.PHOTO_ID);
						receivers += formatAddress(name, address, false);
						if (i != (size - 1)) {
							receivers += ",";
						}
						photoIds.add(photo_id);
					}//end for
				}//end if
				if(queriedNames != null && queriedNames.size() > 0 ) {
					// This compares references, not contents. The check is false only while
					// receivers is still the initial "" literal, i.e. before anything was
					// appended. That is enough to decide whether a separating comma is needed.
					if (receivers != null && receivers != "") {
						receivers += ",";
					}
					int size = queriedNames.size();

					for (int i = 0; i < size; i++) {
						String name = queriedNames.get(i);
						String address = queriedAddresses.get(i);
						Long photo_id = queriedPhotoIds.get(i);
						receivers += formatAddress(name, address, false);
						if (i != (size - 1)) {
							receivers += ",";
						}
						photoIds.add(photo_id);
					}//end for
				}//end if

				if (names !=null && names.size() > 0 ) {
					if (receivers != null && receivers != "") {
						receivers += ",";
					}
					int size = names.size();
					// Names and addresses are read by the same index, so addresses must be at
					// least as long as names.
					for (int i = 0; i < size; i++) {
						String name = names.get(i);
						String address = addresses.get(i);
						receivers += formatAddress(name, address, false);
						if (i != (size - 1)) {
							receivers += ",";
						}
						//it is from external
						photoIds.add(-1L);
					}//end for
				}//end if

				// resultReady is returned only when at least one receiver was appended. Otherwise
				// onPostExecute just dismisses the dialog.
				if((receivers != null) && (receivers != ""))
					return resultReady;
				else
					return resultEmpty;
			}
			return resultEmpty;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "ContactPickerTask> onPostExecute");
			ComposeHandler handler = (ComposeHandler) handlerRef.get();
			if (handler != null) {
				handler.dismissProgressDialog();
				if (result == resultReady)
					handler.postInsertReceivers(receivers,  photoIds);
			}
		}

		@Override
		protected void onCancelled(Integer result) {
			if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "ContactPickerTask> onCancelled");
		}

		// Queries the picked contacts in batches of 200 ids each
		private void queryContactDetails(int count) {
			Cursor c = null;
			StringBuilder lookupKey = null;
			int batchCount = 0;
			int leftCount = 0;
			int i=0, j1=0, k=0, m=0;
			int PEOPLES_COUNT = 200;
			// Batches cover ids in chunks of 200 so one selection never holds an unbounded IN
			// list. With count 450, batchCount is 3 and the batches cover ids 0-199, 200-399 and
			// 400-449. With count 400, batchCount is also 3, and the last batch is empty (m = k =
			// 400).
			batchCount = count / PEOPLES_COUNT + 1;
			leftCount =  count % PEOPLES_COUNT;
			for (i=0; i<batchCount; i++){
				// Several batches: the last batch runs to count and every other batch spans
				// exactly 200 ids. One batch (count under 200): k is leftCount, which equals count
				// here.
				if (batchCount > 1) {
					if (i == batchCount -1) {
						j1 = PEOPLES_COUNT * i;
						k = count;
					} else {
						j1 = PEOPLES_COUNT * i;
						k = PEOPLES_COUNT * (i + 1);
					}
					m = PEOPLES_COUNT * i;
				} else {
					j1 = 0;
					k = leftCount;
					m = 0;
				}
				// An empty batch still builds "_id IN ()". The catch below absorbs whatever the
				// query does with it, so the loop carries on.
				lookupKey = new StringBuilder();
				lookupKey.append(ContactsContract.CommonDataKinds.Email._ID);
				lookupKey.append(" IN ");
				lookupKey.append("(");
				for(int n = m; n< k; n++) {
					lookupKey.append(contactIds.get(n));
					if(n != (k -1)) {
						lookupKey.append(",");
					}
				}
				lookupKey.append(")");
				try {
					// Rows are matched by the Email data row _id, not by contact id. Each matching
					// row adds one entry to all three queried lists, so their indexes stay
					// aligned.
					c = getContentResolver().query(
							ContactsContract.CommonDataKinds.Email.CONTENT_URI,
							CONTACT_PROJECTION, lookupKey.toString(), null, null);
					if(c!=null && c.getCount() != 0) {
						while(c.moveToNext()) {
							String display_name = c.getString(c
									.getColumnIndexOrThrow(Contacts.DISPLAY_NAME));
							String address = c.getString(c
									.getColumnIndexOrThrow(CommonDataKinds.Email.ADDRESS));
							String id_string = c.getString(c
									.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.CONTACT_ID));
							long photo_id = c.getLong(c
									.getColumnIndexOrThrow(Contacts.PHOTO_ID));
							// The parsed id is never used. A malformed contact id is only logged,
							// and the row is still added.
							try {
								long longId = Integer.parseInt(id_string);
							} catch (NumberFormatException e) {
								Logger.error("ComposeActivity", "batchQueryInsertContactsFromHTCContact> get NumberFormatException exception in inputContactList()>"+ e);
							}
							if (queriedNames != null) {
								queriedNames.add(display_name);
							}
							if (queriedAddresses != null) {
								queriedAddresses.add(address);
							}
							if (queriedPhotoIds != null) {
								queriedPhotoIds.add(photo_id);
							}
						}//end while
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (c != null) {
						closeCursor(c);
					}
				}
			}//end for
		}
	}

	class AddAttachmentsTask extends AsyncTask<Uri, Attachment, Integer> {
		private WeakReference<Handler> handlerRef = null;
		private WeakReference<ComposeActivity> composeActivityRef = null;
		private Intent intent = null;
		/**
		 * Negative codes are failures, 0 is success, and notReadyCode is 1.
		 */
		private int RESULT_TOO_LARGE = -1;
		private int RESULT_SMTP_LIMIT = -2;
		private int RESULT_FAILED = -3;
		private int RESULT_OK = 0;
		private int notReadyCode = 1;
		private boolean updateUi = true;
		/**
		 * scaleRatio defaults to 1 unless the five-argument constructor supplies a ratio.
		 */
		private float scaleRatio = 1;

		public AddAttachmentsTask(ComposeActivity composeActivity, Handler handler, Intent intent, boolean isImage) {
			this.composeActivityRef = new WeakReference<ComposeActivity>(composeActivity);
			this.intent = intent;
			this.updateUi = isImage;
			this.handlerRef = new WeakReference<Handler>(handler);
		}

		public AddAttachmentsTask(ComposeActivity composeActivity, Handler handler, Intent intent, boolean isImage, float ratio) {
			this.composeActivityRef = new WeakReference<ComposeActivity>(composeActivity);
			this.intent = intent;
			this.updateUi = isImage;
			this.handlerRef = new WeakReference<Handler>(handler);
			scaleRatio = ratio;
		}

		@Override
		protected void onPreExecute() {
			final ComposeActivity composeActivity = composeActivityRef.get();
			// If the activity is gone, finishing or cancelled, no progress dialog is shown.
			if (composeActivity == null || composeActivity.isFinishing() || composeActivity.cancelled) {
				return;
			}
			ComposeHandler handler = (ComposeHandler) handlerRef.get();
			if (handler != null) {
				handler.showProgressDialogDelayed(300);
			}
		}
	}

	public static class ComposeHostBridge implements ComposeUtil.ComposeTextHolder {

		private ComposeActivity basedActivity;

		public ComposeHostBridge(ComposeActivity baseComposeActivity) {
			basedActivity = baseComposeActivity;
		}

		@Override
		public void setText(String action) {
			basedActivity.action = action;
		}

		@Override
		public void setEnabled(boolean isEnabled) {
			basedActivity.hasMeeting = isEnabled;
		}

		@Override
		public String getDescription() {
			return basedActivity.meetingItem != null ? basedActivity.meetingItem.getDescription() : null;
		}

		@Override
		public LinearLayout getContainer() {
			return basedActivity.slideLayout;
		}
	}

	private class ComposeMenuAdapter extends BaseAdapter {

		/**
		 * The label order fixes the menu positions that getView tests: 0 insert image, 1 discard,
		 * 3 show cc.
		 */
		private String[] menuLabels = new String[0];

		public ComposeMenuAdapter() {
			ArrayList<String> labels = new ArrayList<String>();
			labels.add(appContext.getString(R.string.insert_image));
			labels.add(appContext.getString(R.string.compose_discard));
			labels.add(appContext.getString(R.string.compose_save_as_draft));
			labels.add(appContext.getString(R.string.compose_show_cc));
			labels.add(appContext.getString(R.string.set_priority));
			labels.add(appContext.getString(R.string.clear_frequent_contacts));
			menuLabels = labels.toArray(new String[labels.size()]);
		}

		@Override
		public int getCount() {
			return menuLabels.length;
		}

		@Override
		public Object getItem(int position) { return menuLabels[position]; }

		@Override
		public long getItemId(int position) { return position; }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.common_list_item_image_text_dark, parent, false);
			}

			HtcListItemColorIcon icon = (HtcListItemColorIcon) view.findViewById(R.id.icon);
			if (icon != null) {
				icon.setVisibility(View.GONE);
			}

			HtcListItem2LineText text = (HtcListItem2LineText) view.findViewById(R.id.text);
			if (text != null) {
				// text
				text.setPrimaryText(menuLabels[position]);
				text.setSecondaryTextVisibility(View.GONE);

				// Insert image is disabled only when a draft cannot be saved and there is no
				// content either.
				if (position == 0) {
					if (!canSaveDraft() && !hasContent()) {
						view.setEnabled(false);
					} else {
						view.setEnabled(true);
					}
				} else if (position == 1) {
					if (action != null) {
						// When editing a draft, the discard entry is relabelled as delete.
						if ("editdraft".equals(action)) {
							text.setPrimaryText(appContext.getString(R.string.Delete));
						}
					}
				} else if (position == 3) {
					// The Cc entry toggles its label so it always offers the opposite of the
					// current state.
					if(isCcVisible) {
						text.setPrimaryText(appContext.getString(R.string.compose_hide_cc));
					}
				}
			}

			return view;
		}
	}

	private enum SizeCheckResult {
		OK,
		LARGER_THAN_CUSTOM_SIZE,
		LARGER_THAN_SMTP_LIMIT
	}

	class ActivityResultData {
		public Uri[] attachmentUris;
		public Intent resultIntent;
		public boolean dirty;

		private ActivityResultData() {
			attachmentUris = null;
			resultIntent = null;
			dirty = false;
		}
	}

	class ComposeTextWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
			// The latest typed text is passed on as the constraint before the change is recorded.
			if(accountHolder != null) {
				accountHolder.setLastConstraint(s.toString());
			}
			markChanged();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

	}

	public static class ScrollCallback implements ComposeUtil.ComposeCallback {

		private ComposeActivity mBaseActivity;

		public ScrollCallback(ComposeActivity baseActivity) {
			mBaseActivity = baseActivity;
		}

		@Override
		public void onComplete() {
			// Pending layout is flushed only once change tracking is on and the activity is
			// initialized. The scroll callback is then removed so this runs once.
			if (mBaseActivity.changeTracking && mBaseActivity.initialized) {
				mBaseActivity.flushPendingLayout();
				mBaseActivity.scrollView.setScrollViewCallBack(null);
			}
		}
	}

	private class ActivityCallbackHandler extends ActivityCallback.EmptyCallback {
		@Override
		public void onEnter() {
			setCcVisibility(false);
		}

		@Override
		public void onLeave() {
			ComposeActivity.this.cleanupTempFiles();
		}
	}

	public static class ComposeSaveService extends Service {
		@Override
		public IBinder onBind(Intent arg0) {
			// Binding is not supported; the service is only started.
			return null;
		}

		@Override
		public void onCreate() {
			super.onCreate();
			if (DebugFlags.debugLog) Logger.info("ComposeActivity", "ComposeSaveService> onCreate()");
		}

		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			if (DebugFlags.debugLog) Logger.info("ComposeActivity", "ComposeSaveService> onStartCommand : " + intent + ", " + flags + ", " + startId);
			// The high bit pattern ORed with the pid gives a notification id per process.
			int uid = 0x30000000 | android.os.Process.myPid();
			if (DebugFlags.debugLog) Logger.info("ComposeActivity", "uid>" + uid);
			com.htc.android.mail.util.ThemeUtil.initTheme(this);
			int color = com.htc.android.mail.util.ThemeUtil.getDefaultBackgroundColor(this);

			// The service runs in the foreground with a saving-draft notification while the save
			// is in progress.
			this.startForeground(uid, BaseNotification.newNotificationBuilder(this)
					.setColor(color)
					.setSmallIcon(R.drawable.stat_notify_running_services)
					.setContentTitle(getResources().getString(R.string.htc_mail_app))
					.setContentText(getResources().getString(R.string.notification_saving_draft))
					.setWhen(System.currentTimeMillis())
					.build());
			// START_NOT_STICKY means the system does not restart the service if it is killed.
			return Service.START_NOT_STICKY;
		}

		@Override
		public void onDestroy() {
			if (DebugFlags.debugLog) Logger.info("ComposeActivity", "ComposeSaveService> onDestroy()");
		}

	}

}
