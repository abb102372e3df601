/*
 * Lets the user enter a search key, runs a server mail search on a background thread, and lists
 * the stored results from a content-provider cursor. The search starts from the search button, or
 * from a "user_query" intent extra in onCreate, and goes through performSearchButton. That method
 * checks phone status and posts a handler message. The handler deletes old results and calls
 * runNetworkQuery, which hands the work to NetworkSearchProcessor. The processor runs query() on a
 * new thread and posts progress-bar updates back through mHandler, while query() posts
 * refreshSearchServerMailList to rebind the adapter. Tapping a row opens that message in
 * ReadScreen.
 */
package com.htc.android.mail;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Time;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.htc.android.mail.server.ExchangeServer;
import com.htc.android.mail.eassvc.pim.EASMailSearchElement;
import com.htc.widget.HtcAbsListView;
import com.htc.widget.HtcAlertDialog;
import com.htc.widget.HtcListItemSeparable;
import com.htc.widget.HtcListView;
import com.htc.widget.SearchBoxView;

import java.lang.ref.WeakReference;

public final class SearchServerMailPicker extends BaseListActivity{
	
    private static final String TAG="SearchServerMailPicker";	
    private static final boolean DEBUG = Mail.MAIL_DEBUG;
    
	//header
    static final int HANDLER_EVENT_BASE = 20480;
    /**
     * Message codes for mHandler, numbered consecutively from HANDLER_EVENT_BASE, so they run from
     * 20481 to 20487.
     */
    static final int HANDLER_EVENT_NETWORK_QUERY_500ERROR = HANDLER_EVENT_BASE + 1;
    static final int HANDLER_EVENT_NETWORK_QUERY_SYSTEMERROR = HANDLER_EVENT_BASE + 2;
    static final int HANDLER_EVENT_RESETUP_VIEW = HANDLER_EVENT_BASE + 3;
    static final int HANDLER_EVENT_TEXT_WATCHER_DO_NETWORK_QUERY = HANDLER_EVENT_BASE + 4 ;
    static final int HANDLER_EVENT_SHOW_PROGRESS_BAR = HANDLER_EVENT_BASE + 5 ;
    static final int HANDLER_EVENT_DISMISS_PROGRESS_BAR = HANDLER_EVENT_BASE + 6 ;
    static final int HANDLER_EVENT_CLEAR_SEARCH_MAIL = HANDLER_EVENT_BASE + 7;
    
    //UI
    protected EditText mFilterText;
    protected SearchBoxView mSearchBox;
    protected HtcListView mListView;
    
    //title
    private final int TITLE_ERROR = R.string.htc_search_server_mail_title_error;
    /**
     * Current search text: taken from the intent extra, trimmed in performSearchButton, re-read
     * untrimmed by checkUserInput, and used by query() as the free-text term.
     */
    private String mSearchKey;	
    private TextView mSearchResultText;
    protected Button mSearchButton;
    
	/**
	 * Created lazily in performSearchButton before it posts the query message; runNetworkQuery
	 * writes checkUserInput's result into it.
	 */
	private Status mStatus;
	
	private SearchGlobalMailAdapter mSearchGlobalMailAdapter;
    /**
     * Managed cursor over the stored search results; the adapter's getView and onContentChanged
     * read it directly, and onDestroy closes it.
     */
    private Cursor mCursor = null;
    private DataSetObserver mDataSetObserver = new TitleSetObserver();
    
    /**
     * Only logs adapter changes; it is registered in initWidget and unregistered in onDestroy.
     */
    private class TitleSetObserver extends DataSetObserver{
        @Override
        public void onChanged (){
        	if (DEBUG) Logger.d(TAG, "TitleSetObserver: onChanged");
        }
    }
    /**
     * Only clears the list when the box becomes empty; it never starts a search itself.
     */
    private TextWatcher buttonSearchWatcher = new NetWorkButtonQueryTextWatcher();
    
	//record search time;
	private long mSearchTime = -1;    
    
