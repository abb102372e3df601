/*
 * Declares the compose screen activity, built on MailActivity, which holds the message being
 * composed and adapters for priority, security option and sender account. Two nested callbacks
 * connect to this screen. A static scroll callback flushes pending layout when a compose step
 * completes, then clears the scroll view's callback. An inner activity callback reacts when the
 * screen is entered or left.
 */
package com.htc.android.mail;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import com.htc.android.mail.activity.MailActivity;
import com.htc.android.mail.compose.ComposeEditorListener;
import com.htc.android.mail.compose.ComposeRecipientUtil;
import com.htc.android.mail.compose.ComposeSaveAlertWindowService;
import com.htc.android.mail.compose.ComposeUtil;
import com.htc.android.mail.provider.MailProviderUtil;
import com.htc.android.mail.util.ActivityCallback;
import com.htc.android.mail.util.DialogUtil;
import com.htc.android.mail.util.EmailAddressAdapter;
import com.htc.android.mail.util.GzipUtil;
import com.htc.android.mail.util.ListItemUtil;
import com.htc.android.mail.widget.ComposeResizeView;
import com.htc.android.mail.widget.ComposeScrollView;
import com.htc.android.mail.widget.ComposeStyleBar;
import com.htc.android.mail.widget.MailActionBarExt;
import com.htc.android.mail.widget.MailFooterBar;
import com.htc.android.mail.widget.MailOverLapLayout;
import com.htc.lib1.popup.widget.HtcAutoCompleteTextView;
import com.htc.lib1.popup.widget.HtcFooterButton;
import com.htc.lib1.popup.widget.HtcImageButton;
import com.htc.lib1.popup.widget.HtcRimButton;
import com.htc.lib1.cc.widget.recipientblock.ComposeRecipientArea;
import com.htc.lib1.cc.widget.recipientblock.ReceiverList;
import com.htc.lib1.cc.widget.recipientblock.RecipientBlock;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ComposeActivity extends MailActivity {
    private ComposeMessage mComposeMessage;
    PriorityAdapter mPriorityAdapter;
    SecurityOptionAdapter mSecurityOptionAdapter;
    FromAccountAdapter mFromAccountAdapter;

    /**
     * Static, so it reaches the activity only through the reference given to its constructor, and
     * reads that activity's flags and scroll view directly.
     */
    public static class ScrollCallback implements ComposeUtil.ComposeCallback {

        private ComposeActivity mActivity;

        public ScrollCallback(ComposeActivity activity) {
            mActivity = activity;
        }

        @Override
        public void onComplete() {
            // Both flags must be true. If either is false the call does nothing and the scroll
            // view keeps its callback, so a later completion can still trigger the flush.
            if (mActivity.mChangeTracking && mActivity.isInitialized) {
                mActivity.flushPendingLayout();
                // Cleared only after the flush, so the scroll view holds no callback for this
                // activity once the pending layout has been applied.
                mActivity.mScrollView.setScrollViewCallBack(null);
            }
        }
    }

    /**
     * An inner class, so its calls act on the enclosing activity; only onEnter and onLeave are
     * overridden, and every other event keeps what EmptyCallback provides.
     */
    private class ActivityCallbackHandler extends ActivityCallback.EmptyCallback {

        @Override
        public void onEnter() {
            toggleSaveService(false);
        }

        @Override
        public void onLeave() {
            // Explicitly qualified to call the enclosing activity's cleanupTempFiles when the
            // screen is left.
            ComposeActivity.this.cleanupTempFiles();
        }
    }
}
