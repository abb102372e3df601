/*
 * Part of the compose activity: a nested callback that, when told an operation has completed,
 * flushes pending layout and clears the scroll view's callback, but only if the activity is both
 * tracking changes and initialized. Also declares a private three-valued size-check result.
 */
package com.htc.android.mail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.format.Formatter;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;
import com.htc.android.mail.activity.MailActivity;
import com.htc.android.mail.compose.ComposeEditorListener;
import com.htc.android.mail.compose.ComposeUtil;
import com.htc.android.mail.compose.SmartCommandHelper;
import com.htc.android.mail.meeting.MeetingItem;
import com.htc.android.mail.util.DialogUtil;
import com.htc.android.mail.util.SharedPreferencesUtil;
import com.htc.android.mail.widget.SlideAnimationLayout;
import com.htc.android.mail.widget.simpleListItem.AttachSwitchSimpleListItem;
import com.htc.android.mail.widget.simpleListItem.AttachmentSimpleListItem;
import com.htc.lib1.popup.widget.HtcAutoCompleteTextView;
import com.htc.lib1.popup.widget.HtcImageButton;
import com.htc.lib1.popup.widget.HtcRimButton;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ComposeActivity extends MailActivity  {
    ComposeWebView2 bccAdapter;

    public static class ScrollCallback implements ComposeUtil.ComposeCallback {
        /**
         * Set once by the constructor and never null-checked, so a null activity would make
         * onComplete throw.
         */
        private ComposeActivity activity;
        public ScrollCallback(final ComposeActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onComplete() {
            // Both flags must be true; if either is false, completion does nothing and the scroll
            // view keeps its callback.
            if (this.activity.changeTracking && this.activity.initialized) {
                this.activity.flushPendingLayout();
                // Runs only after the flush; passing null detaches whatever callback the scroll
                // view currently holds.
                this.activity.scrollView.setScrollViewCallBack(null);
            }
        }
    }

    /**
     * Private, so only this activity can produce or test these outcomes.
     */
    private enum SizeCheckResult {
        OK,
        LARGER_THAN_CUSTOM_SIZE,
        LARGER_THAN_SMTP_LIMIT;
    }
}