    /**
     * Maps numeric error codes to fixed English messages; any unknown code falls through to the
     * "None define!" text.
     */
    private static final class ErrorMessager{    	
		public static int nCountOfErrorHandler = 0;
		/**
		 * Static initializers run in textual order, so the shared counter gives FATAL=1,
		 * SERVICE=2, NOT_SETUP=3, AIRPLANEMODE=4, ROAMING=5, INPUT_EMPTY=6 and 500_SERVER=7.
		 */
		public static final int ERROR_SYSTEM_FATAL_ERROR = ++nCountOfErrorHandler; 
		public static final int ERROR_SYSTEM_SERVICE_ERROR = ++nCountOfErrorHandler; 
		public static final int ERROR_PHONE_STATUS_EXCHANGE_NOT_SETUP_YET = ++nCountOfErrorHandler;     	
		public static final int ERROR_PHONE_STATUS_AIRPLANEMODE = ++nCountOfErrorHandler;
		public static final int ERROR_PHONE_STATUS_ROAMING = ++nCountOfErrorHandler;
    	public static final int ERROR_USER_INPUT_EMPTY = ++nCountOfErrorHandler;
    	public static final int ERROR_500_SERVER_ERROR = ++nCountOfErrorHandler;
    	public static String getDetailErrorMsg(int nError){
    		return (nError == ERROR_SYSTEM_FATAL_ERROR ? "System error" : 
    			    nError == ERROR_SYSTEM_SERVICE_ERROR ? "Can't get system service" :
					nError == ERROR_PHONE_STATUS_EXCHANGE_NOT_SETUP_YET ? "You need setup exchange server first" :
        			nError == ERROR_PHONE_STATUS_AIRPLANEMODE ? "Phone status: Airplane mode" :
        			nError == ERROR_PHONE_STATUS_ROAMING ? "Phone status: Roaming" :
        			nError == ERROR_USER_INPUT_EMPTY ? "Empty input" :
        			nError == ERROR_500_SERVER_ERROR ? "The search could not be completed. Please try again later." :
        			"None define!");
    	}
	}
    /**
     * Uses its own counter, so STATUS_OK is 1 and STATUS_ERROR is 2; Code starts at -1 until a
     * check sets it.
     */
    private static final class Status{    	
		public static int nCountOfStatus = 0;
		public static final int STATUS_OK = ++nCountOfStatus; 
		public static final int STATUS_ERROR = ++nCountOfStatus; 
		public int Code = -1;
	}
    
    /**
     * Row tag that groups list items by the first character of their title text.
     */
    public static final class ListItemTagData implements HtcListItemSeparable{
        public TextView tvTitle;
        public TextView tvSubTitle; 
        
	    public ListItemTagData(){
	    }
	     
	    /**
	     * Example: titles "Alice" and "Adam" share 'A', so the result is false; "Bob" against
	     * "Adam" gives true. A null item, an item of another type, or a missing title view also
	     * gives true. Two empty titles give false, and exactly one empty title gives true.
	     */
	    public boolean shouldSeparate(Object listitem){
		       
		       boolean retVal = false;
		    	
		       if( null == listitem) {
		    	   retVal = true;
		       }		   
		       else if( !( listitem instanceof ListItemTagData ) ){
		    	   retVal = true; 
		       }
		       else{		    	
		             ListItemTagData tag = (ListItemTagData)listitem;		            
		         
	                if( null == tvTitle || null == tag.tvTitle ){
		                retVal = true;     
			        }		                   			   
			        else{
			            CharSequence chs1 = tag.tvTitle.getText();
				        CharSequence chs2 = tvTitle.getText();
				        if( TextUtils.isEmpty(chs1) && TextUtils.isEmpty(chs2) ){
				        	   retVal = false;
				        }
				        else if( TextUtils.isEmpty(chs1) && !TextUtils.isEmpty(chs2)){
				        	   retVal = true;
				        }
				        else if( !TextUtils.isEmpty(chs1) && TextUtils.isEmpty(chs2) ){
				        	retVal = true;
				        }
				        else{					       		                    
		                    char lch1 = chs1.charAt(0);
			                char lch2 = chs2.charAt(0);		                    
			                if(lch1 != lch2){				  
			            	    retVal = true;
			                }
				        }
		            }
		       }		   
		   
	    	   return retVal;
	    }
	    
