/*
 * Clears the send-error notification for the message whose id ends the intent's data URI, opens an
 * external spam web page with ACTION_VIEW, and finishes at once.
 */
package com.htc.android.mail;

import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.htc.android.mail.activity.MailActivity;

public class AolSpamActivity extends MailActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // parseId reads the last path segment as a number and throws if that segment is not
        // numeric.
        long localId = ContentUris.parseId(getIntent().getData());

        // dismiss the spam notification
        new SendErrorNotification(getApplicationContext()).clearNotification(localId);

        // launch the AOL anti-spam page
        Uri spamPage = Uri.parse("http://challenge.aol.com/spam.html");
        startActivity(new Intent(Intent.ACTION_VIEW, spamPage));

        finish();
    }
}
