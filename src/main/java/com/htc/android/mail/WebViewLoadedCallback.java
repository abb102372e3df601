/*
 * Listens for content changes in the body web view. Unless the activity is finishing, it marks the
 * draft changed, sets the editor's contentChanged flag and notifies the attachment adapter.
 */
package com.htc.android.mail;

import android.webkit.WebView;

import com.htc.android.mail.compose.EditableWebView;

class WebViewLoadedCallback implements EditableWebView.OnContentChangedListener{

	final ComposeActivity.BodyWebEditor holder;

	WebViewLoadedCallback(ComposeActivity.BodyWebEditor holder) {
		this.holder = holder;
	}

	@Override
	public void onContentChanged(WebView v) {
		if(!holder.activity.isFinishing()){
			holder.activity.markChanged();
			holder.contentChanged = true;
			holder.activity.attachmentAdapter.notifyChanged();
		}
	}
}