	    /**
	     * Returns true in every case, so the separator decision above is used for every item.
	     */
	    public boolean shouldDrawOnThis(){
	    	return true;
	    }
    }
    
	static public SpannableString generateMarkedCharSequence(String content, String key){
		return null;
	}        
    
    /**
     * Runs on the thread that created the activity. The error cases show a dialog only while the
     * activity is not finishing. The two progress-bar codes and RESETUP_VIEW have no case here and
     * fall to default.
     */
    private Handler mHandler = new Handler(){
	    @Override
	    public void handleMessage (Message msg){
	    	if( DEBUG ) Logger.d(TAG, "handleMessage: " + msg.what);
	        switch (msg.what) {
			    case HANDLER_EVENT_NETWORK_QUERY_500ERROR:
			        if( !isFinishing()){
			        	showMessage(R.string.htc_search_server_mail_title_error,
			        			ErrorMessager.getDetailErrorMsg(ErrorMessager.ERROR_500_SERVER_ERROR));			        	
			    	}		                	
		            break;
		            
		        case HANDLER_EVENT_NETWORK_QUERY_SYSTEMERROR:
		    	    if( !isFinishing() ){
		    	    	showMessage(R.string.htc_search_server_mail_title_error,
		    	    			ErrorMessager.getDetailErrorMsg(ErrorMessager.ERROR_SYSTEM_SERVICE_ERROR));		    	    	
		    	    }
		    	    break;		    	    
		    	    
		        // Old results are deleted before the new search starts, so the list shows only
		        // rows from this query.
		        case HANDLER_EVENT_TEXT_WATCHER_DO_NETWORK_QUERY:	    
		            deleteGlobalMail();        	    
        	        runNetworkQuery();
        	    break;	
		    
        	       
		        case HANDLER_EVENT_CLEAR_SEARCH_MAIL:	    
				    deleteGlobalMail();        	    
        	    break;
        	        
        	    default:
        	    	break;
	      	}
	    }
	  };
	  
    /**
     * Window features must be requested before setContentView, which is why they come first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DEBUG) Logger.d(TAG, "> onCreate");
        
        requestWindowFeature( Window.FEATURE_INDETERMINATE_PROGRESS) ;
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        
        setContentView(R.layout.search_server_mail_picker);
    	
       Intent i = getIntent();
       if( null != i ){
		 String strKey = i.getStringExtra("user_query");
		 if( !TextUtils.isEmpty(strKey ) ){
			 mSearchKey = strKey ;
		 }
       }
        initWidget();
        setDefaultSearchTime();
        // A key passed in the intent fills the search box and starts a search at once, on a new
        // thread.
        if( !TextUtils.isEmpty(mSearchKey))
        {
        	mFilterText.setText(mSearchKey);
        	new Thread(new Runnable() {
				public void run() {				
					performSearchButton();
				}
			}).start();
        }
        
        if(DEBUG)Logger.d(TAG, "< onCreate");
    }

    /**
     * Finds and configures the views, attaches the focus, text and scroll listeners, opens the
     * result cursor and adapter, and finally queues a clear of stored results.
     */
    private void initWidget(){
        ProgressBar pr = (ProgressBar)findViewById(R.id.progress);
        pr.setVisibility(View.INVISIBLE);
        pr.setIndeterminate(true);
        
      //----------------- SearchBox begin -----------------
    	mSearchBox = (SearchBoxView)findViewById(R.id.search_box);
    	mFilterText = mSearchBox.getTextField();    
    	mFilterText.setHint(getString(R.string.htc_search_server_mail_title));    	
        
        mSearchButton = (Button)findViewById(R.id.search_go_btn);
        mSearchButton.setOnClickListener(mSearchClickListener);
       
        mSearchResultText = (TextView)findViewById(android.R.id.empty);
    	mSearchResultText.setText("");
    	mSearchResultText.setTextColor(Color.BLACK);
        
		// The first child of the search box is aligned to the top only if it is a RelativeLayout;
		// otherwise the ClassCastException is caught and logged.
		View vBox = (View)mSearchBox.getChildAt(0);
		vBox.setBackgroundColor(0);
    	try
    	{
    		((RelativeLayout)vBox).setGravity(Gravity.TOP);
    	}
    	catch(Exception e)
    	{
    		Log.w("SearchServerMailPicker", "htc common search box doesn't contain the RelativeLaytout");
    	}

        mFilterText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_FILTER);
        if (mFilterText != null) {
            mFilterText.requestFocus();
        }
        mListView = getListView();
        mListView.setFastScrollEnabled(true);
        mInputManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            
        // Hides the soft keyboard whenever the search field loses focus.
        OnFocusChangeListener linstener=new OnFocusChangeListener()
        { 
        	public void onFocusChange(View v, boolean hasFocus)
        	{
        		if (!hasFocus)
        			mInputManager.hideSoftInputFromWindow(mFilterText.getWindowToken(),0);        		
        	}
        };
        mFilterText.setOnFocusChangeListener(linstener);
        mFilterText.addTextChangedListener(buttonSearchWatcher);
        mListView.setOnScrollListener(new HtcAbsListView.OnScrollListener()
        {
			public void onScroll(HtcAbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
			public void onScrollStateChanged(HtcAbsListView view, int scrollState)
			{				
				// 1: touch scroll, 2: fling
				if (scrollState == 1
						|| scrollState == 2)
					mInputManager.hideSoftInputFromWindow(mFilterText.getWindowToken(),0);
			}
        });
        
        //title
        final String strTitle = getString(R.string.htc_search_server_mail_title);
        setTitleText(strTitle);

        // managedQuery ties this cursor to the activity lifecycle; the adapter is built on the
        // same cursor object.
        mCursor = managedQuery(Uri.parse("content://mail/searchSvrMessages/"), null, null, null, null);        
        // The adapter is created only once. Its observer is registered here and unregistered in
        // onDestroy.
        if(mSearchGlobalMailAdapter == null)
        	mSearchGlobalMailAdapter = new SearchGlobalMailAdapter(mCursor, this);
        mSearchGlobalMailAdapter.registerDataSetObserver(mDataSetObserver);
        
    	// Posted with no delay before any initial search can queue its query message, so stale
    	// rows from an earlier session are deleted first.
    	mHandler.sendEmptyMessageDelayed(HANDLER_EVENT_CLEAR_SEARCH_MAIL, 0);
    }
    
