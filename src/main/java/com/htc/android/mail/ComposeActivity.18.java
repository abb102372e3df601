/*
 * Defines a mail compose screen built on MailActivity that holds a ComposeSupport reference and an
 * AsyncTask, InsertImageTask, which calls loadImages on a worker thread and then passes its result
 * to handleResult on the main thread.
 */
package com.htc.android.mail;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.widget.Toast;
import com.htc.android.mail.activity.MailActivity;
import com.htc.android.mail.util.ComposeSupport;
import com.htc.android.mail.util.StorageControl;
import com.htc.android.mail.util.Toaster;
import com.htc.lib1.popup.widget.HtcAutoCompleteTextView;
import com.htc.lib1.popup.widget.HtcRimButton;
import com.htc.lib1.cc.widget.recipientblock.ReceiverList;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class ComposeActivity extends MailActivity {
    /**
     * Package-private and not assigned here, so it stays null until some other code sets it.
     */
    ComposeSupport composeSupport;

    private class InsertImageTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // The varargs array is passed on unchanged, so execute() with no arguments gives
            // loadImages an empty Void array.
            return loadImages(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            // Since the only value a Void can hold is null, handleResult always receives null.
            handleResult(result);
        }
    }
}
