/*
 * Part of the compose screen's activity: a text watcher that passes typed text to the recipient
 * adapter and marks the draft changed, a lifecycle callback that refreshes the editor on enter and
 * calls cleanupTempFiles on leave, a bridge through which compose callbacks set the command and
 * meeting flag and read the editor text and slide layout, and a holder for attachment details. The
 * watcher and the bridge both act directly on fields owned by the enclosing activity.
 */
package com.htc.android.mail;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Time;
import android.view.View;
import android.widget.LinearLayout;
import com.htc.android.mail.activity.MailActivity;
import com.htc.android.mail.compose.ComposeCallbacks;
import com.htc.android.mail.compose.ComposeController;
import com.htc.android.mail.compose.FocusOrderHelper;
import com.htc.android.mail.compose.SmartCommandHelper;
import com.htc.android.mail.eassvc.util.EasCommonUtil;
import com.htc.android.mail.util.ActivityCallback;
import com.htc.android.mail.util.DialogUtil;
import com.htc.android.mail.util.EmailAddressAdapter;
import com.htc.android.mail.util.ImeUtil;
import com.htc.android.mail.util.ToastUtil;
import com.htc.android.mail.widget.MailActionBarExt;
import com.htc.android.mail.widget.SeparatorCursorAdapter;
import com.htc.lib1.popup.widget.HtcAutoCompleteTextView;
import com.htc.lib1.popup.widget.HtcEditText;
import com.htc.lib1.popup.widget.HtcRimButton;
import com.htc.lib1.cc.widget.recipientblock.ReceiverList;
import com.htc.lib1.HtcCalendarFramework.util.calendar.CalendarInfo;
import com.htc.lib1.HtcCalendarFramework.util.calendar.CalendarManager;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ComposeActivity extends MailActivity {

    ComposeTask composeTask;
    private UiHandler uiHandler;
    StringListAdapter stringListAdapter;
    OptionListAdapter optionListAdapter;
    LabelListAdapter labelListAdapter;
    ChoiceListAdapter choiceListAdapter;

    /**
     * Only afterTextChanged does work, so the watcher reacts once per edit after the text has
     * settled.
     */
    class ComposeTextWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
            // The adapter can be absent, and the null check then skips the constraint update;
            // markChanged still runs, so every edit flags the draft either way.
            if (recipientAdapter != null) {
                recipientAdapter.setLastConstraint(s.toString());
            }
            markChanged();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        }
    }

    private class ActivityCallbackHandler extends ActivityCallback.EmptyCallback {

        @Override
        public void onEnter() {
            ComposeActivity.this.refreshComposeEditor(false);
        }

        @Override
        public void onLeave() {
            cleanupTempFiles();
        }
    }

    public static class ComposeHostBridge implements ComposeCallbacks.HostBridge {

        /**
         * Holds the activity itself rather than a copy of its state, so each setter takes effect
         * at once for any later reader of command or hasMeeting.
         */
        private ComposeActivity activity;

        public ComposeHostBridge(ComposeActivity activity) {
            this.activity = activity;
        }

        @Override
        public void setCommand(String command) {
            activity.command = command;
        }

        @Override
        public void setHasMeeting(boolean hasMeeting) {
            activity.hasMeeting = hasMeeting;
        }

        @Override
        public String getEditorText() {
            // Returns null until an editor helper exists, so callers must handle a null body text.
            return activity.editorHelper != null ? activity.editorHelper.getContent() : null;
        }

        @Override
        public LinearLayout getSlideLayout() {
            return activity.slideLayout;
        }
    }

    /**
     * Plain data holder whose numeric fields start at 0 and strings at null until filled in; its
     * private constructor still lets code inside ComposeActivity create instances.
     */
    class AttachmentInfo {
        String displayName;
        String contentType;
        long dataId;
        long contactId;
        long size;

        private AttachmentInfo() {
        }
    }
}
