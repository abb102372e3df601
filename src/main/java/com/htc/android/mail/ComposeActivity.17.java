/*
 * Defines the compose screen activity, which keeps a progress helper and adapters for choosing an
 * account and sender, plus a nested callback for ComposeUtil operations. When that callback
 * completes after the activity is initialized and change tracking is on, it flushes the activity's
 * pending layout and then clears the scroll view's callback.
 */
package com.htc.android.mail;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.FrameLayout;
import com.htc.android.mail.activity.MailActivity;
import com.htc.android.mail.compose.ComposeEditorListener;
import com.htc.android.mail.compose.ComposeUtil;
import com.htc.android.mail.compose.SelActionModeCallback;
import com.htc.android.mail.compose.SmartCommandHelper;
import com.htc.android.mail.util.ActivityCallback;
import com.htc.android.mail.util.DialogUtil;
import com.htc.android.mail.util.EmailAddressAdapter;
import com.htc.android.mail.util.PermissionUtils;
import com.htc.android.mail.util.SyncAdapterAccounts;
import com.htc.android.mail.util.ToastUtil;
import com.htc.android.mail.widget.ComposeQuotedArea;
import com.htc.android.mail.widget.ComposeResizeView;
import com.htc.android.mail.widget.ComposeScrollView;
import com.htc.android.mail.widget.ComposeStyleBar;
import com.htc.android.mail.widget.MailOverLapLayout;
import com.htc.android.mail.widget.simpleListItem.AttachSwitchSimpleListItem;
import com.htc.lib1.popup.widget.HtcAutoCompleteTextView;
import com.htc.lib1.popup.widget.HtcEditText;
import com.htc.lib1.popup.widget.HtcImageButton;
import com.htc.lib1.popup.widget.HtcRimButton;
import com.htc.lib1.cc.widget.recipientblock.ComposeRecipientArea;
import com.htc.lib1.cc.widget.recipientblock.ReceiverList;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ComposeActivity extends MailActivity {
    private ProgressHelper mProgressHelper;
    AccountAdapter mAccountAdapter;
    SenderAdapter mSenderAdapter;

    /**
     * Static nested class, so it has no implicit outer instance and holds the activity only
     * through its own field.
     */
    public static class ScrollCallback implements ComposeUtil.ComposeCallback {
        private ComposeActivity activity;

        /**
         * The activity is stored as given; onComplete reads its fields directly, so a null
         * activity would fail there.
         */
        public ScrollCallback(ComposeActivity inActivity) {
            activity = inActivity;
        }

        @Override
        public void onComplete() {
            // Both flags must be set; otherwise nothing happens and the scroll view's callback
            // stays registered for a later completion.
            if (activity.mChangeTracking && activity.mInitailized) {
                activity.flushPendingLayout();
                // Cleared after the flush so the scroll view stops calling back once the pending
                // layout has been handled.
                activity.mScrollView.setScrollViewCallBack(null);
            }
        }

    }
}
