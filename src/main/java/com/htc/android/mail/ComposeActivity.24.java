/*
 * Holds helper types for the compose screen: an attachment detail record, a bridge that routes
 * ComposeUtil text-holder calls onto the activity's fields, and a scroll callback that flushes
 * pending layout once the activity is ready. The bridge and the callback each keep a reference to
 * the activity and read or write its fields directly, so they share its state instead of copying
 * it.
 */
package com.htc.android.mail;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import com.htc.android.mail.activity.MailActivity;
import com.htc.android.mail.compose.ComposeEditorListener;
import com.htc.android.mail.compose.ComposeUtil;
import com.htc.android.mail.compose.EditorHelper;
import com.htc.android.mail.text.CharReplacer;
import com.htc.android.mail.util.DialogUtil;
import com.htc.android.mail.util.EmailAddressAdapter;
import com.htc.android.mail.util.ImeUtil;
import com.htc.android.mail.util.ListItemUtil;
import com.htc.android.mail.widget.ComposeResizeView;
import com.htc.android.mail.widget.ComposeScrollView;
import com.htc.android.mail.widget.ComposeStyleBar;
import com.htc.android.mail.widget.MailActionBarExt;
import com.htc.android.mail.widget.MailFooterBar;
import com.htc.android.mail.widget.MailOverLapLayout;
import com.htc.lib1.popup.widget.HtcAutoCompleteTextView;
import com.htc.lib1.popup.widget.HtcImageButton;
import com.htc.lib1.popup.widget.HtcRimButton;
import com.htc.lib1.cc.widget.recipientblock.ReceiverList;
import java.lang.ref.WeakReference;

public class ComposeActivity extends MailActivity {
    /**
     * Plain data record; its private constructor limits creation to code inside ComposeActivity.
     */
    class AttachmentInfo {
    	long dataId;
        String displayName, displayName2;
        long size;
        long contactId;

        private AttachmentInfo() {}
    }

	public static class ComposeHostBridge implements ComposeUtil.ComposeTextHolder {
		private ComposeActivity activity;
		public ComposeHostBridge(ComposeActivity activity2) {
			activity = activity2;
		}
		@Override
		public void setText(String text) {
			// Text handed to the holder is stored as the activity's action rather than shown in a
			// view.
			activity.action = text;
		}
		@Override
		public void setEnabled(boolean enabled) {
			// The enabled flag is reused as the meeting marker, so setEnabled(false) clears
			// hasMeeting.
			activity.hasMeeting = enabled;
		}
		@Override
		public String getText2() {
			// Returns null when no meeting item is set, so callers must handle a missing
			// description.
			return activity.meetingItem != null ? activity.meetingItem.getDescription() : null;
		}
		@Override
		public LinearLayout getContainer() {
			return activity.slideLayout;
		}
	}
    ReceiverAdapter bccAdapter;

  	public static class ScrollCallback implements ComposeUtil.ComposeCallback {
		private ComposeActivity activity2;

		public ScrollCallback(ComposeActivity composeActivity) {
			activity2 = composeActivity;
		}
		@Override
		public void onComplete() {
			// Both flags must be true; otherwise this completion does nothing and the callback is
			// not cleared.
			if (activity2.changeTracking && activity2.initialized) {
				activity2.flushPendingLayout();
				// Passing null detaches the scroll view's callback once the pending layout has
				// been flushed.
				activity2.scrollView.setScrollViewCallBack(null);
			}
		}
	}
}