	protected OnClickListener mSearchClickListener = new OnClickListener(){                        
        public void onClick( View v ){       	
        	performSearchButton();        	
        }        
     };

    @Override
    protected void onResume(){
        super.onResume();
        HtcListView list_view = getListView();
		// Moving focus to the list takes it off the search field, so the focus listener hides the
		// keyboard.
		list_view.requestFocus();    
    }
    
	/**
	 * Writes the same text into both the title view and its shadow view so they stay identical.
	 */
	private void setTitleText(String strTitle) 
	{
		TextView ctv = (TextView)this.findViewById(R.id.title);
		TextView ctv2 = (TextView)this.findViewById(R.id.title_shadow);
		ctv.setText(strTitle);
		ctv2.setText(strTitle);
	}
    
    @Override
    protected void onPause(){
        super.onPause();
        if (DEBUG) Logger.d(TAG, "onPause");
    }
    
    @Override
    protected void onStop(){
        super.onStop();
        if (DEBUG) Logger.d(TAG, "onStop");
    }
     
	/**
	 * Pending query and error messages are removed so the handler does not act on a destroyed
	 * activity. The listeners and adapter are detached, and the cursor is closed only if it is
	 * still open.
	 */
	@Override
    final protected void onDestroy(){
  	  
	  super.onDestroy();
	  if (DEBUG) Logger.d(TAG, "onDestroy");    	  
    	  

    	  mHandler.removeMessages(HANDLER_EVENT_TEXT_WATCHER_DO_NETWORK_QUERY);
    	  mHandler.removeMessages(HANDLER_EVENT_NETWORK_QUERY_500ERROR);
    	  mHandler.removeMessages(HANDLER_EVENT_NETWORK_QUERY_SYSTEMERROR);                    
    	    
	      if(mFilterText != null){
	          mFilterText.setOnFocusChangeListener(null);
	      }
	      HtcListView listView = getListView();
	      if (listView != null ){  
	    	  listView.setOnScrollListener(null);
	    	  listView.setAdapter(null);
	      }
	      
	      mSearchGlobalMailAdapter.unregisterDataSetObserver(mDataSetObserver);
	      if( null != mCursor ){
	    	  if( !mCursor.isClosed() ){
	    		  mCursor.close();
	    	  }
	      }
      }
            
