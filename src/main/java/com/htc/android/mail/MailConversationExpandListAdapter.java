/*
 * Expandable-list adapter that shows mail as groups, each expanding to its messages. Each group
 * row shows a subject, a message count capped at "99+" and an unread indicator; thread tabs take
 * the subject from the thread, and other tabs take it from a contact-group title. Child rows are
 * MailListItemBig views built in code and bound with the tab's id and status map. Child cursors
 * come at once from the tab info through getChildrenCursor; the QueryHandler can also deliver one
 * later, treating the query token as the group position. The mailbox and sent-box ids stored here
 * feed the where clause built for grouping by message ID.
 */
package com.htc.android.mail;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorTreeAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.htc.android.mail.database.MailCursor;
import com.htc.util.contacts.ContactsUtility;
import com.htc.widget.HtcListItemSeparableType;

public class MailConversationExpandListAdapter extends CursorTreeAdapter {
    /**
     * Fixed at false and only passed as the second argument when mSeparator is built.
     */
    private final static boolean ENABLE_DIVIDER = false;
    private static final boolean DEBUG = Mail.MAIL_DEBUG;

    private String TAG = "MailConversationActivity";
    private MailListTab mMailListTab = null;
    /**
     * Decremented in every onQueryComplete and logged as the count of queries still running.
     */
    private int mAsyncQueryCount = 0;
    /**
     * Both ids start at -1 until their setters run; getWhereClause_GroupByMessageID passes them on
     * as they are.
     */
    long mMailboxId=-1;
    long mSentboxId=-1;

    class ViewChildHolder {
        TextView from;
        TextView subject;
    }

    private LayoutInflater mInflater;
    private int mExpandedGroupLayout;   // layout used for group view when expanded
    private int mCollapsedGroupLayout;  // layout used for when group view collapsed
    private AsyncQueryHandler mQueryHandler;
    private MailListTab.TabInfo mTabInfo;
    private final Context mContext;
    /**
     * The title separator tags only the first group row, and mSeparator tags every later group row
     * (see bindGroupView).
     */
    private HtcListItemSeparableType mTitleSeparator = new HtcListItemSeparableType(true, false);
    private HtcListItemSeparableType mSeparator = new HtcListItemSeparableType(false, ENABLE_DIVIDER);

    private void getColumnIndices( Cursor cursor )
    {
    }

    public void setActivity( Activity newactivity ) {
    }

    /**
     * Constructor.
     */
    MailConversationExpandListAdapter(
            Context context, Activity currentactivity, Cursor cursor,
            int glayout, String[] gfrom, int[] gto,
            int clayout, String[] cfrom, int[] cto, MailListTab maillisttab, MailListTab.TabInfo tabInfo )
    {
        // autoRequery is false, so the base adapter does not requery this cursor by itself when
        // content changes.
        super(cursor, context, false);
        mInflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        mCollapsedGroupLayout = glayout;
        // Children are built in code as MailListItemBig, so the clayout argument is only used as
        // the expanded group layout.
        mExpandedGroupLayout = clayout;
        mMailListTab = maillisttab;
        mQueryHandler = new QueryHandler( context.getContentResolver() );
        mTabInfo = tabInfo;
        mContext = context;
        getColumnIndices( cursor );
    }

    public AsyncQueryHandler getQueryHandler( ) { 
        return mQueryHandler; 
    }

    @Override
    public View newGroupView( Context context, Cursor cursor, boolean isexpanded, ViewGroup parent )
    {
        // Collapsed and expanded groups use different layouts; bindGroupView looks up the same
        // view ids in either one and tolerates any of them being absent.
        View v = mInflater.inflate( !isexpanded ? mCollapsedGroupLayout : mExpandedGroupLayout, parent, false );
        return v;
    }

    @Override
    public View newChildView( Context context, Cursor cursor, boolean islast, ViewGroup parent )
    {
        return new MailListItemBig( context );
    }

