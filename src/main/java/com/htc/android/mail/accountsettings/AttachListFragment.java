/*
 * Shows the attachments of one mail message in a list and lets the user open, cancel, download or
 * recover each one. onActivityCreated reads the account ID and message ID from the activity intent
 * and starts an asynchronous query. AttachHandler receives every task and controller callback as
 * an AttachmentListener and re-posts it as a Message, so fragment state is only touched inside
 * handleMessage, which drops messages once the fragment or its activity is gone. The Attachment
 * objects in attachList are shared with AttachAdapter and changed in place (status, and
 * thumbnailSize as download progress), then redrawn with notifyDataSetChanged. The media receiver
 * is registered in onResume and unregistered in onPause, so the two must stay paired.
 */
package com.htc.android.mail.accountsettings;

import android.app.Activity;
import android.app.ListFragment;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.AttachmentNotification;
import com.htc.android.mail.Attachment;
import com.htc.android.mail.Attachment.AttachmentListener;
import com.htc.android.mail.Attachment.AttachmentStatus;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.DeviceUtils;
import com.htc.android.mail.Logger;
import com.htc.android.mail.MailRequestHandler;
import com.htc.android.mail.R;
import com.htc.android.mail.RequestController;
import com.htc.android.mail.util.DialogUtil;
import com.htc.android.mail.widget.simpleListItem.AttachmentSimpleListItem;
import com.htc.lib1.popup.widget.DividerController;
import com.htc.lib1.popup.widget.HtcEmptyView;
import com.htc.lib1.popup.widget.HtcListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class AttachListFragment extends ListFragment {

    private static final String TAG = "AttachListFragment";
    
    /**
     * Passed to every DownloadAttachTask; onDestroy sets its flag to true and then unregisters it
     * from RequestController.
     */
    com.htc.android.mail.util.SafeRemoteFlag callbackHelper = new com.htc.android.mail.util.SafeRemoteFlag();
    /**
     * Shared with AttachHandler through the MailRequestHandler constructor; onDestroy dismisses
     * everything it holds.
     */
    private com.htc.android.mail.util.MailDialogManager taskHelper = new com.htc.android.mail.util.MailDialogManager();
    /**
     * Weak reference handed to tasks, the adapter and RequestController; the same instance must be
     * used for registerHandler and unregisterHandler.
     */
    WeakReference<Handler> handlerRef;
    private AttachAdapter adapter;
    /**
     * Stays -1 until onActivityCreated parses it from the intent data URI.
     */
    long messageId = -1;
    /**
     * Set only when message 2043 arrives; the same list object is given to the adapter and to the
     * download and open helpers.
     */
    ArrayList<Attachment> attachList;
    private HtcEmptyView emptyView;
    Context context;
    private AttachHandler handler;
    private DialogUtil.AppDialogFragment.DialogHook dialogListener = new DialogCallback(this);
    /**
     * The host activity, cast in onAttach; it must implement AttachCallback or the cast throws
     * ClassCastException.
     */
    AttachCallback callback;
    
    public interface AttachCallback{
    	void onAttachDownloadTriggered();
    	void setTitle(final String title);
    }
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	if (DebugFlags.debugLog)
    		Logger.info(TAG,"onAttach()");
    	callback = (AttachCallback)activity;
    }

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	if (DebugFlags.debugLog)
    		Logger.info(TAG,"onCreate()");
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	context = getActivity().getApplicationContext();
    	// emptyView is assigned in onCreateView, which the framework runs before
    	// onActivityCreated, so it is non-null here.
    	emptyView.setText(getResources().getString(R.string.loading));
    	handler = new AttachHandler(context, this, taskHelper);
        handlerRef = new WeakReference<Handler>(handler);
        
        Intent intent = getActivity().getIntent();
        // Defaults to -1 when the extra is missing; if no account is found, account stays null and
        // loadAttachments returns without querying.
        long mAccountId = intent.getLongExtra("accountID", -1);
        account = AccountPool.AccountLookup.getAccount(context, mAccountId);
        // The message ID is the numeric last path segment of the intent's data URI.
        messageId = ContentUris.parseId(intent.getData());
        // The query result comes back later through onAttachQueryComplete as message 2043, which
        // then fills attachList.
        loadAttachments();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
    	
    	if (DebugFlags.debugLog)
    		Logger.info(TAG,"onCreateView()");
    	View view = inflater.inflate(R.layout.main_read_screen_detail_fragment, container, false);
    	emptyView = (HtcEmptyView)view.findViewById(android.R.id.empty);
    	return view;
    }
    
    /**
     * Also called from handleDownloadComplete to reload the whole list after a download finishes.
     */
    final void loadAttachments() {
    	if (account == null) {
            if (DebugFlags.debugLog)
                Logger.info(TAG, "loadAttachment: mAccount is null");
            return;
        }
        Attachment.AttachmentQueryTask task = new Attachment.AttachmentQueryTask(context, messageId, account.getProtocol(), handlerRef);
        task.execute();
    }
   
    private void downloadAttachment(long id) {
    	// Re-queries a single attachment by part ID; the task receives attachList along with the
    	// handler reference.
    	Attachment.SingleAttachmentQueryTask task = new Attachment.SingleAttachmentQueryTask(context, messageId, id, account.getProtocol(), attachList, handlerRef);
        task.execute();
    }
	@Override 
    public void onResume() {
    	super.onResume();
    	if (DebugFlags.debugLog)
    		Logger.info(TAG,"onResume()");
    	// Re-registered on every resume because onPause unregisters it.
    	registerMediaReceiver();
    }
    @Override
    public void onPause() {
    	super.onPause();
    	if (DebugFlags.debugLog)
    		Logger.info(TAG,"onPause()");
    	getActivity().unregisterReceiver(mediaReceiver);
    }
    @Override
    public void onDestroyView() {
    	if (DebugFlags.debugLog)
    		Logger.info(TAG,"onDestroyView()");
    	super.onDestroyView();
    }
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	if (DebugFlags.debugLog)
    		Logger.info(TAG,"onDestroy()");
    	callbackHelper.setRemoteFlag(true);
    	
    	final RequestController controller = RequestController.getInstance(context);
        controller.unregister(callbackHelper);
        // Undoes the registerHandler call made in handleAttachList once the list was non-empty.
        controller.unregisterHandler(account, handlerRef);
        
        if (taskHelper != null)
            taskHelper.dismissAll();
    }
    
    /**
     * Runs for message 2043 after attachList has been set; if the activity is already gone,
     * nothing is shown.
     */
    private void handleAttachList(final ArrayList<Attachment> attachList) {
    	if (DebugFlags.debugLog)
    		Logger.debug(TAG, "onAttachQueryComplete>");
    	
    	Activity activity = getActivity();
    	if (activity == null) {
    		if (DebugFlags.debugLog) 
    			Logger.info(TAG, "activity is null");
    		return;
    	}

    	if (attachList != null && attachList.size() != 0) {
    		// The handler is registered for code 13 only when there is at least one attachment to
    		// show.
    		RequestController.getInstance(context).registerHandler(account, handlerRef, new int[] {
       				13 });
    		updateTitle();
    		setupAdapter(this.attachList);
    	} else { // attachList has zero attachment
    		if (DebugFlags.debugLog) 
    			Logger.info(TAG, "attachList is empty");
    		Toast.makeText(getActivity(), com.htc.android.mail.R.string.email_no_longer_available,
                    Toast.LENGTH_LONG).show();
    		// A null or empty result closes the screen after a long toast.
    		activity.finish();
    	}
    }
    
    /**
     * Marks attachments that the progress bundle reports as downloading; the bundle holds three
     * parallel arrays indexed together.
     */
    private void checkAttachmentsDownloadProgress(final ArrayList<Attachment> attachments, Bundle data) {
    	if (DebugFlags.debugLog)
    		Logger.debug(TAG,"checkAttachmentsDownloadProgress>");
    	if(attachments == null || attachments.size() <= 0)
    		return;
        long[] messageIdList = data.getLongArray("messageIdList");
        long[] attachIdList = data.getLongArray("partIdList");
        long[] progressList = data.getLongArray("progress_list");
        
        if (DebugFlags.debugLog) {
            if (messageIdList != null && attachIdList != null && progressList != null) {
                if (messageIdList.length == attachIdList.length && attachIdList.length == progressList.length) {
                    Logger.debug(TAG, "    size : " + messageIdList.length);
                    for (int i = 0; i < messageIdList.length; i++) {
                        Logger.debug(TAG, "    messageId : " + messageIdList[i]);
                        Logger.debug(TAG, "    attachId  : " + attachIdList[i]);
                        Logger.debug(TAG, "    progress  : " + progressList[i]);
                        Logger.debug(TAG, "    ---------------------");
                    }
                }
            }
        }
        
        // Continues only when all three arrays are present, non-empty and of equal length.
        if (messageIdList == null || attachIdList == null || progressList == null || messageIdList.length <= 0
                || attachIdList.length <= 0 || progressList.length <= 0
                || messageIdList.length != attachIdList.length || attachIdList.length != progressList.length) {
            return;
        }
        boolean changed = false;
        for (Attachment attachment : attachments) {
            for (int i = 0; i < attachIdList.length; i++) {
                // Attachment.messageId is a string and is parsed on every comparison. For example,
                // arrays [5], [9], [40] mark the attachment with messageId "5" and partId 9 as
                // downloading at 40.
                if (messageIdList[i] == Long.parseLong(attachment.messageId) && attachIdList[i] == attachment.partId) {
                    attachment.status = AttachmentStatus.downloading;
                    // thumbnailSize doubles as the progress value that the list item shows.
                    attachment.thumbnailSize = (int) progressList[i];
                    changed = true;
                }
            }
        }
        if(changed && adapter != null)
        	adapter.notifyDataSetChanged();
    }

    /**
     * Resets the attachments named in partIdList to unDownloaded and then updates their tags off
     * the UI thread.
     */
    private void handleDownloadStatus(Bundle data) {
    	boolean changed = false;
    	
        int statusCode = data.getInt("statusCode");
        // Status 1280 ends processing with no list change.
        if (statusCode == 1280) {
            return;
        }
        if (statusCode == 1282) {
            String str = getString(R.string.attach_add_to_background_download_full);
            // Status 1282 shows a toast with 20 filled into the string's format, then still resets
            // the listed attachments.
            Toast.makeText(getActivity(), String.format(Locale.US, str, Integer.valueOf(20)), Toast.LENGTH_SHORT).show();
        }
        long attachmentIds[] = data.getLongArray("partIdList");
        if (attachmentIds != null && attachmentIds.length > 0 && attachList != null && attachList.size() > 0) {
            ArrayList<Long> attachmentIdList = new ArrayList<Long>();
        	
            // Nested scan; a part ID that appears twice in the bundle is also added twice to
            // attachmentIdList.
            for (long id : attachmentIds) {
                for (Attachment attachment : attachList) {
                	if(attachment.partId == id){
	                   attachmentIdList.add(id);
	                   attachment.status = AttachmentStatus.unDownloaded;
	                   changed = true;
                	}
                }
            }
            if(changed && adapter != null) {
            	adapter.notifyDataSetChanged();
            }
            
            if (attachmentIdList.size() > 0) {
                // The tag update runs on a new plain thread and receives the fragment and the
                // matched IDs.
                new Thread(new UpdateTagsRunnable(this, attachmentIdList)).start();
            }
            
        }
    }
    /**
     * Creates the adapter on the first call; later calls swap the list into it and redraw.
     */
    private void setupAdapter(final ArrayList<Attachment> attachments){
    	if (adapter == null) {
    		adapter = new AttachAdapter(getActivity(), getListView(), attachments, handlerRef);
        } else {
        	adapter.setAttachments(attachments);
        	adapter.notifyDataSetChanged();
        }
    	setListAdapter(adapter);
    }
    
    private void updateTitle() {
        if (attachList != null) {
            // Zero and one both use the singular string: 1 gives "1 " plus the singular text, 3
            // gives "3 " plus the plural text.
            if (attachList.size() == 1 || attachList.size() == 0) {
                this.callback.setTitle(attachList.size() + " " + getResources().getText(R.string.attachments_single));
            } else {
                this.callback.setTitle(attachList.size() + " " + getResources().getText(R.string.attachments));
            }
        }
    }

    private void registerMediaReceiver() {
		// Listen for storage media state changes
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		iFilter.addAction(Intent.ACTION_MEDIA_SHARED);
		iFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTABLE);
		iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		// Media broadcasts carry a file: URI, so without this data scheme the filter would match
		// none of these actions.
		iFilter.addDataScheme("file");
		getActivity().registerReceiver(mediaReceiver, iFilter);
	}

	/**
	 * Given the fragment so that storage changes can be forwarded to it.
	 */
	private BroadcastReceiver mediaReceiver = new MediaStateReceiver(this);
	Account account = null;	
	
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Attachment attachinfo = (Attachment) getListAdapter().getItem(position);
        if (attachinfo.status == AttachmentStatus.downloaded) {
    		// ArrayAdapter's default getItemId returns the position, so id is used as an index
    		// into attachList; the adapter list and attachList must keep the same order.
    		Attachment.openAttachmentInternal(getActivity(), (int)id, attachList, account.getProtocol(), handlerRef, false);
			AttachmentNotification.clearSuccessNotificationInLine(context, attachinfo.partId);
        } else if (attachinfo.status == AttachmentStatus.downloading) {
            // Tapping an attachment that is downloading cancels its request.
            Attachment.removeDownloadRequest(attachList, (int)id, account, handlerRef, RequestController.getInstance(context));
        } else if (attachinfo.status == AttachmentStatus.unDownloaded) {
        	// Progress is reset to 0 before the download task starts, so the row starts from an
        	// empty indicator.
        	attachinfo.thumbnailSize = 0;
        	adapter.notifyDataSetChanged();
            Attachment.DownloadAttachTask task = new Attachment.DownloadAttachTask(context, messageId, (int)id, account, attachList, handlerRef, RequestController.getInstance(context), callbackHelper);
            task.execute();
            
            // Tells the host activity after the download task has been started.
            callback.onAttachDownloadTriggered();
        } else if (attachinfo.status == AttachmentStatus.missing) {
            Bundle args = new Bundle();
            args.putString("attachName", attachinfo.fileName);
            args.putInt("attachInfoIndex", (int) id);
            // A missing attachment opens dialog 2008 with its name, its list index and whether the
            // account protocol passes applyAccountType.
            args.putBoolean("isBatchDownloadAttach", Account.applyAccountType(account.getProtocol()));
            DialogUtil.showDialogFragment(getActivity().getFragmentManager(), 2008, args, dialogListener);
        }
    }
    /**
     * Serves rows from its own attachments list; getCount and getItem are overridden, so
     * ArrayAdapter's internal array, created empty by super(context, 0, 0), is never used.
     */
    static class AttachAdapter extends ArrayAdapter {

        private int count = 0;
        private Context context;
        private WeakReference<Handler> handlerRef;
        private ArrayList<Attachment> attachments;
       
        /**
         * The divider controller is installed only when the list is an HtcListView.
         */
        private DividerController dividerController = new ItemDividerController(this);
        public AttachAdapter(Context context, ListView listView, ArrayList<Attachment> attachments, WeakReference<Handler> handlerRef) {
            super(context, 0, 0);
            this.context = context;
            this.attachments = attachments;
            this.count = this.attachments.size();
            this.handlerRef = handlerRef;
            if (listView instanceof HtcListView) 
                ((HtcListView) listView).setDividerController(dividerController);
        }
        public void setAttachments(ArrayList<Attachment> attachments){
        	this.attachments = attachments;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            int viewType = getItemViewType(position);
            // New rows are set up for their type once; a recycled convertView can be reused as is
            // because ListView only passes one of the same type, out of the three types.
            if (convertView == null) {
                view = new AttachmentSimpleListItem(context);
                switch (viewType) {
                    case 2:
                        ((AttachmentSimpleListItem) view).showTileImage();
                        break;
                    case 1:
                        ((AttachmentSimpleListItem) view).showSecondaryIcon();
                        break;
                    case 0:
                        ((AttachmentSimpleListItem) view).showPrimaryIcon();
                        break;
                }
            } else {
                view = convertView;
            }
            ((AttachmentSimpleListItem) view).updateAttachment(getAttachment(position), handlerRef, viewType == 2, false);
            return view;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }
        @Override
        public Object getItem(int position) {
            return getAttachment(position);
        }
        @Override
        public int getCount() {
            return this.count;
        }

        public Attachment getAttachment(int position) {
            return this.attachments.get(position);
        }

        /**
         * Type 2 (tile image) when AttachmentSimpleListItem.isDownloaded is true, else 0 (primary
         * icon) when the status is downloaded, else 1 (secondary icon) for every other status.
         */
        @Override
        public int getItemViewType(int position) {
            Attachment attachment = getAttachment(position);
            int type = 1;
            if (AttachmentSimpleListItem.isDownloaded(attachment)) {
                type = 2;
            } else if (attachment.status == AttachmentStatus.downloaded) {
                type = 0;
            }
            return type;
        }
    }
    /**
     * Turns every AttachmentListener callback into a Message on its own queue and applies it in
     * handleMessage; it holds the fragment only weakly, so a pending message cannot keep it alive.
     */
    private static class AttachHandler extends MailRequestHandler implements AttachmentListener{
        private final WeakReference<AttachListFragment> fragmentRef;
        private Context context;
        
        public AttachHandler(Context context, AttachListFragment fragment,final com.htc.android.mail.util.MailDialogManager taskHelper) {
            // The super constructor uses the fragment's activity, so the fragment must be attached
            // when the handler is built.
            super((fragment.getActivity().getApplicationContext()), taskHelper);
            this.fragmentRef = new WeakReference<AttachListFragment>(fragment);
            this.context = context;
        }

        @Override
        public void handleMessage(Message msg) {
            if (DebugFlags.debugLog)
                Logger.info(TAG, "handleMessage>" + msg.what);
            AttachListFragment fragment = fragmentRef.get();
            // Messages that arrive after the fragment is collected, detached or finishing are
            // dropped.
            if (fragment == null || fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
            	if (DebugFlags.debugLog) Logger.info(TAG, "target is null");
                return;
            }

            super.handleMessage(msg);
            switch (msg.what) {
                case 2043:
                    // msg.obj is the list posted by onAttachQueryComplete.
                    ArrayList<Attachment> attachList = (ArrayList<Attachment>) msg.obj;
                    fragment.attachList = attachList;
                    fragment.handleAttachList(fragment.attachList);
                    break;
                case 701:
                case 2027:
                	fragment.adapter.notifyDataSetChanged();
                	break;
                case 2006:
                	if (DebugFlags.debugLog) Logger.debug(TAG,"DownloadAttachComplete>");
					handleDownloadComplete(fragment, msg.getData());
					break;
                case 2045:
                	// arg1 carries the dialog type given to showDialog.
                	DialogUtil.showDialogFragment(fragment.getActivity().getFragmentManager(), msg.arg1, msg.getData(), fragment.dialogListener);
                	break;
                case 2046:
                	DeviceUtils.playMedia((Attachment) msg.obj, fragment.getActivity(), msg.arg1, fragment.handler, false);
                	break;
                case 2013:
                    updateDownloadProgress(fragment, msg.getData());
                    break;
                case 2052:
                    fragment.checkAttachmentsDownloadProgress(fragment.attachList, msg.getData());
                    break;
                case 2053:
                    fragment.handleDownloadStatus(msg.getData());
                    
                    break;
                case 2054:
                	Toast.makeText(fragment.getActivity(), msg.arg1, msg.arg2).show();
                	break;
            }
            super.handleMessage(msg);
        }
        private void updateDownloadProgress(AttachListFragment fragment, final Bundle data) {
            if (DebugFlags.debugLog)
                Logger.debug(TAG, "updateDownloadProgress>");
            // For protocols that pass applyAccountType, the list is only redrawn; otherwise the
            // single attachment named in the bundle is updated.
            if(Account.applyAccountType(fragment.account.getProtocol())){
            	if(fragment.adapter != null) fragment.adapter.notifyDataSetChanged();
            }else{
	            final long messageId = data.getLong("messageId", -1);
	            final long attachmentId = data.getLong("partId", -1);
	            final int percentage = data.getInt("percentage", -1);
	            updateProgress(fragment, messageId, attachmentId, percentage);
            }
        }

        private void updateProgress(AttachListFragment fragment, long messageId, long attachmentId, int percentage) {
            if (DebugFlags.debugLog) {
                Logger.debug(TAG, "messageId : " + messageId + ", partId : " + attachmentId
                        + ", percentage : " + percentage);
            }
            // A -1 in any field means the bundle lacked that key, so nothing is changed.
            if (messageId == -1 || attachmentId == -1 || percentage == -1) {
                return;
            }
            if (fragment == null || fragment.attachList == null) {
                if (DebugFlags.debugLog) {
                    Logger.warn(TAG, "mAttachInfoArray null return>");
                }
                return;
            }
            for (Attachment attachment : fragment.attachList) {
                if ((Long.parseLong(attachment.messageId) == messageId) && (attachment.partId == attachmentId)) {
                    attachment.status = AttachmentStatus.downloading;
                    attachment.thumbnailSize = percentage;
                }
            }
            if (fragment.adapter != null) {
                fragment.adapter.notifyDataSetChanged();
            }
        }
        /**
         * Protocols that pass applyAccountType reload the whole list; others act only on the
         * attachment that matches both messageId and partId.
         */
        private void handleDownloadComplete(AttachListFragment fragment, Bundle data) {
        	if(Account.applyAccountType(fragment.account.getProtocol())){
        		fragment.loadAttachments();
        	}else{
	        	if(fragment.attachList == null){
	            	if (DebugFlags.debugLog) Logger.debug(TAG,"Not reload attachment info because mAttachInfoArray doesn't exist");
	            	return;
	            }else{
	            	final long messageId = data.getLong("messageId", -1);
	            	final long attachmentId = data.getLong("partId", -1);
	            	final int statusCode = data.getInt("statusCode", 0);
	            	// The attachment's flags are read fresh by ID; if none is found, the flag is
	            	// 0, so the extended-days branch cannot be taken.
	            	final Attachment affectedAttachment = Attachment.getAttachmentById(context,attachmentId, false);
	            	final int flag = affectedAttachment == null ? 0 : affectedAttachment.flags;
	            	if (DebugFlags.debugLog)Logger.debug(TAG, "messageId>" + messageId + ", attachmentId>" + attachmentId + ", flags>" + flag + ", statusCode>" + statusCode);
	            	for (Attachment attachment : fragment.attachList) {
	                    if ((Long.parseLong(attachment.messageId) == messageId) && (attachment.partId == attachmentId)){
	                    	// With the extended-days flag and status code 2, only the progress is
	                    	// reset to 0; in every other case the attachment is re-queried.
	                    	if(Attachment.hasExtendedXDaysFlag(flag) && (statusCode == 2)){
	                    		// Only reset the progress indicator instead of reloading the attachment
	                    		updateProgress(fragment, messageId, attachmentId, (0));
	                    	} else {
	                    		fragment.downloadAttachment(attachment.partId);
	                    	}
	                    }
	                }
	            }
        	}
        }

		@Override
		public void onAttachProgressChange(Message msg) {
			// Progress given without an account is routed to checkAttachmentsDownloadProgress
			// through message 2052.
			final Message target = this.obtainMessage(2052);
            target.setData(msg.getData());
            target.obj = msg.obj;
            target.sendToTarget();
		}
		@Override
		public void onAddBackgroundDownloadComplete(Account requestAccount,Message msg) {
			// Routed to handleDownloadStatus through message 2053.
			final Message target = this.obtainMessage(2053);
            target.setData(msg.getData());
            target.obj = msg.obj;
            target.sendToTarget();
		}
		@Override
		public void onAttachProgressChange(Account requestAccount,Message msg) {
			// Progress given with an account is routed to updateDownloadProgress through message
			// 2013.
			final Message target = this.obtainMessage(2013);
            target.setData(msg.getData());
            target.obj = msg.obj;
            target.sendToTarget();
		}
		@Override
		public void onDownloadAttachComplete(Account requestAccount,Message msg) {
			// Routed to handleDownloadComplete through message 2006.
			final Message target = this.obtainMessage(2006);
            target.setData(msg.getData());
            target.obj = msg.obj;
            target.sendToTarget();
		}
		@Override
		public void updateAttachListItemUI(ArrayList<Attachment> attachinfoArray) {
			// The passed list is not used; the handler only redraws the adapter.
			this.obtainMessage(701).sendToTarget();
			
		}
		@Override
		public void setAttachmentIndicatorIcon(long layout,View target) {
			// Both arguments are ignored; the handler only redraws the adapter.
			this.obtainMessage(2027).sendToTarget();
		}
		@Override
		public void onAttachQueryComplete(ArrayList<Attachment> attachList) {
			final Message msg = this.obtainMessage(2043);
			msg.obj = attachList;
			msg.sendToTarget();
		}
		@Override
		public void showDialog(int type, Bundle data) {
			final Message msg = this.obtainMessage(2045);
			msg.arg1 = type;
			msg.setData(data);
			msg.sendToTarget();
		}
		@Override
		public void showToast(int resourceId, int duration) {
			final Message message = this.obtainMessage(2054);
        	message.arg1 = resourceId;
        	message.arg2 = duration;
            message.sendToTarget();
		}

		@Override
		public void playMedia(Attachment attachment, int pos) {
			final Message message = this.obtainMessage(2046);
            message.arg1 = pos;
            message.obj = attachment;
            message.sendToTarget();
		}

		@Override
		public void showError(int id, Bundle bundle) {
			// Runs directly on the caller's thread, not through a message.
			Attachment.showOpenFailure(id, bundle, this);
		}
		@Override
		public void openAttachment(Attachment attachment, int pos) {
			(new Attachment.SaveToExternalTask(context, attachment, pos, new WeakReference<Handler>(this))).execute();
		}
    }
}