    /**
     * The row id is appended to the search-results URI. The clicked view is cast to GlobalMailItem
     * because the adapter's newView creates only that type. Its collection and account ids are
     * passed on to ReadScreen.
     */
    @Override
    public void onListItemClick(HtcListView l, View v, final int position, long id)
    {    	
    	if (DEBUG) Logger.d(TAG, "onListItemClick: " + position + ", " + id);
    	
	    Uri uri = Uri.parse("content://mail/searchSvrMessages/" + id);
	    Intent intent = new Intent(Intent.ACTION_MAIN,uri,this,ReadScreen.class);
	    intent.putExtra("_isIMAP4",false);
	    intent.putExtra("isExchangeSvr",true);
	    intent.putExtra("collectionId",((GlobalMailItem)v).getCollectionId());
	    intent.putExtra("accountID", ((GlobalMailItem)v).getAccountId());
	    intent.putExtra("position", position);
	    intent.putExtra("sortRule", "_internaldate collate nocase desc, _internaldate desc");
	    intent.putExtra("fromCalendarApp", true);
	    intent.putExtra("FromSearchSvrMailView", true);
	    intent.putExtra("fromListTab", "fromListTab");
	    startActivity(intent);        
    }
	
	/**
	 * Clears both the stored result messages and their parts. Any exception is printed and
	 * swallowed, so callers always continue.
	 */
	private void deleteGlobalMail(){
		if (DEBUG) Logger.d(TAG, "- delete global mail");
		try{            
            ContentResolver contentResolver = this.getContentResolver();
            contentResolver.delete(MailProvider.sSearchSvrMessagesURI, null, null);
            contentResolver.delete(MailProvider.sSearchSvrPartsURI, null, null);
		}
        catch(Exception e){
        	e.printStackTrace();
        }
	}
	
	/**
	 * bSearchOnServer selects the empty-view text: the loading message when true, blank when
	 * false. The adapter is rebound on each call. Notifying the provider URI lets cursor observers
	 * requery.
	 */
	private void refreshSearchServerMailList(boolean bSearchOnServer){
		
		if (DEBUG) Logger.d(TAG, "refreshSearchServerMailList E");
		
		if(!bSearchOnServer)
			mSearchResultText.setText("");
		else
			mSearchResultText.setText(R.string.htc_search_svr_mail_empty_loading);
		setListAdapter(mSearchGlobalMailAdapter);
	    mSearchGlobalMailAdapter.notifyDataSetChanged();
	    
	    getContentResolver().notifyChange(MailProvider.sSearchSvrMessagesURI, null);
	    
	    if (DEBUG) Logger.d(TAG, "refreshSearchServerMailList X");
	}	
	
	/**
	 * The steps run in order: return if a search is already running, validate the input, show
	 * progress, create the processor once, then request the search.
	 */
	private void runNetworkQuery(){
		
		if(mNetWorkSearcher != null && mNetWorkSearcher.isProcess() )
		{
			Logger.d(TAG, "Network searcher is in processing");
			return;
		}
		
		mStatus.Code = checkUserInput();
		if(mStatus.Code != Status.STATUS_OK)
		{
			Logger.e(TAG, "status error: " + mStatus.Code);
			return;
		}
				
		if (DEBUG) Logger.d(TAG, "- runNetworkQuery");
	    displayProgress(true);
	    if(mNetWorkSearcher == null)
		    mNetWorkSearcher = new NetworkSearchProcessor(SearchServerMailPicker.this, mHandler);
	    mNetWorkSearcher.requestSearch();
	}
		
	/**
	 * One processor is reused across searches; its isProcessing flag prevents overlapping queries.
	 */
	private NetworkSearchProcessor mNetWorkSearcher;
	/**
	 * Holds the activity only through a WeakReference so the worker thread does not keep it alive.
	 * All UI work is posted through uiHandler.
	 */
	static class NetworkSearchProcessor {
		
