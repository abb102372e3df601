/*
 * Lets a user add, rename, move and delete the folders of one account by hand, for testing. The
 * activity reads the account id from its intent, queries that account's mailboxes from the mail
 * provider through an AsyncQueryHandler, and shows them in a ListView under a header row holding
 * the account's email address. User actions pass through a small mode/action state machine shared
 * by the action bar button, the context menu, list clicks and row rendering, and end as
 * RequestController calls. Both a content change on the cursor and a finished folder request post
 * the same reload message, so the list is requeried after every change.
 */
package com.htc.android.mail.autotest;

import android.app.ActionBar;
import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.Logger;
import com.htc.android.mail.MailRequestHandler;
import com.htc.android.mail.MailServiceBase;
import com.htc.android.mail.R;
import com.htc.android.mail.RequestController;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.util.BackgroundHandler;
import com.htc.android.mail.util.ListItemUtil;
import com.htc.android.mail.util.SafeRemoteFlag;

import java.lang.ref.WeakReference;

public class TestFolderManagerActivity extends Activity implements
        View.OnCreateContextMenuListener {
    private final static String TAG = "TestFolderManagerActivity";
    
    private Context                     mContext;
    private Intent                      mIntent;
    private Account                     mAccount;
    private ListView                    mList;
    private FolderListAdapter           mFolderListAdapter;
    
    /**
     * Used only to close replaced cursors away from the calling thread.
     */
    private Handler                     mBackGroundHandler = BackgroundHandler.getInstance();
    private QueryHandler                mQueryHandler;
    /**
     * Filled by setupAccount from the "accountID" extra; it must be set before setupFolderList,
     * because QueryHandler copies it when constructed.
     */
    long                                mAccountId;
    MailServiceBase                     mRequestController = null;
    CursorContentObserver               mCursorContentObserver;
    /**
     * The same flag instance is passed to every folder request this screen sends.
     */
    SafeRemoteFlag                      mCaller = new SafeRemoteFlag();
    /**
     * Registered in onCreate; onDestroy unregisters it by passing this same reference back.
     */
    private WeakReference<Handler>      mWeakHandler;
    
    private TextView                    mTextView;
    EditText                            mEditView;
    private Button                      mAddButton;
    /**
     * mMode and mAction move together: STAND_BY goes with IDLE, and EDIT with one of ADD, RENAME,
     * MOVE or DELETE; only editMode and standBy change them.
     */
    int                                 mMode = MODE.STAND_BY;
    int                                 mAction = MODE.ACTIONS.IDLE;
    
    /**
     * Mailbox id of the long-pressed row, set in onCreateContextMenu and used by delete, rename
     * and move; standBy resets it to 0.
     */
    long                                mLongPressMailboxId = 0;
    
    private interface MODE {
        public static final int STAND_BY = 0;
        public static final int EDIT = 1;                        
        public interface TITLES {
            public static final String STAND_BY = "Test Folder Manager";
            public static final String ADD      = "Select a folder to add into";
            public static final String DELETE   = "Deleting folder...";
            public static final String RENAME   = "Please input a new name";
            public static final String MOVE     = "Select a folder to move into";            
        }
        public interface ACTIONS {
            public static final int IDLE   = -1;
            public static final int ADD    = 0;
            public static final int RENAME = 1;
            public static final int MOVE   = 2;              
            public static final int DELETE = 3;
        }        
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup order matters: setupAccount must run before setupFolderList, since the header
        // shows mAccount's address and the query needs mAccountId. setupFolderList must run before
        // the RequestHandler is built, because that handler captures mQueryHandler.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_folder_manager);
        
        mContext = getApplicationContext();
        if (null == mContext) {
            Logger.info(TAG, "mContext == null, finish.");
            finish();
            return ;
        }
        
        mIntent = getIntent();
        if (null == mIntent) {
            Logger.info(TAG, "mIntent == null, finish.");
            finish();
            return ;
        }
        
        initActionBar();
        // When the id is not positive, setupAccount calls finish but leaves mAccount null, so the
        // check below also returns early.
        setupAccount();      
        if (null == mAccount) {
            Logger.info(TAG, "mAccount == null, finish.");
            finish();
            return ;
        }
        
        setupFolderList();
       
        mRequestController = RequestController.getInstance(mContext);
        // Folder request results reach onManageFolderComplete, which posts a reload to the same
        // QueryHandler that loads the list.
        mWeakHandler = new WeakReference<Handler>(new RequestHandler(mQueryHandler));
        mRequestController.registerRequestHandler(mWeakHandler);
    }
    
    private void initActionBar() {
        View viewContainer = getLayoutInflater().inflate(R.layout.test_folder_action_bar, null);
        if (null == viewContainer) {
            return ;
        } else {
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowHomeEnabled(false);
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayShowCustomEnabled(true);
                actionBar.setCustomView(viewContainer);
            }
            
            mTextView = (TextView)viewContainer.findViewById(R.id.action_bar_title);
            if (null != mTextView) {
                mTextView.setText(MODE.TITLES.STAND_BY);
            }
            
            mEditView = (EditText)viewContainer.findViewById(R.id.action_bar_edit);               
            if (null != mEditView) {
                mEditView.setVisibility(View.GONE);
            }            
            
            mAddButton = (Button)viewContainer.findViewById(R.id.action_bar_add);
            if (null != mAddButton) {
                mAddButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The button does two jobs. In STAND_BY it starts ADD mode. While
                        // renaming, where editMode has changed its label to "=", it submits the
                        // new name. In any other edit action a click does nothing.
                        if (mMode == MODE.STAND_BY) {
                            editMode(MODE.TITLES.ADD, MODE.ACTIONS.ADD);
                        } else if (mAction == MODE.ACTIONS.RENAME) {
                            // An empty name sends no request and keeps the screen in rename mode,
                            // so the user can type again.
                            if (null == mEditView.getText()) {
                                return ;
                            }
                            String newName = mEditView.getText().toString();
                            if (TextUtils.isEmpty(newName)) {
                                return ;
                            }
                            if (null != mRequestController) {
                                mRequestController.renameFolder(mAccountId, mLongPressMailboxId,
                                        newName, mCaller);
                            }
                            // Returns to STAND_BY right after sending; the list updates later,
                            // when the request completes and triggers a reload.
                            standBy();
                        }
                    }
                });
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // changeCursor(null) inside the adapter unregisters the observer from the current cursor
        // and closes it.
        if (null != mFolderListAdapter) {
            mFolderListAdapter.onDestroy();
        }
        if (null != mRequestController) {
            mRequestController.unregisterRequestHandler(mWeakHandler);
        }
    }
    
    private void setupFolderList() {
        mList = (ListView)findViewById(R.id.list);
        if (null != mList) {
            mList.setDivider(ListItemUtil.getListViewDrawableSecond(mContext));
            // The header takes list position 0, so every cursor row sits one position higher than
            // its adapter index; the click and context menu code subtract 1.
            mList.addHeaderView(getHeader());
            mList.setOnCreateContextMenuListener(this);
            
            mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    onListItemClick(position);
                }
            });
        }
        
        mQueryHandler = new QueryHandler(mContext.getContentResolver(), mAccountId, mList);
        mCursorContentObserver = new CursorContentObserver(mQueryHandler);
        
        // The first load goes through the same reload message that later refreshes use, so all
        // queries start from handleMessage.
        Message m = mQueryHandler.obtainMessage(QueryHandler.MESAAGE_RELOAD_FOLDER_CURSOR);
        mQueryHandler.sendMessage(m);
    }
    
    private View getHeader() {
        TestFolderListItem header = new TestFolderListItem(mContext);
        header.setText(mAccount.getEmailAddress());
        return header;
    }
    
    private void setupAccount() {
        // A missing extra gives the default 0, which is treated as invalid below.
        mAccountId = mIntent.getLongExtra("accountID", 0);
        if (mAccountId > 0) {
            mAccount = AccountPool.AccountLookup.getAccount(mContext, mAccountId);
        } else {
            Logger.info(TAG, "mAccountId <= 0, finish.");
            finish();
        }
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // No menu appears while an edit is in progress, so mLongPressMailboxId cannot be replaced
        // in the middle of an action.
        if (MODE.EDIT == mMode) {   //  while is busy, no longer pop out menu
            return ;
        }

        AdapterView.AdapterContextMenuInfo info;
        menu.setHeaderTitle("Folder Actions");

        try {
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            Logger.debug(TAG, "bad menuInfo", e);
            return;
        }
        if (null != info) {
            Logger.debug(TAG, "ContextMenu>" + info.position);
        } else {
            Logger.error(TAG, "AdapterContextMenuInfo null");
            return;
        }

        // Position 0 is the header; it has no cursor row, so no menu is built for it.
        if (info.position <= 0) {
            return;
        }
        // Example: a long press on list position 3 reads adapter item 2, the third mailbox row.
        Cursor cursor = (Cursor) mFolderListAdapter.getItem(info.position - 1);
        if (null == cursor) {
            Logger.error(TAG, "onCreateContextMenu cursor null>");
            return;
        }
        
        // mLongPressMailboxId is stored even when none of the checks below add an item.
        mLongPressMailboxId = cursor.getLong(0);
        String undecodeName = cursor.getString(1);
        String shortName    = cursor.getString(3);
        int defaultFolder   = cursor.getInt(14);
        int noSelect        = cursor.getInt(15);
        int serverFolder    = cursor.getInt(4);
        Logger.debug(TAG, "undecodeName  = " + undecodeName);
        Logger.debug(TAG, "shortName     = " + shortName);
        Logger.debug(TAG, "defaultFolder = " + defaultFolder);
        Logger.debug(TAG, "noSelect      = " + noSelect);        
        Logger.debug(TAG, "serverFolder  = " + serverFolder);
        Logger.debug(TAG, "------------------------------------");
        
        // All three checks apply the same rule. For example, defaultFolder 0, serverFolder 1 and
        // noSelect 0 offer Delete, Rename and Move, while defaultFolder 5 offers none of them.
        if (canDelete(defaultFolder, serverFolder, noSelect)) {
            menu.add(0, 2, 0, "Delete");
        }
        
        if (canRename(defaultFolder, serverFolder, noSelect)) { 
            menu.add(0, 3, 0, "Rename");            
        }
        
        if (canMove(defaultFolder, serverFolder, noSelect)) {        
            menu.add(0, 4, 0, "Move");
        }     
    }
    
    private boolean canMove(int defaultFolder, int serverFolder, int noSelect) {
        // True only when defaultFolder <= 0, serverFolder != 0 and noSelect != 1.
        return (((defaultFolder > 0) || (serverFolder == 0) || (noSelect == 1)) ? false : true);        
    }
    
    private boolean canRename(int defaultFolder, int serverFolder, int noSelect) {
        return (((defaultFolder > 0) || (serverFolder == 0) || (noSelect == 1)) ? false : true);
    }
    
    private boolean canDelete(int defaultFolder, int serverFolder, int noSelect) {
        return (((defaultFolder > 0) || (serverFolder == 0) || (noSelect == 1)) ? false : true);
    }    
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean ret = true;
        // These ids must match the ids passed to menu.add in onCreateContextMenu.
        switch (item.getItemId()) {
            case 2:    //  Delete
                Logger.debug(TAG, "Delete>");
                MenuDeleteFolder();
                break;
            case 3:     //  Rename
                Logger.debug(TAG, "Rename>");
                MenuRenameFolder();
                break;
            case 4:    //  Move
                Logger.debug(TAG, "Move>");
                MenuMoveFolder();
                break;
            default:
                ret = super.onContextItemSelected(item);
                break;
        }
        return ret;
    }
    
    private void MenuDeleteFolder() {
        // Delete has no confirmation step: the request is sent at once, and standBy resets the
        // title and mode within this same call.
        editMode(MODE.TITLES.DELETE, MODE.ACTIONS.DELETE);
        if (null != mRequestController) {
            mRequestController.deleteFolder(mAccountId, mLongPressMailboxId, mCaller);
        }       
        standBy();
    }
    
    private void MenuRenameFolder() {
        // Rename waits for the action bar button; its click listener sends the request.
        editMode(MODE.TITLES.RENAME, MODE.ACTIONS.RENAME);
    }
    
    private void MenuMoveFolder() {
        // Move waits for a list item click, which picks the destination mailbox.
        editMode(MODE.TITLES.MOVE, MODE.ACTIONS.MOVE);
    }
    
    final void onListItemClick(int position) 
    {
        Logger.debug(TAG, "onListItemClick>" + position);
        // Clicks act only in EDIT mode with ADD or MOVE. In STAND_BY, RENAME or DELETE they are
        // ignored.
        if ((mMode == MODE.STAND_BY) ||                         //  while is busy, not support list menu
                (mAction == MODE.ACTIONS.RENAME) ||             //  do not create folder while renaming
                (mAction == MODE.ACTIONS.DELETE)) {
            return;
        }

        String newMailboxName = "";
        // ADD takes the new name from the edit field and sends nothing while it is empty. MOVE
        // needs no name, so newMailboxName stays empty.
        if (mAction != MODE.ACTIONS.MOVE) { /* ADD */
            newMailboxName = mEditView.getText().toString();
            if (TextUtils.isEmpty(newMailboxName)) {
                return ;
            }
        }
        
        // Clicking the header leaves mailboxId at 0, so that 0 is what createFolder or moveFolder
        // receives. A cursor row passes its own column 0 id.
        long mailboxId = 0;
        if (position > 0) {     //  The first item is header, click it will not get cursor item
            Cursor cursor = (Cursor)mFolderListAdapter.getItem(position - 1);                
            if (null != cursor) {
                mailboxId = cursor.getLong(0);
            }
        }
        
        Logger.debug(TAG, "mAction   = " + mAction);
        Logger.debug(TAG, "mailboxId = " + mailboxId);
        Logger.debug(TAG, "newMailboxName = " + newMailboxName);
        if (null != mRequestController) {
            if (mAction == MODE.ACTIONS.ADD) {
                mRequestController.createFolder(mAccountId, newMailboxName, mailboxId,
                        mCaller);
            } else if (mAction == MODE.ACTIONS.MOVE) {
                mRequestController.moveFolder(mAccountId, mLongPressMailboxId,
                        mailboxId, mCaller);
            }
        }
        standBy();
    }
    
    final void editMode(String title, int action) {
        // Ignored while already in EDIT, so the first action started keeps control until standBy.
        // Only ADD and RENAME show the text field.
        if (mMode != MODE.EDIT) {
            mTextView.setText(title);
            mAction = action;
            if ((mAction == MODE.ACTIONS.ADD) || (mAction == MODE.ACTIONS.RENAME)) {
                mEditView.setVisibility(View.VISIBLE);
            }
            if (mAction == MODE.ACTIONS.RENAME) {
                mAddButton.setText("=");
            }
            mMode = MODE.EDIT;
            if (null != mFolderListAdapter) {
                // Rows are rebound because bindView colours them differently in EDIT mode.
                mFolderListAdapter.notifyDataSetChanged();
            }
        }
    }
    
    final void standBy() {
        // Ignored when already in STAND_BY. Otherwise it restores the title, hides the text field,
        // puts back the "+" label and clears the long-press id.
        if (mMode != MODE.STAND_BY) {
            mLongPressMailboxId = 0;
            mTextView.setText(MODE.TITLES.STAND_BY);
            mEditView.setVisibility(View.GONE);
            mMode = MODE.STAND_BY;
            mAction = MODE.ACTIONS.IDLE;
            mAddButton.setText("+");
            if (null != mFolderListAdapter) {
                mFolderListAdapter.notifyDataSetChanged();
            }
        }
    }
    
    /**
     * Gets folder-management results from the request controller and, whatever the end state or
     * error, asks for a fresh folder query.
     */
    private class RequestHandler extends MailRequestHandler {
        private QueryHandler mQueryHandler;
        public RequestHandler(QueryHandler QueryHandler) {
            mQueryHandler = QueryHandler;
        }
        
        @Override
        public void onManageFolderComplete(long accountId, int endState,
                long mailboxId, String errorMsg) {
            Logger.debug(TAG, "onManageFolderComplete>" + accountId + ", " +
                    endState + ", " + mailboxId + ", " + errorMsg);

            Message m = mQueryHandler
                    .obtainMessage(QueryHandler.MESAAGE_RELOAD_FOLDER_CURSOR);
            mQueryHandler.sendMessage(m);
        }
    }
    
    /**
     * Loads this account's mailboxes off the UI thread and installs the resulting cursor into the
     * adapter. mList travels as the query cookie, so the callback knows which list to show or
     * hide.
     */
    private class QueryHandler extends AsyncQueryHandler {
        public static final int REQUERY = 100;
        public static final int REFRESH = 200;
        public static final int MESAAGE_RELOAD_FOLDER_CURSOR = 0;
        public static final int MESAAGE_REFRESH_FOLDER_      = 1;
        public ListView         mList;
        public long             mAccountId;

        public QueryHandler(ContentResolver cr, long accountId, ListView list) {
            super(cr);
            this.mAccountId = accountId;
            this.mList = list;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case MESAAGE_RELOAD_FOLDER_CURSOR:
                // REQUERY marks results that onQueryComplete installs into the adapter.
                int token = QueryHandler.REQUERY;
                Object cookie = mList;
                Uri uri = MailProviderContract.mailboxes;
                // Rows are limited to this account and exclude those whose _defaultfolder equals
                // the second argument. Rows sort by _defaultfolder descending, then by
                // _undecodename, then by _id, which keeps each parent's children right after it
                // when names share a path prefix.
                String selection = "_account = ? AND _defaultfolder <> ?";
                String[] selectionArgs = new String[] {
                        String.valueOf(mAccountId),
                        String.valueOf(2147483641) };
                startQuery(token, cookie, uri,
                        MailProviderContract.MailboxContracts.FolderContracts.FolderColumns.folderColumns, selection,
                        selectionArgs, "_defaultfolder DESC, _undecodename, _id");
                break;
            case MESAAGE_REFRESH_FOLDER_:
                // refresh, treat query complete directly
                onQueryComplete(QueryHandler.REFRESH, mList, null);
                break;
            }
        }
        
        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            Logger.info(TAG, "onQueryComplete >" + token);
            // Only REQUERY results are processed; a REFRESH call falls through with nothing to
            // install.
            if (token != QueryHandler.REFRESH) {

                if (null == cursor) {
                    Logger.info(TAG, "onQueryComplete cursor null>");
                } else {
                    ListView list = (ListView) cookie;
                    if (null != list) {
                        final int count = cursor.getCount();
                        // An empty result hides the list, header included; any rows make it
                        // visible again.
                        if (count > 0) {
                            list.setVisibility(View.VISIBLE);
                        } else {
                            list.setVisibility(View.GONE);
                        }
                    }
                    // A content change on this cursor posts a reload, which produces a new cursor
                    // that is observed in turn.
                    cursor.registerContentObserver(mCursorContentObserver);

                    // The adapter is created on the first result only; later results go through
                    // changeCursor, which closes the cursor being replaced.
                    if (null == mFolderListAdapter) {
                        mFolderListAdapter = new FolderListAdapter(cursor, mContext);
                        if (null != list) {
                            list.setAdapter(mFolderListAdapter);
                        }
                    } else {
                        mFolderListAdapter.changeCursor(cursor);
                    }
                    mFolderListAdapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Turns any change reported on the current cursor into a reload message on the handler it was
     * built with, here the QueryHandler.
     */
    class CursorContentObserver extends ContentObserver {
        Handler mHandler;        
        public CursorContentObserver(Handler h) {
            super(h);
            mHandler = h;
        }
        
        @Override
        public void onChange(boolean selfChange) {
            Logger.debug(TAG, "CursorContentObserver change: " + selfChange + ", " + mMode);
            Message m = mHandler.obtainMessage(QueryHandler.MESAAGE_RELOAD_FOLDER_CURSOR);
            mHandler.sendMessage(m);
        }
    }
    
    /**
     * Binds mailbox rows to TestFolderListItem views. autoRequery is off, because
     * CursorContentObserver and QueryHandler handle reloads.
     */
    class FolderListAdapter extends CursorAdapter {
        public FolderListAdapter(Cursor c, Context context) {
            super(context, c, false);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return (new TestFolderListItem(context));
        }
        
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TestFolderListItem listItem = (TestFolderListItem) view;
            listItem.bind(cursor);
        }

        @Override
        public void changeCursor(Cursor cursor) {
            // swapCursor returns the old cursor without closing it. This override unregisters the
            // observer from it and closes it on the background handler.
            final Cursor oldCursor = swapCursor(cursor);
            if (oldCursor != null && !oldCursor.isClosed()) {
                mBackGroundHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        oldCursor.unregisterContentObserver(mCursorContentObserver);
                        oldCursor.close();
                    }
                });
            }
        }

        /**
         * Passing null releases the current cursor through the same path as a swap.
         */
        public void onDestroy() {
            changeCursor(null);
        }
    }
    
    /**
     * A single-line row used both for mailbox rows and for the header, where setText shows the
     * account address instead of binding a cursor.
     */
    private class TestFolderListItem extends LinearLayout {
        final private String  FOLDER_SEPARATOR = "/";
        private TextView      mMailboxView;
        Context               mContext;
        
        public TestFolderListItem(Context context) {
            super(context);
            mContext = context;
            initLayout();
        }
        
        private void initLayout() {
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.test_folder_list_item, this, true);            
      
            mMailboxView = (TextView) this.findViewById(R.id.mailbox_name);
            mMailboxView.setSingleLine(true);
        }
        
        public void setText(String text) {
            mMailboxView.setText(text);                       
        }
        
        /**
         * Columns are read by index, the same ones onCreateContextMenu reads: 1 is the full
         * undecoded path, 3 the short name, 14 defaultFolder, 15 noSelect and 4 the value tested
         * as type.
         */
        public void bind(Cursor cursor) {
            String undecodeName = cursor.getString(1);
            String name = cursor.getString(3);
            int defaultFolder = cursor.getInt(14);
            int noSelect = cursor.getInt(15);
            int type = cursor.getInt(4);
            
            // Depth is the number of "/" separators. Example: "A/B/C" splits into 3 pieces, so
            // count is 2, and a short name "C" is shown as "/C" behind eight spaces. Rows with
            // defaultFolder > 0 are never indented.
            String[] pieces = undecodeName.split(FOLDER_SEPARATOR);       
            int count = (null == pieces) ? 0 : (pieces.length - 1);
            
            if (count > 0) {
                if (defaultFolder <= 0) {
                    name = FOLDER_SEPARATOR + name;
                    for (int i = 0; i < count; i++) {
                        name = "    " + name;
                    }
                }
            }
            
            mMailboxView.setText(name);    
            
            // In EDIT mode, rows with noSelect 1 or type 0 turn gray, and so do type 1 rows whose
            // defaultFolder equals one of the three listed values. In STAND_BY, only noSelect
            // decides the colour.
            if (mMode == MODE.EDIT) {
                if ((noSelect == 1) || (type == 0)) {
                    mMailboxView.setTextColor(Color.GRAY);                    
                } else {
                    if ((type == 1) && 
                            ((defaultFolder == 2147483646) || 
                                    (defaultFolder == 2147483643) || 
                                    (defaultFolder == 2147483644))) {
                        mMailboxView.setTextColor(Color.GRAY);                                                    
                    } else {
                        mMailboxView.setTextColor(Color.BLACK);                    
                    }
                }
            } else {
                if (noSelect == 1) {
                    mMailboxView.setTextColor(Color.GRAY);                    
                } else {
                    mMailboxView.setTextColor(Color.BLACK);
                }
            }
        }
    }
}
