package com.htc.android.mail;

import android.graphics.Picture;
import android.webkit.WebView;

import com.htc.android.mail.compose.ComposeUtil;
import com.htc.android.mail.compose.SpellCheckUtils;
import com.htc.android.mail.util.ImeUtil;

/**
 * Sets up the web view for editing on the first new picture after it is marked editable.
 */
class NewPictureListener implements WebView.PictureListener {

	final ComposeActivity.BodyWebEditor holder;

	NewPictureListener(ComposeActivity.BodyWebEditor holder) {
		this.holder = holder;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onNewPicture(final WebView view, Picture pic) {

		// Focuses and opens the keyboard while input is blocked, unless the message is signed.
		if (holder.inputBlocked && !holder.activity.isSigned) {
			view.requestFocus();
			ImeUtil.setSoftInputVisible(holder.activity.appContext, view, true);
			((ComposeWebView)view).placeCursor();
		}
		if(holder.editable) {
			ComposeUtil.logWithTimestamp("onNewPicture");
			((ComposeWebView)view).setupEditing();
			((ComposeWebView)view).setupSelection();
			((ComposeWebView)view).setupScrolling();

			((ComposeWebView)view).setAutoDirection(true);
			((ComposeWebView)view).setupLayout();
			//for spell check
			((ComposeWebView)view).setSpellCheckStyle(SpellCheckUtils.getSuggestionUnderlineColor(holder.activity));
			((ComposeWebView)view).applySpellCheck();
			if(ComposeUtil.sShowHeader)
				((ComposeWebView)view).showHeader();
			holder.scrollCallback = holder.activity.new ScrollCallback();
			holder.activity.scrollView.setScrollViewCallBack(holder.scrollCallback);
			holder.insertEnabled = true;
			// A body that came in before editing was ready is applied now, then cleared so it is
			// not applied twice.
			if(holder.pendingBody != null && !holder.pendingBody.isEmpty()){
				holder.setTitle2(holder.pendingBody);
				holder.pendingBody = "";
			}

			((ComposeWebView)view).setOnContentChangedListener(holder.pictureListener);
			holder.activity.initQuotedWebview();
		}
		// Both flags are reset at the end, so the setup and focus steps run only once per arming.
		holder.editable = false;
		holder.inputBlocked = false;
	}
}
