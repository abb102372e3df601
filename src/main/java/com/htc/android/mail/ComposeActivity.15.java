/*
 * Connects compose helper code to ComposeActivity state: a static bridge exposes activity fields
 * through the ComposeUtil.ComposeTextHolder interface, a small holder carries per-attachment
 * contact data, and a text watcher reacts to edits. The bridge turns setText and setEnabled calls
 * into writes of activity fields, and the watcher passes each edited text to accountHolder before
 * calling markChanged.
 */
package com.htc.android.mail;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.text.format.Time;
import android.view.View;
import android.view.ViewStub;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.htc.android.mail.activity.MailActivity;
import com.htc.android.mail.activity.managerecipient.ManageRecipientActivity;
import com.htc.android.mail.compose.ComposeEditorListener;
import com.htc.android.mail.compose.ComposeNavigationController;
import com.htc.android.mail.compose.ComposeUtil;
import com.htc.android.mail.compose.SmartCommandHelper;
import com.htc.android.mail.eassvc.util.EasCommonUtil;
import com.htc.android.mail.meeting.ICalUtil;
import com.htc.android.mail.meeting.MeetingItem;
import com.htc.android.mail.meeting.MeetingRequest;
import com.htc.android.mail.meeting.MeetingResponseBuilder;
import com.htc.android.mail.meeting.MeetingUtil;
import com.htc.android.mail.util.BatchMoveTask;
import com.htc.android.mail.util.ListItemUtil;
import com.htc.android.mail.widget.ComposeQuotedArea;
import com.htc.android.mail.widget.ComposeScrollView;
import com.htc.android.mail.widget.ComposeStyleBar;
import com.htc.android.mail.widget.MailActionBarExt;
import com.htc.android.mail.widget.MailFooterBar;
import com.htc.android.mail.widget.SeparatorCursorAdapter;
import com.htc.android.mail.widget.SlideAnimationLayout;
import com.htc.android.mail.widget.simpleListItem.AttachmentSimpleListItem;
import com.htc.lib1.popup.widget.HtcAutoCompleteTextView;
import com.htc.lib1.popup.widget.HtcEditText;
import com.htc.lib1.popup.widget.HtcImageButton;
import com.htc.lib1.popup.widget.HtcListItemLabeledLayout;
import com.htc.lib1.popup.widget.HtcRimButton;
import com.htc.lib1.cc.widget.recipientblock.RecipientBlock;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ComposeActivity extends MailActivity 
{
    SuggestionAdapter suggestionAdapter;

    /**
     * Static, so it reaches the activity only through the reference given to its constructor;
     * holding that strong reference means a live bridge also keeps its activity alive.
     */
    public static class ComposeHostBridge implements ComposeUtil.ComposeTextHolder
    {
        private ComposeActivity activity;

        public ComposeHostBridge(final ComposeActivity activity){
          this.activity = activity;
        }

        @Override
        public void setText(final String text){
          // The text is stored in the activity's action field rather than in a view, and each call
          // overwrites the previous value.
          this.activity.action = text;
        }

        @Override
        public void setEnabled(final boolean isEnabled){
          // The holder's enabled state is kept as the activity's hasMeeting flag, so enabling or
          // disabling through the interface toggles that flag.
          this.activity.hasMeeting = isEnabled;
        }

        @Override
        public String getDescription(){
          // Yields null when meetingItem is unset, so callers must handle a missing description.
          return (this.activity.meetingItem != null) ? this.activity.meetingItem.getDescription() : null;
        }

        @Override
        public LinearLayout getContainer(){
          // Returns the activity's own slideLayout reference, so changes callers make to it affect
          // the activity's layout.
          return this.activity.slideLayout;
        }
    }

    /**
     * The private constructor means only code inside ComposeActivity can create one, and as an
     * inner class each instance belongs to an enclosing activity.
     */
    class AttachmentInfo
    {
        String displayName;
        String address;
        long contactId;
        long dataId;
        long size;

        private AttachmentInfo(){
        }
    }

    /**
     * Non-static, so it reads accountHolder and calls markChanged on its enclosing activity.
     */
    class ComposeTextWatcher
        implements TextWatcher
    {
        @Override
        public void afterTextChanged(final Editable paramEditable)
        {
            // When accountHolder is null the constraint update is skipped, but the change is still
            // marked.
            if (accountHolder != null) {
                accountHolder.setLastConstraint(paramEditable.toString());
            }
            markChanged();
        }

        /**
         * Only afterTextChanged does work; this callback and onTextChanged are left empty.
         */
        @Override
        public void beforeTextChanged(final CharSequence paramCharSequence, final int paramInt1,
                                      final int paramInt2, final int paramInt3)
        {
        }

        @Override
        public void onTextChanged(final CharSequence paramCharSequence, final int paramInt1,
                                  final int paramInt2, final int paramInt3)
        {
        }
    }
}
