/*
 * Web view picture listener that, on each new picture while isModified is set, asks the attachment
 * adapter to dismiss its web view dialog.
 */
package com.htc.android.mail;

import android.graphics.Picture;
import android.webkit.WebView;

class WebPictureListener implements WebView.PictureListener {
    final ComposeActivity activity;

    WebPictureListener(ComposeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onNewPicture(WebView view, Picture picture) {
        if (activity.isModified) {
            activity.attachmentAdapter.dismissWebViewDialog();
        }
    }

}
