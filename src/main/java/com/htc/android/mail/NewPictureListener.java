/*
 * Reacts to each new picture drawn by the compose body WebView. If input was blocked and the
 * message is not signed, it focuses the view and shows the soft keyboard. On the first picture
 * after editable is set, it configures the ComposeWebView, sets up the scroll callback and content
 * listener, applies any pending body and starts the quoted web view. Both flags are then cleared,
 * so this setup runs once each time editable is set.
 */
package com.htc.android.mail;

import android.graphics.Picture;
import android.webkit.WebView;

import com.htc.android.mail.compose.ComposeUtil;
import com.htc.android.mail.compose.SpellCheckUtils;
import com.htc.android.mail.util.ImeUtil;

class NewPictureListener implements WebView.PictureListener {

	final ComposeActivity.BodyWebEditor holder;

	NewPictureListener(ComposeActivity.BodyWebEditor holder) {
		this.holder = holder;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onNewPicture(final WebView view, Picture pic) {

		if (holder.inputBlocked && !holder.activity.isSigned) {
			view.requestFocus();
			ImeUtil.setSoftInputVisible(holder.activity.appContext, view, true);
			((ComposeWebView)view).requestEditorFocus();
		}
		if(holder.editable) {
			ComposeUtil.logWithTimestamp("onNewPicture");
			((ComposeWebView)view).redo();
			((ComposeWebView)view).copy();
			((ComposeWebView)view).cut();

			((ComposeWebView)view).setAutoDirection(true);
			((ComposeWebView)view).paste();
			//for spell check
			((ComposeWebView)view).setSpellCheckStyle(SpellCheckUtils.getSuggestionUnderlineColor(holder.activity));
			((ComposeWebView)view).toggleSpellCheck();
			if(ComposeUtil.sShowHeader)
				((ComposeWebView)view).selectAll();
			holder.scrollCallback = new ComposeActivity.ScrollCallback(holder.activity);
			holder.activity.scrollView.setScrollViewCallBack(holder.scrollCallback);
			holder.pageLoaded = true;
			// A body set before the page loaded waits in pendingBody. It is applied here and then
			// reset to an empty string, not null.
			if(holder.pendingBody != null && !holder.pendingBody.isEmpty()){
				holder.setTitle2(holder.pendingBody);
				holder.pendingBody = "";
			}

			((ComposeWebView)view).setOnContentChangedListener(holder.editorCallback);
			holder.activity.initQuotedWebview();
		}
		// Cleared even when editable was already false, so later pictures skip the setup block.
		holder.editable = false;
		holder.inputBlocked = false;
	}
}
