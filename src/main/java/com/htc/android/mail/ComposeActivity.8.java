package com.htc.android.mail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.htc.android.mail.activity.MailActivity;
import com.htc.android.mail.compose.ComposeEditorListener;
import com.htc.android.mail.compose.ComposeRecipientUtil;
import com.htc.android.mail.compose.ComposeUtil;
import com.htc.android.mail.compose.SmartCommandHelper;
import com.htc.android.mail.util.DialogUtil;
import com.htc.android.mail.util.EmailAddressAdapter;
import com.htc.android.mail.util.ListItemUtil;
import com.htc.android.mail.widget.ComposeResizeView;
import com.htc.android.mail.widget.ComposeScrollView;
import com.htc.android.mail.widget.MailOverLapLayout;
import com.htc.android.mail.widget.SeparatorCursorAdapter;
import com.htc.android.mail.widget.SlideAnimationLayout;
import com.htc.lib1.popup.widget.HtcAutoCompleteTextView;
import com.htc.lib1.popup.widget.HtcEditText;
import com.htc.lib1.popup.widget.HtcImageButton;
import com.htc.lib1.popup.widget.HtcListItem;
import com.htc.lib1.popup.widget.HtcRimButton;
import com.htc.lib1.cc.widget.recipientblock.ComposeRecipientArea;
import com.htc.lib1.cc.widget.recipientblock.ReceiverList;
import com.htc.lib1.cc.widget.recipientblock.RecipientBlock;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/** compose email activity */
public class ComposeActivity extends MailActivity {

	WeakReference<Handler> handlerRef;

	private EditorActionListener contactLoader;

	private CcItemClickListener composeHandler;

	HtcEditText subjectText;
	Context appContext;
	ComposeScrollView scrollView;
	MailOverLapLayout overlapLayout;
	private LinearLayout priorityLayout;
	private HtcListItem attachmentListItem;
	boolean isCompactFooter;

	private InsertRecipientTask loadDraftTask;

	ComposeEditorListener bodyEditor;
	ArrayList<com.htc.lib1.HtcCalendarFramework.util.calendar.a_2> calendarEvents;
	private ComposeResizeView resizeView;

	private boolean hasPendingSave = false;

	private boolean fromIntent = false;
	int composeState;
	private HtcRimButton rimButton;
	EmailAddressAdapter accountHolder;

	private SeparatorCursorAdapter attachmentBar;

	String action;
	ReceiverList receiverList;
	int attachmentCount;
	private int appShareOption;
	private int bodyTextStart;
	private int documentOption;
	private int hasSelectionAction;
	private int hasOtherAction;
	private int bodySelectionStart;
	private int bodySelectionEnd;
	private int lastFocusedField;
	private int priority;
	private int accountId;
	private ComposeHelper composeHelper;
	private boolean hasMeeting;
	private SubjectWatcher flaggedWatcher;
	private RecipientTextWatcher bodyWatcher;
	HtcAutoCompleteTextView toField;
	HtcAutoCompleteTextView ccField;
	HtcImageButton addToButton;
	boolean isCcVisible;
	PriorityListAdapter priorityAdapter;
	OptionListAdapter optionAdapter;
	AccountListAdapter accountAdapter;
	SlideAnimationLayout attachmentLayout;
	SmartCommandHelper attachmentHolder;
	RecipientBlock toBlock;
	RecipientBlock ccBlock;
	RecipientBlock bccBlock;
	View anchorView2;
	private View.OnFocusChangeListener toFocusListener;
	private View.OnFocusChangeListener ccFocusListener;
	private View.OnFocusChangeListener bccFocusListener;
	TextView.OnEditorActionListener editorActionListener;
	private AdapterView.OnItemClickListener toItemClick;
	private AdapterView.OnItemClickListener ccItemClick;
	private AdapterView.OnItemClickListener bccItemClick;
	public DialogUtil.MailDialogFragment.Callback dialogListener;
	private View.OnClickListener imageClick;
	private View.OnClickListener editClickListener;
	private View.OnClickListener ccToggleListener;
	private ComposeRecipientArea.a_2 composeRecipientCallback;

