/*
 * Helper types for the compose activity that other components use to reach its state.
 * ComposeHostBridge and ScrollCallback keep a reference to one ComposeActivity and read or write
 * its fields when ComposeUtil calls them. ActivityCallbackHandler turns enter and leave events
 * into calls on the outer activity. ActivityResultData groups attachment URIs, a result intent and
 * a dirty flag.
 */
package com.htc.android.mail;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import com.htc.android.mail.activity.MailActivity;
import com.htc.android.mail.compose.ComposeUtil;
import com.htc.android.mail.util.ActivityCallback;
import com.htc.android.mail.widget.SlideAnimationLayout;
import com.htc.lib1.popup.widget.HtcAutoCompleteTextView;
import com.htc.lib1.popup.widget.HtcImageButton;
import com.htc.lib1.popup.widget.HtcListItem2LineText;
import com.htc.lib1.popup.widget.HtcListItemColorIcon;
import com.htc.lib1.popup.widget.HtcRimButton;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ComposeActivity extends MailActivity {

	com.htc.lib1.popup.widget.MenuPopup menuPopup;
	ArrayList<com.htc.lib1.HtcCalendarFramework.util.calendar.CalendarEntry> calendarEntries;
	ItemAdapter itemAdapter;
	TextItemAdapter textItemAdapter;

	private class InsertImageTask extends AsyncTask<Void, Void, Void> {

		/**
		 * A weak reference lets the handler be garbage-collected while the task still holds it.
		 */
		private WeakReference<Handler> handlerRef = null;
	}

	class AddAttachmentsTask extends AsyncTask<Uri, Attachment, Integer> {
		/**
		 * Starts at 1, so values are left unscaled until a different ratio is set.
		 */
		private float scaleRatio = 1;
	}

	public static class ComposeHostBridge implements ComposeUtil.ComposeTextHolder {

		private ComposeActivity basedActivity;

		/**
		 * Every method below works directly on this activity's fields, so calls always see its
		 * current state.
		 */
		public ComposeHostBridge(ComposeActivity baseComposeActivity) {
			basedActivity = baseComposeActivity;
		}

		@Override
		public void setText(String action) {
			// The given text is stored as the activity's action, not shown anywhere.
			basedActivity.action = action;
		}

		@Override
		public void setEnabled(boolean isEnabled) {
			// The enabled state is recorded as whether the message has a meeting.
			basedActivity.hasMeeting = isEnabled;
		}

		@Override
		public String getDescription() {
			// Yields null when no meeting item is set, instead of dereferencing it.
			return basedActivity.meetingItem != null ? basedActivity.meetingItem.getDescription() : null;
		}

		@Override
		public LinearLayout getContainer() {
			return basedActivity.slideLayout;
		}
	}

	class ActivityResultData {
		public Uri[] attachmentUris;
		public Intent resultIntent;
		public boolean dirty;

		/**
		 * The private constructor limits creation to ComposeActivity code, and each instance
		 * starts empty and not dirty.
		 */
		private ActivityResultData() {
			attachmentUris = null;
			resultIntent = null;
			dirty = false;
		}
	}

	public static class ScrollCallback implements ComposeUtil.ComposeCallback {

		private ComposeActivity mBaseActivity;

		public ScrollCallback(ComposeActivity baseActivity) {
			mBaseActivity = baseActivity;
		}

		@Override
		public void onComplete() {
			// Both flags must be set; otherwise nothing happens and the scroll callback stays
			// registered.
			if (mBaseActivity.changeTracking && mBaseActivity.initialized) {
				mBaseActivity.flushPendingLayout();
				// Clearing the callback after the flush means the flush runs at most once per
				// registration.
				mBaseActivity.scrollView.setScrollViewCallBack(null);
			}
		}
	}

	private class ActivityCallbackHandler extends ActivityCallback.EmptyCallback {
		@Override
		public void onEnter() {
			setCcVisibility(false);
		}

		@Override
		public void onLeave() {
			ComposeActivity.this.cleanupTempFiles();
		}
	}
}
