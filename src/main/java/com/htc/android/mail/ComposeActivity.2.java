/*
 * Defines ComposeActivity, a MailActivity subclass, together with a nested callback that reacts to
 * enter and leave events. Entering sets the activity's isSuppressSave flag to false, and leaving
 * calls the activity's cleanupTempFiles method.
 */
package com.htc.android.mail;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.Message;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;
import com.htc.android.mail.activity.MailActivity;
import com.htc.android.mail.compose.ComposeEditorListener;
import com.htc.android.mail.compose.SaveMailData;
import com.htc.android.mail.compose.SmartCommandHelper;
import com.htc.android.mail.eassvc.account.ContactSyncTags;
import com.htc.android.mail.meeting.MeetingItem;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.util.ActivityCallback;
import com.htc.android.mail.util.EmailAddressAdapter;
import com.htc.android.mail.util.ListItemUtil;
import com.htc.android.mail.util.SharedPreferencesUtil;
import com.htc.android.mail.util.TimeUtil;
import com.htc.android.mail.util.ToastUtil;
import com.htc.android.mail.widget.ComposeQuotedArea;
import com.htc.android.mail.widget.ComposeScrollView;
import com.htc.android.mail.widget.ComposeStyleBar;
import com.htc.android.mail.widget.MailFooterBar;
import com.htc.android.mail.widget.MailOverLapLayout;
import com.htc.lib1.popup.widget.HtcAutoCompleteTextView;
import com.htc.lib1.popup.widget.HtcEditText;
import com.htc.lib1.cc.widget.recipientblock.ReceiverList;
import java.util.ArrayList;
import java.util.Arrays;

public class ComposeActivity extends MailActivity {

    /**
     * Extends EmptyCallback, so only these two hooks are overridden. Because it is a non-static
     * inner class, it reads and writes the fields and methods of its enclosing ComposeActivity
     * instance directly.
     */
    private class ActivityCallbackHandler extends ActivityCallback.EmptyCallback {

        @Override
        public void onEnter() {
            // Resets the flag on every entry, so a true value set before an earlier leave does not
            // carry over.
            isSuppressSave = false;
        }

        @Override
        public void onLeave() {
            // Runs the enclosing activity's cleanup on every leave. Nothing in onEnter prepares or
            // depends on it.
            cleanupTempFiles();
        }
    }
}
