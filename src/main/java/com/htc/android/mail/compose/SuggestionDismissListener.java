/*
 * Applies the user's popup choice to the web view when the suggestion popup closes, after showing
 * the soft keyboard again. Add-to-dictionary writes the original word back, delete writes an empty
 * string, and a suggestion writes its text; closing without a choice changes nothing. selectedItem
 * is cleared afterwards so a later dismissal does not apply it again.
 */
package com.htc.android.mail.compose;

import android.widget.PopupWindow;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;

class SuggestionDismissListener implements PopupWindow.OnDismissListener
{
	final SpellCheckHelper.SuggestionWindow owner;
	final SpellCheckHelper helper;
	
	SuggestionDismissListener(SpellCheckHelper.SuggestionWindow owner, SpellCheckHelper helper)
	{
		this.owner = owner;
		this.helper = helper;
	}
	
	@Override
	public void onDismiss()
	{		
		EditableWebView webView = helper.weakRefWebView.get();
		
		if (webView==null)
		{
			if (DebugFlags.debugLog)
				Logger.logDebug(SpellCheckHelper._Tag, "onDismiss> webview == null.");
			// Without the view, nothing is applied and selectedItem stays set.
			return;
		}
		
		webView.showSoftKeyboard();

		if (this.owner.selectedItem != null) 
		{
	    	switch(this.owner.selectedItem.type)
	    	{
	    	case -1:
	    		webView.applyStyleWithValue(null, this.helper.currentRequest.text);
	    		if (DebugFlags.debugLog)
	    			Logger.logDebug(SpellCheckHelper._Tag, "SuggestionWindow> addword");
	    		break;
	    	case -2:
	    		webView.applyStyleWithValue(null, "");
	    		if (DebugFlags.debugLog)
	    			Logger.logDebug(SpellCheckHelper._Tag, "SuggestionWindow> deleteword");
	    		break;
	    	default:
	    		if (this.owner.selectedItem.text != null && this.owner.selectedItem.text.length() > 0)
	    		{
		    		if (DebugFlags.debugLog)
		    			Logger.logDebug(SpellCheckHelper._Tag, "SuggestionWindow> mSuggestion = " + this.owner.selectedItem.text);
		    		webView.applyStyleWithValue(null, this.owner.selectedItem.text);
	    		}
	    		break;
	    	}
	    	
			this.owner.selectedItem = null;
		}
	}
	
}
