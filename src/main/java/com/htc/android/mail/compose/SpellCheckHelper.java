/*
 * Checks one word at a time against the platform spell checker and shows the returned suggestions
 * in a popup next to that word in the editable web view. doSpellCheck stores the word and its
 * position under an int cookie, sends the word to the session and arms a one-second timeout.
 * onGetSentenceSuggestions uses the cookie to find the stored word, then fills, sizes and
 * positions the popup, and reports completion through the same RequestHandler. The callback's
 * onReady is reached by that result message or, if no result comes first, by the timeout. Picking
 * a popup item dismisses it, and SuggestionDismissListener writes the choice back into the web
 * view.
 */
package com.htc.android.mail.compose;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.textservice.SentenceSuggestionsInfo;
import android.view.textservice.SpellCheckerSession;
import android.view.textservice.SuggestionsInfo;
import android.view.textservice.TextInfo;
import android.view.textservice.TextServicesManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.DeviceUtils;
import com.htc.android.mail.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class SpellCheckHelper implements SpellCheckerSession.SpellCheckerSessionListener{

	/**
	 * Log tag, package-visible so SuggestionDismissListener logs under the same name.
	 */
	static String _Tag = "SpellCheckHelper";
	
	private TextServicesManager textServicesManager = null;
	private SpellCheckerSession spellCheckerSession = null;
	private Locale locale = null;
	private SuggestionWindow suggestionWindow = null;
	private Display display = null;
	/**
	 * Maps the cookie sent in each TextInfo to the word and its on-screen offsets, so results can
	 * be matched back to the request that produced them.
	 */
	private HashMap<Integer, SpellCheckUtils.WordSegment> suggestionRequests = new HashMap<Integer, SpellCheckUtils.WordSegment>();
	/**
	 * Segment whose suggestions are shown now; the add-to-dictionary action and the dismiss
	 * listener read its text.
	 */
	SpellCheckUtils.WordSegment currentRequest = null;
	/**
	 * Tiny box at the word's offset in web view content coordinates, before
	 * updateSuggestionWindowPosition shifts it into window coordinates.
	 */
	private Rect anchorRect = new Rect();
	private boolean active = false;
	/**
	 * Held weakly; every use re-reads the reference and returns early or logs when it is gone.
	 */
	private WeakReference<Context> weakRefContext = null;
	/**
	 * Package-visible because SuggestionDismissListener reads the web view through it.
	 */
	WeakReference<EditableWebView> weakRefWebView = null;
	/**
	 * Replaced on each doSpellCheck call, so only the latest request's callback and timeout are
	 * tracked; null after release.
	 */
	private RequestHandler timeoutHandler = null;
	
	/**
	 * If either reference or the context is missing, returns early and leaves display and
	 * textServicesManager null.
	 */
	public SpellCheckHelper(WeakReference<Context> ctx, WeakReference<EditableWebView> webview)
	{
		weakRefContext = ctx;
		weakRefWebView = webview;
		
		if (weakRefContext == null || weakRefWebView == null)
		{
			if (DebugFlags.debugLog)
				Logger.logDebug(_Tag, "SpellCheckHelper> init failed, mWeakRefContext: " + weakRefContext + ", mWeakRefWebView: " + weakRefWebView);
			return;
		}
		
		Context context = weakRefContext.get();
		
		if (context == null)
		{
			if (DebugFlags.debugLog)
				Logger.logDebug(_Tag, "SpellCheckHelper> init failed, context == null.");			
			return;
		}
		
		display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		textServicesManager = (TextServicesManager)context.getSystemService(Context.TEXT_SERVICES_MANAGER_SERVICE);
	}
	
	private boolean hasSession()
	{
		return spellCheckerSession != null;
	}
	
	/**
	 * Opens a session with no locale and referToSpellCheckerLanguageSettings set to true, so the
	 * language comes from the spell checker settings; this helper receives its callbacks.
	 */
	private void recreateSession()
	{
		closeSession();
		spellCheckerSession = textServicesManager.newSpellCheckerSession(null, null, this, true);
	}
	
	/**
	 * Closes the session but keeps the reference; release clears it and recreateSession replaces
	 * it.
	 */
	public void closeSession()
	{
		if (spellCheckerSession!=null)
		{
			if (DebugFlags.debugLog)
				Logger.logDebug(_Tag, "closeSession>");
			spellCheckerSession.close();
		}
	}
	
	/**
	 * Clearing timeoutHandler means results arriving after release are ignored in
	 * onGetSentenceSuggestions.
	 */
	public void release()
	{
		if (DebugFlags.debugLog)
			Logger.logDebug(_Tag, "release>");
		closeSession();
		spellCheckerSession = null;
		timeoutHandler = null;
	}
	
	/**
	 * Starts an asynchronous check of one word. If no session can be had or a call throws, the
	 * callback is sent false at once; otherwise the answer arrives later in
	 * onGetSentenceSuggestions, or after 1000 ms through the timeout message.
	 */
	public void doSpellCheck(String word, boolean wordStart, float offsetX, float offsetY, int lineHeight, int leftScroll, boolean trimmed, int padding, SpellCheckUtils.SpellCheckCallback callback)
	{
		if (DebugFlags.debugLog)
			Logger.logDebug(_Tag, String.format("doSpellCheck = %.2f, %.2f, %d, %d, %d", offsetX, offsetY, lineHeight, leftScroll, padding));
		DeviceUtils.logPrivate(_Tag, "doSpellCheck> word: ", word);
		
		try
		{
			timeoutHandler = new RequestHandler(callback);
			
			// Rebuilds the session when having one no longer matches whether one can be opened, so
			// a change in spell checker availability is picked up.
			if (hasSession() != SpellCheckUtils.canOpenSpellCheckerSession(textServicesManager))
			{
				if (DebugFlags.debugLog)
					Logger.logDebug(_Tag, "doSpellCheck> reset sessetion when active status change");
				recreateSession();
			}
			
			// One-shot flag: the session is rebuilt once and the flag cleared, so later calls
			// reuse the new session.
			if (SpellCheckUtils.isSpellCheckerEnabled()) 
			{
				if (DebugFlags.debugLog)
					Logger.logDebug(_Tag, "doSpellCheck> reset sessetion when insert dictionary");
				recreateSession();
				SpellCheckUtils.setSpellCheckerEnabled(false);
			}
			if (!hasSession()) 
			{
				Logger.logError(_Tag, "doSpellCheck> sessetion failed");
				timeoutHandler.sendResult(false);
				return;
			}

			// The millisecond clock truncated to int is the cookie; two calls in the same
			// millisecond share a key, and the later put replaces the earlier segment.
			int cookie = (int)System.currentTimeMillis();
			SpellCheckUtils.WordSegment seg = new SpellCheckUtils.WordSegment(word, offsetX, offsetY, trimmed, lineHeight, leftScroll, padding);
			suggestionRequests.put(new Integer(cookie), seg);

			TextInfo textInfo = new TextInfo(word, cookie, 116202);
			TextInfo[] textInfos = { textInfo };
			// Asks for at most 5 suggestions per word; results come back through
			// onGetSentenceSuggestions.
			spellCheckerSession.getSentenceSuggestions(textInfos, 5);	
			// The pending timeout message marks the request as live; once it has fired,
			// onGetSentenceSuggestions drops the results.
			timeoutHandler.postTimeout(1000);
		}
		catch (Exception e)
		{
			Logger.logError(_Tag, "doSpellCheck> exception : " + e.toString());
			timeoutHandler.sendResult(false);
		}	
	}
	
	/**
	 * Left empty because only getSentenceSuggestions is requested.
	 */
	@Override
	public void onGetSuggestions(SuggestionsInfo[] arg0) 
	{

	}

	@Override
	public void onGetSentenceSuggestions(SentenceSuggestionsInfo[] results) 
	{
		// The timeout has already fired and the callback has been notified, so a second result
		// must not be sent. After release there is no handler and the result is ignored.
		RequestHandler handler = timeoutHandler;
		if (handler == null || handler.hasPendingTimeout() == false)
		{
			Logger.logError(_Tag, "onGetSentenceSuggestions> time out when do spell check.");
			return;
		}

		// True only if a trimmed segment had its style applied to a live web view; it is the value
		// carried in the result message.
		boolean trimmed = false;
		ArrayList<String> suggestionList = new ArrayList<String>();
		
		if (results != null)
		{						
			for (SentenceSuggestionsInfo ssi : results)
			{
				if (ssi != null) 
				{
					final int size = ssi.getSuggestionsCount();
					for (int i = 0; i < size; ++i)
					{
						SuggestionsInfo si = ssi.getSuggestionsInfoAt(i);
						int attrs = si.getSuggestionsAttributes();
						// Words the checker does not flag as a likely typo are skipped, so a
						// correctly spelled word opens no popup.
						boolean looksLikeTypo = ((attrs & SuggestionsInfo.RESULT_ATTR_LOOKS_LIKE_TYPO) > 0);
						// The cookie returns from the TextInfo built in doSpellCheck and selects
						// the stored segment.
						int wordId = si.getCookie();
						SpellCheckUtils.WordSegment ws = suggestionRequests.get(wordId);

						if (ws == null || looksLikeTypo == false) 
						{
							continue;
						}

						// Each matching entry overwrites currentRequest and the list, so with
						// several hits the popup shows the last one.
						currentRequest = ws;
						suggestionList.clear();

						final int csize = si.getSuggestionsCount();
						for (int j = 0; j < csize; ++j) 
						{
							String wordStr = si.getSuggestionAt(j);
							suggestionList.add(wordStr);
						}

						if (ws.trimmed) 
						{
							EditableWebView webView = weakRefWebView.get();
							
							if (webView==null)
							{
								if (DebugFlags.debugLog)
									Logger.logDebug(_Tag, "onGetSentenceSuggestions> webview == null.");
							}
							else
							{
								webView.applyStyle(ws);
								trimmed = true;
							}
						}
						
						// Zero or negative offsets skip the popup. The anchor is a 2x1 box ending
						// at the offset: offset (100.7, 40.2) gives left 98, top 39, right 100,
						// bottom 40.
						if (ws.offsetX > 0 && ws.offsetY > 0) 
						{
							anchorRect.left = (int)(ws.offsetX - 2);
							anchorRect.top = (int)(ws.offsetY - 1);
							anchorRect.right = (int)ws.offsetX;
							anchorRect.bottom = (int)ws.offsetY;

							showSuggestionWindow(suggestionList);
						}
					}
				}
			}
		}
		
		// Sent even when no typo was found, so the callback still learns the request finished;
		// handling this message also cancels the pending timeout.
		handler.sendResult(trimmed);
	}
	
	/**
	 * Moves the anchor into window coordinates by adding the view's window location and
	 * subtracting its scroll, then chooses a spot where the popup fits on the display.
	 */
	private void updateSuggestionWindowPosition()
	{
		if (suggestionWindow != null) 
		{
			EditableWebView webView = weakRefWebView.get();
			
			if (webView==null)
			{
				if (DebugFlags.debugLog)
					Logger.logDebug(_Tag, "updateSuggestionWindowPosition> webview == null.");
				return;
			}
			
			Rect rect = new Rect(anchorRect);
				
			int[] location = new int[2];
			webView.getLocationInWindow(location);
			rect.offset(location[0], location[1]);
			rect.offset(webView.getScrollX()*-1, webView.getScrollY()*-1);
			Point pt = new Point();
			display.getSize(pt);

			int w = suggestionWindow.getPopupWidth();
			int h = suggestionWindow.getContentHeight();
			
			// If the popup would run past the screen bottom, its top is raised so its bottom meets
			// the screen edge, and it moves left of the word, else right of it, else is clamped.
			// Example: screen 1080x1920, popup 300x600, anchor left 200, right 202, bottom 1500:
			// top becomes 1320, 200-300 is negative, 202+300 fits, so left becomes 202.
			if ((pt.y - h) < rect.bottom) 
			{
				rect.bottom = pt.y - h;
				if ((rect.left - w) >= 0)
					rect.left -= w;
				else if ((rect.right + w) <= pt.x)
					rect.left = rect.right;
				else
					rect.left = Math.min(pt.x - w, rect.left);
			} 
			else 
			{
				// Otherwise the popup opens at the word's bottom, shifted left only as far as
				// needed to keep its right edge on screen.
				rect.left = Math.min(pt.x - w, rect.left);
			}

			suggestionWindow.setAnchor(rect.left, rect.bottom);
			suggestionWindow.show();
		}		
	}
	
	/**
	 * Creates the window on first use and measures it before positioning, because the position
	 * step needs its width and height; then hides the soft keyboard.
	 */
	private void showSuggestionWindow(ArrayList<String> suggestions) 
	{
		if (suggestionWindow == null) 
			suggestionWindow = new SuggestionWindow();

		if (suggestionWindow != null) 
		{
			suggestionWindow.updateSuggestions(suggestions);
			suggestionWindow.updateDimension();
			updateSuggestionWindowPosition();
			
			EditableWebView webView = weakRefWebView.get();
			
			if (webView==null)
			{
				if (DebugFlags.debugLog)
					Logger.logDebug(_Tag, "showSuggestionWindow> webview == null.");
				return;
			}
			
			webView.hideSoftKeyboard();
		}
	}

	/**
	 * Popup list of at most five suggestions followed by an add-to-dictionary row (type -1) and a
	 * delete row (type -2); a suggestion's type is its index.
	 */
	class SuggestionWindow implements AdapterView.OnItemClickListener
	{				
		PopupWindow popupWindow = null;
		ViewGroup contentView = null;
		ArrayList<SuggestionItem> items = null; // include sugesstion words & add/delete word
		SuggestionAdapter adapter = null;		
		SuggestionItem selectedItem = null;
		/**
		 * Row count the adapter reports; updateSuggestions keeps it equal to items.size().
		 */
		int itemCount;
		int anchorX;
		int anchorY;

		class SuggestionItem
		{
			public String text;
			public int type;
			
			public SuggestionItem(String t, int id)
			{
				text = t;
				type = id;
			}
		}
		
		/**
		 * If the context is gone every field stays null; show and updateDimension then return
		 * early and getPopupWidth returns 0.
		 */
		public SuggestionWindow()
		{						
			Context context = weakRefContext.get();
			if (context == null)
			{
				if (DebugFlags.debugLog)
					Logger.logDebug(_Tag, "SuggestionWindow> context == null.");
				return;
			}
			
			popupWindow = new PopupWindow(context, null, SpellCheckUtils.getSuggestionsPopupStyleId());
			popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
			popupWindow.setClippingEnabled(false);
			popupWindow.setBackgroundDrawable(new ColorDrawable(0xffeeeeee));
			popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
			popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			popupWindow.setFocusable(true);
			items = new ArrayList<SuggestionItem>();
			ListView listView = new ListView(context);
			adapter = new SuggestionAdapter();
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
			contentView = listView;
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			contentView.setLayoutParams(lp);
			popupWindow.setContentView(contentView);
			// The listener applies the chosen row to the web view, so onItemClick only records the
			// choice and dismisses.
			popupWindow.setOnDismissListener(new SuggestionDismissListener(this, SpellCheckHelper.this));
		}

	    @Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	    {
	    	// Row -1 opens the system user dictionary insert screen for the current word; row -2
	    	// and suggestions do nothing here, since the edit happens on dismiss.
	    	if (position < items.size()) 
	    	{
	    		SuggestionItem suggestionItem = items.get(position);
	    		selectedItem = suggestionItem;
	    		
	    		switch(suggestionItem.type)
		    	{
		    	case -1:	    		
		    		Context context = weakRefContext.get();
		    		
		    		if (context==null)
		    		{
		    			if (DebugFlags.debugLog)
		    				Logger.logDebug(_Tag, "onItemClick> context == null.");
		    			return;
		    		}
		    		
					Intent intent = new Intent("com.android.settings.USER_DICTIONARY_INSERT");
					intent.putExtra("word", currentRequest.text);
					// NEW_TASK is needed to start an activity from a context that may not be an
					// activity.
					intent.setFlags(intent.getFlags()|Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);						
		    		break;
		    	case -2:	    		
		    		break;
		    	default:	    		
		    		if (suggestionItem.text!=null && suggestionItem.text.length()>0)
		    		{
		    			if (DebugFlags.debugLog)
			    			Logger.logDebug(_Tag, "onItemClick> mSuggestion = " + suggestionItem.text);		    			
		    		}		    		
		    		break;
		    	}
		    	
		    	// Dismissing runs SuggestionDismissListener, which reads the selectedItem set
		    	// above.
		    	popupWindow.dismiss();
	    	}
	    }

		public void show() 
		{
			if (popupWindow==null)
				return;

			EditableWebView webView = weakRefWebView.get();
			
			if (webView==null)
			{
				if (DebugFlags.debugLog)
					Logger.logDebug(_Tag, "show> webview == null.");
				return;
			}
			
			// update moves a popup that is already visible; -1 keeps its current size.
			if (popupWindow.isShowing()) 
			{
				popupWindow.update(anchorX, anchorY, -1, -1);
			} 
			else 
			{
				popupWindow.showAtLocation(webView, Gravity.NO_GRAVITY, anchorX, anchorY);
			}
		}

		public void updateSuggestions(ArrayList<String> suggestions) 
		{
			if (items == null || adapter == null) 
			{
				if (DebugFlags.debugLog)
					Logger.logDebug(_Tag, "updateSuggestions> mSuggestionList: " + items + ", mSuggestionsAdapter: " + adapter);
				return;
			}

			Context context = weakRefContext.get();
			
			if (context==null)
			{
				if (DebugFlags.debugLog)
					Logger.logDebug(_Tag, "updateSuggestions> context == null.");
				return;
			}
			
			items.clear();
			
			// Caps suggestions at five, matching the limit requested from the session, then two
			// fixed rows follow: 7 suggestions give 5 + 2 = 7 rows, 2 give 4 rows.
			int itemSize = 5;
			itemCount = 0;

			for (int i = 0; i < suggestions.size(); i++) 
			{
				String word = suggestions.get(i);
				items.add(new SuggestionItem(word, i));
				++itemCount;
				if (itemCount == itemSize) break;
			}

			items.add(new SuggestionItem(context.getString(SpellCheckUtils.getAddToDictionaryStringId()), -1));
			items.add(new SuggestionItem(context.getString(SpellCheckUtils.getDeleteTextStringId()), -2));
			itemCount += 2;
			adapter.notifyDataSetChanged();
		}

		public void setAnchor(int x, int y) 
		{
			anchorX = x;
			anchorY = y;
		}

		/**
		 * Width is the widest row measured against the screen size, plus the background's side
		 * padding; the list is measured at that exact width so getContentHeight has a height to
		 * read.
		 */
		public void updateDimension()
		{						
			if (popupWindow==null || contentView==null)
			{
				if (DebugFlags.debugLog)
					Logger.logDebug(_Tag, "updateDimension> mPopupWindow: " + popupWindow + ", mContentView: " + contentView);
				return;
			}
					
			Context context = weakRefContext.get();
			
			if (context==null)
			{
				if (DebugFlags.debugLog)
					Logger.logDebug(_Tag, "updateDimension> context == null.");
				return;
			}

			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			int screenWidthPixels = dm.widthPixels;
			int screenHeightPixels = dm.heightPixels;
			int wmsspec = MeasureSpec.makeMeasureSpec(screenWidthPixels, MeasureSpec.AT_MOST);
			int hmsspec = MeasureSpec.makeMeasureSpec(screenHeightPixels, MeasureSpec.AT_MOST);
			int maxWidth = 0;
			View itemView = null;
			
			for (int i = 0; i < itemCount; ++i)
			{
				// Passes the previous view back as convertView, so only the first call inflates
				// and later rows reuse it.
				itemView = adapter.getView(i, itemView, contentView);
				if (itemView == null) continue;
				itemView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
				itemView.measure(wmsspec, hmsspec);
				int width = itemView.getMeasuredWidth();
				maxWidth = Math.max(maxWidth, width);
			}
			contentView.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY), hmsspec);
			Drawable bg = popupWindow.getBackground();
			if (bg != null)
			{
				Rect rect = new Rect();
				bg.getPadding(rect);
				maxWidth = maxWidth + rect.left + rect.right;
			}
			
			popupWindow.setWidth(maxWidth);		
		}
		
		public int getPopupWidth()
		{
			int width = popupWindow==null?0:popupWindow.getWidth();
			return width;
		}
		
		/**
		 * Gives a useful value only after updateDimension has measured contentView; adds the
		 * background's top and bottom padding.
		 */
		public int getContentHeight()
		{
			int height = 0;
			
			if (popupWindow==null || contentView==null)
				return height;
			
			Drawable bg = popupWindow.getBackground();
			if (bg == null) 
			{
				height = contentView.getMeasuredHeight();
			} 
			else 
			{
				Rect rect = new Rect();
				bg.getPadding(rect);
				height = contentView.getMeasuredHeight() + rect.top + rect.bottom;
			}
			
			return height;
		}

		private class SuggestionAdapter extends BaseAdapter
		{
			private LayoutInflater inflater = null;

			public SuggestionAdapter()
			{				
				Context context = weakRefContext.get();
				
				if (context==null)
				{
					if (DebugFlags.debugLog)
						Logger.logDebug(_Tag, "SuggestionAdapter> context == null.");
					return;
				}
				inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}

			@Override
			public int getCount()
			{
				return itemCount;
			}

			@Override
			public Object getItem(int position)
			{
				return items.get(position);
			}

			@Override
			public long getItemId(int position)
			{
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				TextView textView = (TextView)convertView;
				Context context = weakRefContext.get();
				
				if (context==null)
				{
					if (DebugFlags.debugLog)
						Logger.logDebug(_Tag, "SpellCheckHelper> init failed, context == null.");
					return null;
				}
				
				// The layout id is read from the theme by the attribute index SpellCheckUtils
				// supplies; 0 means not found, and then no new row view can be inflated.
				int suggestionItemLayoutId = 0;

				TypedArray attributes = context.getTheme().obtainStyledAttributes(SpellCheckUtils.getTextViewAttributes());
				suggestionItemLayoutId = attributes.getResourceId(SpellCheckUtils.getSuggestionItemLayoutId(), 0);
				if (0 == suggestionItemLayoutId) {
					Logger.logWarning(_Tag, "Can not find @com.android.internal:layoutId/text_edit_suggestion_item");
				}

				boolean isNewSuggestionItem = false;
				int sPadding = 0;
				int ePadding = 0;
				int tPadding = 0;
				int bPadding = 0;

				// Inflate a new item view only when there is no view to reuse.
				if (null != inflater && null == textView && 0 != suggestionItemLayoutId)
				{
					textView = (TextView)inflater.inflate(context.getResources().getLayout(suggestionItemLayoutId), parent, false);				
					textView.setBackgroundColor(0x00000000);
					isNewSuggestionItem = true;
					sPadding = textView.getPaddingLeft();
					ePadding = textView.getPaddingRight();
					tPadding = textView.getPaddingTop();
					bPadding = textView.getPaddingBottom();
				}	
				if (textView==null)
				{
					Logger.logWarning(_Tag, "Can not new textView");
					return null;
				}

				SuggestionItem suggestionItem = items.get(position);
				String hint = suggestionItem.text;
				textView.setText(hint);

				// Fixed rows get the bold list style and suggestions the plain one; each style is
				// looked up by name at runtime and skipped if absent.
				if (suggestionItem.type == -1) 
				{
					int styleId = context.getResources().getIdentifier("@com.htc:style/list_primary_m_bold", "style", "com.htc");
					if (styleId != 0) textView.setTextAppearance(context, styleId);
				}
				else if (suggestionItem.type == -2) 
				{
					int styleId = context.getResources().getIdentifier("@com.htc:style/list_primary_m_bold", "style", "com.htc");
					if (styleId != 0) textView.setTextAppearance(context, styleId);
				}
				else 
				{
					textView.setCompoundDrawables(null, null, null, null);
					int styleId = context.getResources().getIdentifier("@com.htc:style/list_primary_m", "style", "com.htc");
					if (styleId != 0) textView.setTextAppearance(context, styleId);
				}

				int resId = context.getResources().getIdentifier("@com.htc:drawable/common_list_item_background", "drawable", "com.htc");
				if (resId != 0) 
				{
					textView.setBackgroundResource(resId);
					// Padding is enlarged only for freshly inflated views, from the layout's own
					// values, so a reused view is not scaled again: top padding 10 becomes 14.
					if(isNewSuggestionItem)
						textView.setPadding(sPadding, (int)(tPadding*1.4), ePadding,(int)(bPadding*1.4));
				}				

				return textView;
			}
		}
	}

	/**
	 * Bound to the looper of the thread that creates it. TIMEOUT marks a pending request and CHECK
	 * reports the result, cancelling the timeout first; both call onReady, and the trimmed flag in
	 * msg.obj is only logged.
	 */
	private static class RequestHandler extends Handler
	{
		final int TIMEOUT_WHAT = 5321;
		final int CHECK_WHAT = 5322;

		SpellCheckUtils.SpellCheckCallback callback;

		public RequestHandler()
		{
			callback = null;
		}

		public RequestHandler(SpellCheckUtils.SpellCheckCallback cb)
		{
			callback = cb;
		}

		@Override
		public void handleMessage(Message msg)
		{
			if (DebugFlags.debugLog)
				Logger.logDebug(_Tag, "RequestHandler>" + msg.what  + ", " + msg.obj + ", " + callback);
			
			switch(msg.what)
			{
			case TIMEOUT_WHAT: 
				if (callback != null)
					callback.onReady();
				break;
			case CHECK_WHAT:
				if (hasMessages(TIMEOUT_WHAT))
					removeMessages(TIMEOUT_WHAT);
				if (callback != null)
					callback.onReady();
				break;
			}
		}

		public boolean hasPendingTimeout()
		{
			return hasMessages(TIMEOUT_WHAT);
		}

		public void postTimeout(int intervalMs)
		{
			Message msg = obtainMessage(TIMEOUT_WHAT);
			sendMessageDelayed(msg, intervalMs);
		}

		public void sendResult(boolean trimmmed)
		{
			Message msg = obtainMessage(CHECK_WHAT);
			msg.obj = Boolean.valueOf(trimmmed);
			msg.sendToTarget();
		}
	}
}