	public static class ScrollCallback implements ComposeUtil.ComposeCallback {
		private ComposeActivity activity;
		public ScrollCallback(ComposeActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onComplete() {
			if (activity.changeTracking && activity.initialized) {
				activity.flushPendingLayout();
				activity.scrollView.setScrollViewCallBack(null);
			}
		}
	}

	class RecipientTextWatcher implements TextWatcher {
		@Override
		public void afterTextChanged(Editable editable) {
			if (ComposeActivity.this.accountHolder != null) {
				ComposeActivity.this.accountHolder.setQueryText(editable.toString());
			}
			ComposeActivity.this.onRecipientTextChanged();
		}

		@Override
		public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence sequence, int start, int before, int count) {}
	}

	private enum SizeCheckResult {
		OK, LARGER_THAN_CUSTOM_SIZE, LARGER_THAN_SMTP_LIMIT
	}

	private boolean commitAddressText(View view, int ListCallbackHolderAddressFlag) {

	    fromIntent = true;
	    // Clear up error state first
	    clearErrorState(ListCallbackHolderAddressFlag);

	    EditText edit = (EditText) view;
	    boolean bResult = false;

	    int selectionItem = ((AutoCompleteTextView) view).getListSelection();
	    //if there is a selection, it'll do the selection behaviour.
	    //Doesn't insert the recipient to recipient area
	    if (selectionItem >=0 ) {
	    	if (DebugFlags.debugLog) Logger.d("ComposeActivity", "pass drop list event>" + selectionItem);
	    	bResult = false;
	    } else {
	    	bResult = true;

	    	DeviceUtils.logAddress("ComposeActivity", "input address> edit area text: " , edit.getText().toString());

		   if (edit.getText() != null && edit.getText().length() != 0) {
			   if (!DeviceUtils.isValidAddress(edit.getText().toString())) {
				    DialogUtil.showDialogFragment(getFragmentManager(), 1012, null, dialogListener);
			   } else {
				   setMultiMailAddresses(edit.getText().toString());
				   edit.setPressed(false);
				   edit.setText("");
			   }

		   } else {
			   bResult = false;
			   if (DebugFlags.debugLog)
		   			Logger.d("ComposeActivity", "no address.");
		   }
	    }
        return bResult;
    }

	private void initViews() {
		scrollView = (ComposeScrollView) findViewById(R.id.composeMain);
		onViewAttached(scrollView);
		overlapLayout = (MailOverLapLayout) findViewById(R.id.overlap);
		overlapLayout.setInsetActionBar(true);
		overlapLayout.setFitsSystemWindows(true);
		accountHolder = new EmailAddressAdapter(this, null);

		toBlock = (RecipientBlock) findViewById(R.id.recipient_block_to);
		toBlock.a(this, null, true, true);
		toBlock.setBackgroundResource(ListItemUtil.getSectionDividerTop());
		ComposeRecipientArea area = toBlock.getComposeRecipientArea();
		area.setTag(Integer.valueOf(0));
		area.setShowAllPreviewLinesNum(1);

		toField = setupRecipientInput(toBlock);

        addToButton = toBlock.getPickerButton();
		addToButton.setOnClickListener(imageClick);
		addToButton.setContentDescription(appContext.getString(R.string.compose_add_to_contact));
		final String editText = appContext.getString(R.string.edit);
		area.a(editText, true, editClickListener);
		area.a(appContext.getString(R.string.compose_show_cc), false, ccToggleListener);
		area.setComposeRecipientCallBack(composeRecipientCallback);

		attachmentListItem = (HtcListItem) findViewById(R.id.list_subject_block);
		attachmentListItem.setBackgroundResource(ListItemUtil.getSectionDividerTop());
		priorityLayout = (LinearLayout) findViewById(R.id.list_subject);
		subjectText = (HtcEditText) findViewById(R.id.subject_text);

		subjectText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		subjectText.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);

		subjectText.addTextChangedListener(flaggedWatcher);
		subjectText.setOnEditorActionListener(new SubjectEditorActionListener(this));
		