		WeakReference<SearchServerMailPicker> mPickerActivity;
		Handler uiHandler;
		final int reeabletimeout = 15000;		
		public NetworkSearchProcessor(SearchServerMailPicker act, Handler h){			
			mPickerActivity = new WeakReference<SearchServerMailPicker>(act);
			uiHandler = h;
		}
		
		/**
		 * Volatile because process() clears it on the worker thread while isProcess() reads it on
		 * the UI thread.
		 */
		volatile boolean isProcessing = false;
		boolean isCancel = false;
		public boolean isProcess(){
			
			return isProcessing;
		}
		
		public void cancel()
		{
			isCancel = true;
		}
		
		
		/**
		 * Synchronized so that two requests cannot both see isProcessing as false. It returns
		 * early if the activity is gone or finishing, or if the processor was cancelled.
		 */
		public synchronized void requestSearch(){
			if(DEBUG) Logger.d(TAG, "> requestSearch: " + isProcessing);
			SearchServerMailPicker activity = mPickerActivity.get();
			if(activity == null || activity.isFinishing() )
			{
				Logger.d(TAG, "requestSearch failed, activity return");
				return;
			}
			
			if(isCancel)
			{
				Logger.d(TAG, "requestSearch cancel");
				return;
			}
			
			if(!isProcessing)
			{
			    ProgressBar pb = (ProgressBar)activity.findViewById(R.id.progress);
			    pb.setVisibility(View.VISIBLE);
				isProcessing = true;					
			    new Thread(new Runnable(){
					
				    public void run(){
			            process();
				    }
				}).start();	
			}
			else
			{
				Logger.d(TAG, "It's in network querying now, and ignore this request");
			}
			
			if(DEBUG)
				Logger.d(TAG, "< requestSearch");
		}
		
		
		/**
		 * Runs on the worker thread. It calls query(), then posts the progress-bar hide to the UI
		 * thread. isProcessing is cleared only after that post, and a later request then starts a
		 * fresh thread.
		 */
		public void process(){
            
			SearchServerMailPicker activity = mPickerActivity.get();
			if(activity == null || activity.isFinishing() || isCancel )
			{
				Logger.d(TAG, "process failed, activity return");
				return;
			}
			
			if (DEBUG) Logger.d(TAG, "search mail on server process E");
			activity.query();			
			// The UI runnable checks the activity again, because it may have finished while the
			// query ran.
			uiHandler.post(new Runnable(){
                 
				 public void run(){

					SearchServerMailPicker holder = mPickerActivity.get();
					if(holder == null || holder.isFinishing() )
					{
						return;
					}
					holder.displayProgress(false);
					ProgressBar pb = (ProgressBar)holder.findViewById(R.id.progress);
					pb.setVisibility(View.INVISIBLE);
				}			
			});		
			isProcessing = false;
			if (DEBUG) Logger.d(TAG, "search mail on server process X");
		}

	}	 
	
	/**
	 * Builds a search element holding one query for mSearchKey, with a date filter only when a
	 * search time is set. A null service posts the system-error message instead. An exception is
	 * logged and returns without refreshing; otherwise the list refresh is posted to the UI
	 * thread.
	 */
	private void query(){
		if(isFinishing())
		{
			Logger.e(TAG, "query failed, in finishing#1");
			return;
		}
	    try {
	    	  if(ExchangeServer.mService != null) {
	    		 
	    		  
	    		  Logger.d(TAG, "query start");
	    		  
	    		  EASMailSearchElement searchElement = new EASMailSearchElement();				
	    		  EASMailSearchElement.QueryElement qE = new EASMailSearchElement.QueryElement();
	    		  qE.queryCondition = 1;
	    		  qE.FreeText = mSearchKey;
	    		  String time;
	    		  // With the default mSearchTime of -1 this is null, so timeFilter and
	    		  // dateGreaterThan stay unset.
	    		  time = convertSearchTime(mSearchTime);
	    		  if(!TextUtils.isEmpty(time))
	    		  {
	    		      qE.timeFilter = 1;
	    		      qE.dateGreaterThan = time;
	    		  }
	    		  searchElement.queryList.add(qE);

	    		  Logger.d(TAG, "query end");
	    	  }else{
	    		  Logger.e(TAG, "query failed, Service is null");
	    		  mHandler.sendEmptyMessage(HANDLER_EVENT_NETWORK_QUERY_SYSTEMERROR );       		 	    		 
	    	  }
	    }catch(Exception e){
	    	Log.e(TAG, "Exception: Search:'"+ mSearchKey +"'",e);
	    	e.printStackTrace();
	        return;	    	
	    }

	    // Checks again after the work, so no refresh is posted to an activity that began finishing
	    // meanwhile.
	    if(isFinishing())
	    {
	    	   Logger.e(TAG, "query failed, in finishing#2");
	    	   return;
	    }
	    
	    mHandler.post(new Runnable(){
	                 
	        public void run(){		    	
	        	refreshSearchServerMailList(true);			    		 
            }
	    });
	}    	
	
