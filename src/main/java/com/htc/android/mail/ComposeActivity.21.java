/*
 * Defines ComposeActivity, a MailActivity subclass holding a controller and a UI helper, plus an
 * inner callback that reacts to enter and leave events: entering clears the switch-profile
 * disabled flag and leaving calls cleanupTempFiles.
 */
package com.htc.android.mail;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Formatter;
import com.htc.android.mail.activity.MailActivity;
import com.htc.android.mail.compose.ComposeUtil;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.util.AccountHolder;
import com.htc.android.mail.util.ActivityCallback;
import com.htc.android.mail.util.MailStorageManager;
import com.htc.android.mail.util.StorageControl;
import com.htc.lib1.popup.widget.HtcAutoCompleteTextView;
import com.htc.lib1.popup.widget.HtcImageButton;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

public class ComposeActivity extends MailActivity {
    /**
     * Private, so only this class can reach it, while uiHelper below has package access.
     */
    private ComposeController controller;
    ComposeUiHelper uiHelper;

    /**
     * Extends EmptyCallback, so only onEnter and onLeave are overridden here and every other
     * callback keeps the base class behaviour.
     */
    private class ActivityCallbackHandler extends ActivityCallback.EmptyCallback {
        @Override
        public void onEnter() {
            // Passes false, so the disabled flag is cleared each time the activity is entered.
            setSwitchProfileDisabled(false);
        }

        @Override
        public void onLeave() {
            // The handler is a non-static inner class, so this calls the enclosing activity's
            // method on each leave event.
            cleanupTempFiles();
        }
    }
}