		setupFooterBar();
		initAccountAndActionBar();
		
		bodyEditor = new BodyWebEditor(R.id.web_body_text_container);
		
		setupSignature();
		applyAction(action);
	}

	private HtcAutoCompleteTextView setupRecipientInput(RecipientBlock rb) {

		HtcAutoCompleteTextView view = rb.getInputTextView();

		switch ((Integer) rb.getComposeRecipientArea().getTag()) {
		case 0:
			view.setHint(R.string.hint_to);
			view.setOnFocusChangeListener(toFocusListener);
			view.setOnItemClickListener(toItemClick);
			break;
		case 1:
			view.setHint(R.string.hint_cc);
			view.setOnFocusChangeListener(ccFocusListener);
			view.setOnItemClickListener(ccItemClick);
			break;
		case 2:
			view.setHint(R.string.hint_bcc);
			view.setOnFocusChangeListener(bccFocusListener);
			view.setOnItemClickListener(bccItemClick);
			break;
		}

		view.addTextChangedListener(bodyWatcher);
		view.setOnEditorActionListener(editorActionListener);

		view.setAdapter(accountHolder);

		int inputType = InputType.TYPE_CLASS_TEXT;

		inputType |= InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE;
		inputType |= InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS; // email add type
		view.setInputType(inputType);

		view.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
		view.setThreshold(1);

		return view;
	}

	private void selectContact(HtcAutoCompleteTextView view, int type, int position) {
		fromIntent = true;

		// Clear up error state first
		clearErrorState(type);

		view.setText("");
		anchorView2 = view;
		int cursorPosition = accountHolder.toCursorPosition(position);
		int count = accountHolder.getCount();
		String id = null, realId = null, endcodeContact_id = null;
		final String contactEmailDisNameStr = "display_name";
		final String contactEmailStr = "data1";
		final String contactIDStr = "contact_id";
		final String deviceID = "_id";

		String address = null;
		String displayName = null;
		int contactIdInt = -1, deviceIdInt = -1, realIdInt = -1;

		if (count <= 0 || count <= cursorPosition) {
			if (DebugFlags.debugLog) {
				Logger.e("ComposeActivity", "Adapter Cursor is invalid count = " + count + " pos=" + cursorPosition);
			}
		} else {
			Cursor cursor = accountHolder.getCursor();
			cursor.moveToPosition(cursorPosition);
			id = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
			displayName = cursor.getString(cursor.getColumnIndexOrThrow(contactEmailDisNameStr));
			address = cursor.getString(cursor.getColumnIndexOrThrow(contactEmailStr));
			endcodeContact_id = cursor.getString(cursor.getColumnIndexOrThrow(contactIDStr));
			realId = cursor.getString(cursor.getColumnIndexOrThrow(deviceID));
		}

		try {
			if (null != id) {
				deviceIdInt = Integer.parseInt(id);
			}

			if (null != realId) {
				realIdInt = Integer.parseInt(realId);
			}

			if (null != endcodeContact_id) {
				contactIdInt = Integer.parseInt(endcodeContact_id);
			}

		} catch (NumberFormatException e) {
			if (DebugFlags.debugLog)
				Logger.e("ComposeActivity", "e>" + id + realId + "," + endcodeContact_id + "," + e);
		}
		loadDraftTask = new InsertRecipientTask(deviceIdInt, address, displayName, contactIdInt, realIdInt, handlerRef);
		loadDraftTask.execute();
	}
	
	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
	        super.onCreateOptionsMenu(menu);
	        
	        menu.add(1, 1, 0, getText(R.string.compose_send_mail_text)).setIcon(R.drawable.icon_btn_send_mail_dark).setShowAsAction(
			MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(1, 5, 0, getText(R.string.compose_attach)).setIcon(R.drawable.icon_btn_attachment_dark)
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		menu.add(1, 14, 0, getText(R.string.insert_image));
		if (action != null && "editdraft".equals(action)) {
			menu.add(1, 12, 0, getText(R.string.Delete));
		} else {
			menu.add(1, 12, 0, getText(R.string.compose_discard));
		}
		menu.add(1, 7, 0, getText(R.string.compose_save_as_draft));
		if(hasMeeting) {
		    if(attachmentHolder.getSmartCommand() == 4) {
		        menu.add(1, 11, 0, getText(R.string.read_screen_menu_ProposeTime_text));
		    }
		}
		
		if(!hasMeeting)
		{
		    menu.add(1, 2, 0, getText(R.string.compose_show_cc));        	    
		}

		menu.add(1, 10, 0, getText(R.string.set_priority));
		menu.add(1, 13, 0, getText(R.string.clear_frequent_contacts));

		// Compose toggle menu
		menu.add(2, 15, 0, getText(R.string.compose_save_as_draft));
		menu.add(2, 16, 0, getText(R.string.compose_discard));
		menu.add(3, 17, 0, getText(R.string.compose_send_mail_text)).setIcon(R.drawable.icon_btn_send_mail_dark)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}
	
	@Override
	public final boolean onPrepareOptionsMenu(Menu menu) {
		if(DebugFlags.debugLog) Logger.d("ComposeActivity", "onPrepareOptionsMenu>" + hasPendingSave + ", " + isCompactFooter +
				", " + DeviceUtils.isTabletLayout());
		if (hasPendingSave) {
			menu.setGroupVisible(1, false);
			menu.setGroupVisible(3, false);
			menu.setGroupVisible(2, true);
		} else if ( (DeviceUtils.isTabletLayout() && isCompactFooter) ) {
			menu.setGroupVisible(1, false);
			menu.setGroupVisible(3, true);
			menu.setGroupVisible(2, false);
		} else {
			menu.setGroupVisible(1, true);
			menu.setGroupVisible(3, false);
			menu.setGroupVisible(2, false);

			MenuItem item = (MenuItem) menu.findItem(2);
			if (item != null) {
				if(isCcVisible) {
					item.setTitle(getText(R.string.compose_hide_cc));
				} else {
					item.setTitle(getText(R.string.compose_show_cc));
				}
			}

			item = (MenuItem) menu.findItem(11);
			if (item != null) {
			    if(attachmentHolder.getSmartCommand() == 4) {
			        item.setVisible(true);
			    } else {
			        item.setVisible(false);
			    }
			}
			
			item = (MenuItem) menu.findItem(14);
			if(item != null) {
			    if(canSaveDraft() || hasContent()) {
			        item.setEnabled(true);
			    } else {
			        item.setEnabled(false);
			    }
			}
		}

		// re-check the action item is invisible in !onCreateOptionMenu status
		setMenuItemsVisibility(menu, hasPendingSave, isCompactFooter, DeviceUtils.isTabletLayout(), 1, 5, 17);
		return true;
	}
	
	private void setMenuItemsVisibility(Menu menu, boolean bPending, boolean isCompactFooter, boolean isTablet, int firstMenuItem, int secondMenuItem, int splitMenuItem)
    {
    	if (menu == null)
    	{
     		if(DebugFlags.debugLog) Logger.d("ComposeActivity", "setActionBarMenuItemVisibility> menu is null");
    		return ;
    	}
        if (bPending) {
            MenuItem item1 = menu.findItem(firstMenuItem);
            MenuItem item2 = menu.findItem(secondMenuItem);
            MenuItem item3 = menu.findItem(splitMenuItem);

            if (item1 != null) 
                item1.setVisible(false);
            if (item2 != null) 
                item2.setVisible(false);
            if (item3 != null) 
                item3.setVisible(false);
        } else if (isCompactFooter){
            MenuItem item1 = menu.findItem(firstMenuItem);
            MenuItem item2 = menu.findItem(secondMenuItem);
            MenuItem item3 = menu.findItem(splitMenuItem);
            if (isTablet) {
                if (item1 != null)
                	item1.setVisible(false);
                if (item2 != null)
                	item2.setVisible(false);
                if (item3 != null)
                	item3.setVisible(true);
            } else {
                if (item1 != null)
                	item1.setVisible(true);
                if (item2 != null)
                	item2.setVisible(true);
                if (item3 != null)
                	item3.setVisible(false);
            }
        } else {
            MenuItem item1 = menu.findItem(firstMenuItem);
            MenuItem item2 = menu.findItem(secondMenuItem);
            MenuItem item3 = menu.findItem(splitMenuItem);
            if (item1 != null) 
                item1.setVisible(false);
            if (item2 != null) 
                item2.setVisible(false);
            if (item3 != null) 
                item3.setVisible(false);
        }
    }

	private final void updateCcBccVisibility() {
		if (DebugFlags.debugLog) {
			Logger.d("ComposeActivity", "Show Cc Bcc Status>" + isCcVisible);
		}
		if (isCcVisible) {
			if (!isCcBccLocked()) {
				ccBlock.setVisibility(View.VISIBLE);
				ArrayList<ReceiverList> ccLists = getReceiverLists(1);
				if (ccLists != null && ccLists.size() > 0) {
					ComposeRecipientUtil.setAreaVisibility(new WeakReference<ComposeRecipientArea>(ccBlock.getComposeRecipientArea()),
							View.VISIBLE);
				}
				bccBlock.setVisibility(View.VISIBLE);
				ArrayList<ReceiverList> bccLists = getReceiverLists(2);
				if (bccLists != null && bccLists.size() > 0) {
					ComposeRecipientUtil.setAreaVisibility(new WeakReference<ComposeRecipientArea>(bccBlock.getComposeRecipientArea()),
							View.VISIBLE);
				}
			}
		} else {
			if (ccBlock != null) {
				ccBlock.setVisibility(View.GONE);
			}
			if (ccBlock != null && ccBlock.getComposeRecipientArea() != null) {
				ComposeRecipientUtil.setAreaVisibility(new WeakReference<ComposeRecipientArea>(ccBlock.getComposeRecipientArea()),
						View.GONE);
			}
			if (bccBlock != null) {
				bccBlock.setVisibility(View.GONE);
			}
			if (bccBlock != null && bccBlock.getComposeRecipientArea() != null) {
				ComposeRecipientUtil.setAreaVisibility(new WeakReference<ComposeRecipientArea>(bccBlock.getComposeRecipientArea()),
						View.GONE);
			}
		}
	}

	public boolean handleAttachmentAction() {
		Logger.d("ComposeActivity", "sub_MENU_ATTACHMENT>");
		if (attachmentCount + 1 > 100) {
			showAttachmentLimitDialog();
		} else {
			if (appShareOption == -1) {
				PackageManager pm = getPackageManager();
				try {
					Intent appshareIntent = new Intent("com.htc.appsharing.action.GET_SELECTION");
					List<ResolveInfo> ap = pm.queryIntentActivities(appshareIntent, PackageManager.MATCH_DEFAULT_ONLY);

					if (DebugFlags.verboseCharsetLog)
						Logger.d("ComposeActivity", "found appsharing.action.GET_SELECTION>" + ap);
					if (ap != null && ap.size() > 0) {
						if (DebugFlags.verboseCharsetLog)
							Logger.d("ComposeActivity", "mSupportAppSharing 1, ap>" + ap.size());
						appShareOption = 1;
					} else {
						if (DebugFlags.verboseCharsetLog)
							Logger.d("ComposeActivity", "mSupportAppSharing 0>");
						appShareOption = 0;
					}
				} catch (Exception e) {
					appShareOption = 0;
					if (DebugFlags.verboseCharsetLog)
						Logger.d("ComposeActivity", "not found appsharing.action.GET_SELECTION>");
				}
			}

			if (bodyTextStart == -1) {
				PackageManager pm = getPackageManager();
				try {
					Intent snapcamIntent = new Intent("com.htc.android.locationpicker");
					List<ResolveInfo> ap = pm.queryIntentActivities(snapcamIntent, PackageManager.MATCH_DEFAULT_ONLY);
					if (DebugFlags.verboseCharsetLog)
						Logger.d("ComposeActivity", "found HtcLocation>" + ap);
					if (ap != null && ap.size() > 0) {
						if (DebugFlags.verboseCharsetLog)
							Logger.d("ComposeActivity", "ap>" + ap.size());
						bodyTextStart = 1;
					} else {
						bodyTextStart = 0;
					}
				} catch (Exception e) {
					bodyTextStart = 0;
					if (DebugFlags.verboseCharsetLog) {  
						Logger.d("ComposeActivity", "not found HtcLocation>");
					}                                 
				}
			}

			if (hasSelectionAction == -1) {
				PackageManager pm = getPackageManager();
				if (pm != null) {
					hasSelectionAction = (pm.resolveActivity(createVcardPickIntent(), PackageManager.MATCH_DEFAULT_ONLY) == null) ? 0 : 1;
				}
			}

			if (hasOtherAction == -1) {
				PackageManager pm = getPackageManager();
				if (pm != null) {
					hasOtherAction = (pm.resolveActivity(createCalendarPickIntent(), PackageManager.MATCH_DEFAULT_ONLY) == null) ? 0 : 1;
				}
			}

			if (documentOption == -1) {
				documentOption = (DeviceUtils.isFeatureEnabled(getApplicationContext())) ? 1 : 0;
			}

			if (DebugFlags.verboseCharsetLog)
				Logger.d("ComposeActivity", "mSupportAppSharing>" + appShareOption + "," + bodyTextStart + "," + documentOption);

			showAddAttachmentDialog();
		}
		return true;
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
		case 17:
			// attachments need storage access before sending
			if (attachmentLayout != null && attachmentLayout.getIndirectChildViewCount() > 0) {
				PermissionCallback callback = new PermissionCallback(this, 13);
				if (!checkAndRequestPermission(new WeakReference<Activity>(this), "android.permission.READ_EXTERNAL_STORAGE", 3, callback)) {
					if (DebugFlags.debugLog)
						Logger.d("ComposeActivity", "Return, doesn't have permision:" + "android.permission.READ_EXTERNAL_STORAGE");
					break;
				}
			}
			sendMessage(true, true);
			break;
		case 2:
			toggleCcBccVisibility();
			return true;
		case 5: {
			if (DebugFlags.verboseCharsetLog)
				Logger.d("ComposeActivity", "mAttachListener click>");
			PermissionCallback callback = new PermissionCallback(this, 12);
			if (!checkAndRequestPermission(new WeakReference<Activity>(this), "android.permission.READ_EXTERNAL_STORAGE", 3, callback)) {
				if (DebugFlags.debugLog)
					Logger.d("ComposeActivity", "Return, doesn't have permision:" + "android.permission.READ_EXTERNAL_STORAGE");
				break;
			}
			return handleAttachmentAction();
		}
		case 7:
			saveDraft(false);
			break;
		case 8:
			DialogUtil.showDialogFragment(getFragmentManager(), 1015, null, dialogListener);
			break;
		case 10:
			DialogUtil.showDialogFragment(getFragmentManager(), 1017, null, dialogListener);
			break;
		case 11:
			if (DebugFlags.debugLog)
				Logger.d("ComposeActivity", "change accept to propose time");
			attachmentHolder.setSmartCommand(7);
			applySmartCommand(attachmentHolder.getSmartCommand());
			break;
		case 12:
			discardMessage();
			return true;
		case 13:
			accountHolder.clearFrequentContacts();
			break;
		case 14: {
			PermissionCallback callback = new PermissionCallback(this, 14);
			if (!checkAndRequestPermission(new WeakReference<Activity>(this), "android.permission.READ_EXTERNAL_STORAGE", 3, callback)) {
				if (DebugFlags.debugLog)
					Logger.d("ComposeActivity", "Return, doesn't have permision:" + "android.permission.READ_EXTERNAL_STORAGE");
				break;
			}
			DialogUtil.showDialogFragment(getFragmentManager(), 1029, null, dialogListener);
			break;
		}
		case 15:
			completePendingAction(true);
			break;
		case 16:
			completePendingAction(false);
			break;
		default:
			break;
		}
		return false;
	}
}
