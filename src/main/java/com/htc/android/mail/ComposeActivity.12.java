/*
 * Holds a compose screen's text watcher and a bridge adapter. After each edit, the watcher passes
 * the whole current text to the account holder, when one exists, and marks the draft changed. The
 * bridge lets compose utility code read and write activity state through the ComposeTextHolder
 * interface: setText writes the action field, setEnabled writes the meeting flag, getContainer
 * returns the slide layout, and getText2 returns the meeting description.
 */
package com.htc.android.mail;

import android.content.Intent;
import android.database.Cursor;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Time;
import android.view.WindowManager;
import android.widget.LinearLayout;
import com.htc.android.mail.activity.MailActivity;
import com.htc.android.mail.compose.ComposeEditorListener;
import com.htc.android.mail.compose.ComposeUtil;
import com.htc.android.mail.compose.SmartCommandHelper;
import com.htc.android.mail.meeting.MeetingItem;
import com.htc.android.mail.util.ActivityCallback;
import com.htc.android.mail.util.BatchMoveTask;
import com.htc.android.mail.widget.ComposeQuotedArea;
import com.htc.android.mail.widget.MailActionBarExt;
import com.htc.lib1.popup.widget.HtcAutoCompleteTextView;
import com.htc.lib1.popup.widget.HtcEditText;
import com.htc.lib1.popup.widget.HtcImageButton;
import com.htc.lib1.popup.widget.HtcRimButton;
import com.htc.lib1.cc.widget.recipientblock.ReceiverList;
import java.util.ArrayList;

public class ComposeActivity extends MailActivity {

    class ComposeTextWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(final Editable subjectStr) {
            // When no account holder is set, the constraint update is skipped, but the draft is
            // still marked changed below.
            if (accountHolder != null){
                accountHolder.setLastConstraint(subjectStr.toString());
            }
            markChanged();
        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            /* not implemented */
        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            /* not implemented */
        }
    }



    public static class ComposeHostBridge implements ComposeUtil.ComposeTextHolder {
        private ComposeActivity activity;

        public ComposeHostBridge(final ComposeActivity activity) {
            this.activity = activity;
        }

        @Override
        public void setText(final String text) {
            // The text is only stored in the action field; no view is updated here.
            activity.action = text;
        }

        @Override
        public void setEnabled(final boolean enabled) {
            activity.hasMeeting = enabled;
        }

        @Override
        public LinearLayout getContainer() {
            return activity.slideLayout;
        }

        @Override
        public String getText2() {
            // Returns null when no meeting item is attached, instead of dereferencing it.
            return activity.meetingItem != null ? activity.meetingItem.getDescription() : null;
        }

    }

    StringListAdapter stringListAdapter;
}