	/**
	 * Trims the box text. Empty text cancels any pending query and blanks the list. Otherwise the
	 * phone status is mapped to a code: 1 means airplane mode, 2 means roaming, anything else OK.
	 * The query message is then posted, and runNetworkQuery later replaces Code with
	 * checkUserInput's result.
	 */
	private void performSearchButton(){
		mSearchKey = mFilterText.getText().toString().trim();
		
        if (DEBUG) Logger.d(TAG, "performSearchButton: " + mSearchKey);
	    
	    if( TextUtils.isEmpty(mSearchKey) ){
	    	Logger.d(TAG, "search key is empty");
	        mHandler.removeMessages(HANDLER_EVENT_TEXT_WATCHER_DO_NETWORK_QUERY);
	        refreshSearchServerMailList(false);
	    }
	    else{    	
	    	if( null == mStatus ){
	    	    mStatus = new Status();
	    	}
    	    mStatus.Code = -1;
    	    
	        // Service exist?
		    try{		    
		        // If ExchangeServer.mService is null this call throws; the catch below then leaves
		        // Code at -1.
		        int nStatus = ExchangeServer.mService.getPhoneStatus();
		        if( nStatus == 1 ){
		            mStatus.Code = ErrorMessager.ERROR_PHONE_STATUS_AIRPLANEMODE;			    	
			    }
				else if( nStatus == 2){
				    mStatus.Code = ErrorMessager.ERROR_PHONE_STATUS_ROAMING;
				}
				else {
					mStatus.Code = Status.STATUS_OK;
				}
			}
		    catch (Exception e) {
			    e.printStackTrace();
			    mStatus.Code = -1;
			};
			
    	    // The pending message is removed before a new one is sent, so at most one query
    	    // message is ever queued.
    	    mHandler.removeMessages(HANDLER_EVENT_TEXT_WATCHER_DO_NETWORK_QUERY);
    	    mHandler.sendEmptyMessageDelayed( HANDLER_EVENT_TEXT_WATCHER_DO_NETWORK_QUERY, 0 );
	    }
    }	
	/**
	 * Built with autoRequery false; each row is a GlobalMailItem bound from the current cursor
	 * row.
	 */
	class SearchGlobalMailAdapter extends CursorAdapter
    {
		public SearchGlobalMailAdapter(Cursor c,Context context)
		{
			super(context, c,false);
		}
		
		@Override
		public final View newView(Context context, Cursor cursor, ViewGroup parent) {
		    return new GlobalMailItem(context);
		}

		@Override
		public final void bindView(View view, Context context, Cursor cursor) {
		    ((GlobalMailItem)view).bind(cursor);
		}

		/**
		 * Positions the outer mCursor, which is the same cursor the adapter was built with. It
		 * reuses convertView when one is given and binds the row in both cases.
		 */
		@Override 
		public View getView(int position, View convertView, ViewGroup parent) {
            View v;        
            mCursor.moveToPosition(position);
            
            if (convertView == null) {
            	v = newView(mContext, mCursor, parent);
            }else{
                v = convertView;
            }
            bindView(v, mContext, mCursor);
            
            return v;
       }

