package com.htc.android.mail;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.View;

import com.htc.android.mail.activity.MailActivity;
import com.htc.android.mail.compose.ComposeUtil;
import com.htc.android.mail.compose.SmartCommandHelper;
import com.htc.android.mail.meeting.MeetingItem;
import com.htc.android.mail.util.DialogUtil;
import com.htc.android.mail.util.EmailAddressAdapter;
import com.htc.android.mail.util.ToastUtil;
import com.htc.android.mail.widget.ComposeResizeView;
import com.htc.android.mail.widget.SlideAnimationLayout;
import com.htc.android.mail.widget.simpleListItem.AttachmentSimpleListItem;
import com.htc.lib1.popup.widget.HtcAutoCompleteTextView;
import com.htc.lib1.popup.widget.HtcRimButton;
import com.htc.lib1.cc.widget.recipientblock.ReceiverList;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class ComposeActivity extends MailActivity {
    /**
     * Calls markChanged after each edit to a watched field, unless isSuppressSave was set before
     * that edit.
     */
    class ComposeTextWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable editable) {
            if(!isSuppressSave)
                markChanged();

            // Cleared on every call, so setting isSuppressSave skips only the next
            // afterTextChanged; a change that fires several callbacks needs the flag set again
            // before each one.
            isSuppressSave = false;

        }
        /**
         * Only the finished edit matters here, so the before and during callbacks stay empty.
         */
        @Override
        public void beforeTextChanged(CharSequence c, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence c, int start, int before, int count) {
        }
    }
}
