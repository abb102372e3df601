/*
 * Handler for the body editor. Holding bodyLock, it sends message 200 to handleGetBodySignature
 * and 202 to handleSignatureMessage. Every message, of any kind, lowers pendingRequests by one,
 * and the web view is destroyed once that count falls below zero.
 */
package com.htc.android.mail;

import android.os.Handler;
import android.os.Message;

class MessageHandler extends Handler {

	final ComposeActivity.BodyWebEditor holder;

	MessageHandler(ComposeActivity.BodyWebEditor holder) {
		this.holder = holder;
	}

	@Override
	public void handleMessage(Message msg) {
		synchronized(holder.bodyLock) {
			switch (msg.what) {
			case 200:
				holder.handleGetBodySignature(msg);
				break;
			case 202:
				holder.handleSignatureMessage(msg);
				break;
			default:
				break;
			}
			holder.pendingRequests--;
			//clean up
			if (holder.pendingRequests < 0) {
				holder.destroyWebView();
			}
		}
	}
}