    @Override
    public void bindGroupView( View view, Context context, Cursor cursor, boolean isexpanded )
    {
        if( cursor != null) {
            // Position 0 marks the first group, which gets the title-style separator tag.
            if (cursor.getPosition()==0) {
                view.setTag( mTitleSeparator );
            }
            else {
                view.setTag( mSeparator );
            }
        }

        TextView   view_subject = null;
        ImageView view_unreadImg = null;
        TextView view_count = null;
        view_subject = (TextView)   (view.findViewById( R.id.subject ));
        view_count = (TextView)   (view.findViewById( R.id.mail_count ));
        view_unreadImg = (ImageView)   (view.findViewById( R.id.mail_unread_indicator ));

        String subject;
        // A thread tab replaces a null or empty thread subject with the no-subject string; any
        // other tab maps the raw group title to its contact display name.
        if(mTabInfo.mIsThreadTab) {
            subject = cursor.getString( MailProvider.sSummaryThreadSubjectIdx );
            if( (subject==null) || subject.equals( "" ) || subject.length( )==0 ) {
                subject = mContext.getString(R.string.no_subject);
            }
        }
        else {
            subject = cursor.getString(MailProvider.sSummaryGroupsTitleIdx);
            subject=ContactsUtility.getDisplayGroupName(mContext, subject);
        }
        if (view_subject!= null)
        {
            view_subject.setText( subject );
            // The maximum subject width depends on the list tab's static portrait flag.
            if( MailListTab.mPortMode )
                view_subject.setMaxWidth((int)context.getResources().getDimension(R.dimen.conversation_subject_max_width_P));
            else
                view_subject.setMaxWidth((int)context.getResources().getDimension(R.dimen.conversation_subject_max_width_L));
        } else if ( Mail.MAIL_DEBUG ) {
            Logger.d(TAG, "bindGroupView, view_subject is null..." );
        }

        int _count, _read;
        if(mTabInfo.mIsThreadTab) {
            _count = cursor.getInt(MailProvider.sSummaryThreadCountIdx);

            String _group = cursor.getString(MailProvider.sSummaryThreadGroupIdx);
            // The read count comes from MailCursor by group key, so on a thread tab the cursor
            // must be a MailCursor or this cast throws.
            _read = ((MailCursor)cursor).getGroupReadNum(_group);
        }
        else {
            _count = cursor.getInt(MailProvider.sSummaryGroupsCountIdx);
            _read = cursor.getInt(MailProvider.sSummaryGroupsReadCountIdx);
        }

        String str_count = null;
        // Example: a count of 150 shows " (99+) " and a count of 7 shows " (7) "; the padding
        // spaces are part of the text.
        if(_count > 99)
            str_count = " (99+) ";
        else
            str_count = " (" + _count + ") ";
        if (view_count!=null)
        {
            view_count.setText(str_count);
        } else if ( Mail.MAIL_DEBUG ) {
            Logger.d(TAG, "bindGroupView, view_count is null..." );
        }
        if ( view_unreadImg != null )
        {
            // Example: 5 messages with 3 read shows the indicator, and 5 with 5 read hides it;
            // INVISIBLE keeps the indicator's space in the layout.
            if (_read < _count)
                view_unreadImg.setVisibility(View.VISIBLE);
            else
                view_unreadImg.setVisibility(View.INVISIBLE);
        } else if ( Mail.MAIL_DEBUG ) {
            Logger.d(TAG, "bindGroupView, view_unreadImg is null..." );
        }
    }

    @Override
    public void bindChildView( View view, Context context, Cursor c, boolean islast )
    {
        // Each bind gives the child a new separable tag marking it as a list child.
        view.setTag( new HtcSimpleSeparable("list_child") );
        ((MailListItemBig)view).setProtocol( mMailListTab.mAccount.protocol );
        // The protocol and the status map are set before bind(), and setAsChildItem() runs after
        // it, so the row is drawn as a child.
        if ( mTabInfo != null ) {
            ((MailListItemBig)view).setMessageStatusMap( mTabInfo.mMessageStatusMap );
        }
        ((MailListItemBig)view).bind( c, mTabInfo.mId );
        ((MailListItemBig)view).setAsChildItem();
    }

    String getWhereClause_GroupByMessageID( String Key )
    {
        // The account's excluded folders are passed along with the mailbox and sent-box ids and
        // whether the account is ActiveSync.
        int[] nExcludeFoldersID = MailCommon.getExcludeFolders(mMailListTab.mAccount);
        // protocol 4 is Exchange ActiveSync
        String where = BaseStone.getWhereClause_GroupByMessageID( MailProvider.sSummaryColumns, mMailListTab.mAccount.id, mMailboxId, mSentboxId, nExcludeFoldersID, mMailListTab.mAccount.protocol==4, Key );
        return where;
    }

    class QueryHandler extends AsyncQueryHandler {
        QueryHandler( ContentResolver res ) {
            super(res);
        }
        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // Let the views know about the new cursor.
            if( cursor != null) {
                // The token holds the group position that the child cursor belongs to.
                if (DEBUG) Logger.d(TAG, "onQueryComplete(), call setChildrenCursor for group position: " + token );
                // A NullPointerException from setChildrenCursor is caught and logged instead of
                // leaving the handler callback.
                try {
                    setChildrenCursor( token, cursor );
                } catch (NullPointerException e) {
                    Logger.d(TAG, "NullPointerException occurred while calling setChildrenCursor for group position: " + token );
                }
            } else {
                if (DEBUG) Logger.d(TAG, "onQueryComplete(), cursor is null..." );
            }
            // The count drops whether or not a cursor arrived.
            mAsyncQueryCount--;
            if (DEBUG) Logger.d(TAG, "onQueryComplete(), there are "+mAsyncQueryCount+" Async query is running");
        }
    }

    @Override
    protected Cursor getChildrenCursor( Cursor groupCursor )
    {
        // Without a query handler, the group gets no children cursor.
        if ( mQueryHandler == null ) {
            if (DEBUG) Logger.d(TAG, "getChildrenCursor>>mQueryHandler is null, do nothing" );
            return null;
        }

        // The tab info decides which child rows a group gets, based on the current group cursor
        // row.
        return mTabInfo.getChildrenCursor( groupCursor );
    }

    @Override
    public void onGroupCollapsed( int groupPosition ) {
    }

    public void changeCursor( Cursor cursor,boolean clearAllCachedCursor){
        super.changeCursor(cursor);
    }

    @Override
    public void notifyDataSetChanged()
    {
        // CursorTreeAdapter's notifyDataSetChanged(false) keeps the cached child cursors instead
        // of releasing them.
        notifyDataSetChanged( false );
    }

    @Override
    public Cursor runQueryOnBackgroundThread( CharSequence constraint )
    {
        return null;
    }

    public long getMailboxId()
    {
        return mMailboxId;
    }

    public void setMailboxId( long id )
    {
        // The new id takes effect the next time getWhereClause_GroupByMessageID builds a clause.
        mMailboxId = id;
    }

    public long getSentMailboxId()
    {
        return mSentboxId;
    }

    public void setSentMailboxId( long id )
    {
        mSentboxId = id;
    }
}
