/*
 * Part of the compose screen's activity. It holds a text watcher that, after each edit to a field
 * it is attached to, passes the field's whole current text to accountHolder as its last constraint
 * and then calls markChanged. Its other two callbacks are empty, so all of its work happens after
 * the edit has been applied.
 */
package com.htc.android.mail;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Time;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import com.htc.android.mail.activity.MailActivity;
import com.htc.android.mail.compose.ComposeEditorListener;
import com.htc.android.mail.compose.ComposeUtil;
import com.htc.android.mail.compose.SmartCommandHelper;
import com.htc.android.mail.util.DialogUtil;
import com.htc.android.mail.util.ImeUtil;
import com.htc.android.mail.util.MailUtils2;
import com.htc.android.mail.util.SharedPreferencesUtil;
import com.htc.android.mail.util.ToastUtil;
import com.htc.android.mail.util.EmailAddressAdapter;
import com.htc.android.mail.widget.ComposeQuotedArea;
import com.htc.android.mail.widget.ComposeResizeView;
import com.htc.android.mail.widget.ComposeScrollView;
import com.htc.android.mail.widget.MailActionBarExt;
import com.htc.android.mail.widget.MailOverLapLayout;
import com.htc.android.mail.widget.SlideAnimationLayout;
import com.htc.android.mail.widget.simpleListItem.AttachmentSimpleListItem;
import com.htc.lib1.popup.widget.BasePopupWindow;
import com.htc.lib1.popup.widget.HtcAutoCompleteTextView;
import com.htc.lib1.popup.widget.HtcImageButton;
import com.htc.lib1.popup.widget.HtcRimButton;
import com.htc.lib1.cc.widget.recipientblock.ComposeRecipientArea;
import com.htc.lib1.cc.widget.recipientblock.ReceiverList;
import com.htc.lib1.cc.widget.recipientblock.RecipientBlock;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ComposeActivity extends MailActivity {
    TextListAdapter textListAdapter;

    /**
     * An inner, non-static class, so each watcher is tied to one ComposeActivity instance and
     * reaches that activity's accountHolder and markChanged directly.
     */
    class ComposeTextWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
        	// If accountHolder is null, the constraint update is skipped, but the edit still
        	// reaches markChanged below.
        	if (accountHolder != null) {
        		// This passes the full text, not just the changed part. For example, typing "c"
        		// into a field that holds "ab" passes "abc".
        		accountHolder.setLastConstraint(s.toString());
        	}

            // This runs on every edit, whether or not accountHolder exists. Deleting text counts
            // as a change just as typing does.
            markChanged();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int before,
                int after) {
            // Unused
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Unused
        }
    }
}
