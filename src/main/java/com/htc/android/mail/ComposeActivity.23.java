/*
 * Part of the compose screen: a handler that passes received HTML back to the activity, and two
 * text watchers that call markChanged on edits. The handler holds the activity only weakly and
 * reads its hasAppendedText flag, while the second watcher shares the isSuppressSave flag with the
 * activity. A message from createLoadMessage only applies the HTML, and one from
 * createRefreshMessage applies it and then sends.
 */
package com.htc.android.mail;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import com.htc.android.mail.activity.MailActivity;
import com.htc.android.mail.compose.ComposeEditorListener;
import com.htc.android.mail.util.DialogUtil;
import com.htc.android.mail.util.DialogUtil.AppDialogFragment.DialogHook;
import com.htc.android.mail.util.EmailAddressAdapter;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.widget.ComposeResizeView;
import com.htc.lib1.HtcCalendarFramework.util.calendar.CalendarInfo;
import com.htc.lib1.popup.widget.HtcAutoCompleteTextView;
import com.htc.lib1.popup.widget.HtcImageButton;
import com.htc.lib1.popup.widget.HtcRimButton;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ComposeActivity extends MailActivity {
    
    public static class ComposeHandler2 extends Handler {
        /**
         * A weak reference keeps queued messages from holding the activity in memory after it is
         * gone.
         */
        private final WeakReference<ComposeActivity> activityRef;

        public ComposeHandler2(ComposeActivity activity) {
            activityRef = new WeakReference<ComposeActivity>(activity);
        }

        @Override
        public void handleMessage(final Message msg) {
            if (DebugFlags.debugLog) {
                Logger.log("ComposeActivity", "handleMessage>" + msg.what);
            }
            final ComposeActivity activity = activityRef.get();
            // Once the activity has been collected, any pending message is dropped without action.
            if (activity == null) {
                if (DebugFlags.debugLog) {
                    Logger.log("ComposeActivity", "handleMessage> composeActivity was destroied.");
                }
                return;
            }

            switch (msg.what) {
                case 6601:
                    activity.onHtmlReceived(msg, activity.hasAppendedText);
                    break;
                // onHtmlReceived runs before doSendMail2, so the send works on content that
                // already includes the received HTML.
                case 6602: {
                    activity.onHtmlReceived(msg, activity.hasAppendedText);
                    activity.doSendMail2();
                }
                    break;
                default:
                    break;
            }
        }

        /**
         * Both factory methods build messages on this handler, so handleMessage is where they are
         * dispatched.
         */
        public android.os.Message createLoadMessage() {
            return obtainMessage(6601);
        }


        public android.os.Message createRefreshMessage() {
            return obtainMessage(6602);
        }
    }
    
    class ComposeTextWatcher implements TextWatcher
    {
		public void afterTextChanged(Editable editable) 
		{
			// With no accountHolder only markChanged runs, so change tracking still works.
			if(accountHolder != null)
				accountHolder.setLastConstraint(editable.toString());

			markChanged();
		}

		public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {

		}

		public void onTextChanged(CharSequence sequence, int start, int before, int count) {

		}
    }
    
    class ComposeTextWatcher2 implements TextWatcher
    {
		public void afterTextChanged(Editable editable) 
		{
			// isSuppressSave skips exactly one edit: if it is set, one callback passes without
			// markChanged, then the flag is cleared so the next edit marks the draft changed.
			if(!isSuppressSave)
				markChanged();
			isSuppressSave = false;
		}

		public void beforeTextChanged(CharSequence sequence, int start, int count, int after) 
		{
		}

		public void onTextChanged(CharSequence sequence, int start, int before, int count) 
		{

		}
    }
    
    ConversationAdapter mAdapter;
}