	   /**
	    * Requeries the outer mCursor on content changes and stores the result in mDataValid; a
	    * null or closed cursor is only logged.
	    */
	   @Override
	   protected void onContentChanged() {
	    		
		   	if (DEBUG) Logger.d(TAG, "onContentChanged");
	        if (mCursor != null && !mCursor.isClosed() ) {	   
	        	mDataValid = mCursor.requery();
	        }
	        else {
	        	Logger.d(TAG, "onContentChanged failed, cursor is null or cloaed");
	        }	        
	    }
    }

    /**
     * true shows the loading text and the progress bar; false shows the no-results text and hides
     * the bar.
     */
    private void displayProgress(boolean flag){
	       
        mSearchResultText.setText(flag ? R.string.htc_search_svr_mail_empty_loading :
    		                                                   R.string.htc_search_svr_mail_empty);
        ProgressBar pb  = (ProgressBar)findViewById(R.id.progress);
        if (flag) {
        	pb.setVisibility(View.VISIBLE);
        }else{
        	pb.setVisibility(View.INVISIBLE);
        }
    }
    
	/**
	 * Re-reads the box without trimming, so query() receives the raw text. For example, " foo "
	 * stays " foo ", and whitespace-only text passes because it is not empty.
	 */
	private int checkUserInput(){
		int nStatus = Status.STATUS_OK;
		
		mSearchKey = mFilterText.getText().toString();
		
		if(TextUtils.isEmpty( mSearchKey ))
		{
	    	nStatus = ErrorMessager.ERROR_USER_INPUT_EMPTY;		    	
		}
		
		return nStatus;
	}
	
    /**
     * Shows a dialog with a single confirm button whose null listener just dismisses it.
     */
    private void showMessage(int title, String Msg){
        new HtcAlertDialog.Builder(this).setTitle(title).setMessage(Msg)
                                          .setPositiveButton(R.string.yesButton, null).show();
    }
    
    /**
     * Records the text lengths before and after each change. Its only action is to clear the list
     * when the trimmed text becomes empty.
     */
    public class NetWorkButtonQueryTextWatcher implements TextWatcher{
        int beforeLen = 0;
        int currentLen = 0;

   	    public NetWorkButtonQueryTextWatcher(){
   	    }

  	    @Override 
	    public void onTextChanged(CharSequence s , int start, int before , int count){
  		     
  		    // Reads the field rather than s and trims it, so whitespace-only input counts as
  		    // empty.
  		    String strKey = mFilterText.getText().toString().trim();
	        if( DEBUG )	Logger.d(TAG,	"onTextChanged:" + strKey);
 	        if( TextUtils.isEmpty(strKey) ){ 
	    	    mHandler.removeMessages(HANDLER_EVENT_TEXT_WATCHER_DO_NETWORK_QUERY);	    	    
	    	    refreshSearchServerMailList(false);
	         }
		    else{
			    currentLen = s.length();
		    } 		
 	    }
 	
	    public void beforeTextChanged(CharSequence s, int start,int count,int after){
		    beforeLen = s.length();
	    }
 		
	    public void afterTextChanged(Editable edit){
 		
	    }
    }    	

    /**
     * Resets the date limit to -1, meaning no time filter.
     */
    private void setDefaultSearchTime(){
    	if (DEBUG) Logger.d(TAG, "- setDefaultSearchTime");
    	mSearchTime = -1;
    }
    
    /**
     * Formats a millisecond time as a UTC timestamp; any value of -1 or less gives null. Example:
     * 0 gives "1970-01-01T00:00:00.000Z". The month gets +1 because Time months are zero-based. A
     * formatting exception also yields null.
     */
    private String convertSearchTime(long milliseconds){
    	
    	String strSearchTime = null;
    	if( milliseconds <= -1)
    	{
    		strSearchTime = null;
    	}
    	else
    	{
    		try{
    			
		        final Time time = new Time("UTC");
		        time.set(milliseconds); 
		        strSearchTime = String.format("%d-%02d-%02dT%02d:%02d:%02d.000Z", 
	                       time.year,
                           (time.month + 1),
			               time.monthDay,
			               time.hour,
			               time.minute,
			               time.second);
		        
		        
    		}catch(Exception e){
    			e.printStackTrace();
    			strSearchTime = null;
    		}
    	}
        if (DEBUG) Logger.d(TAG, "convertSearchTime: " + strSearchTime);
		return strSearchTime;
    }

}
