package com.htc.android.mail.setup;

import android.content.AsyncQueryHandler;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAsyncQueryHandler;

/**
 * Robolectric answers AsyncQueryHandler queries inside startQuery; on a device the answer comes
 * later on the main thread, which the setup screen's address suggestions rely on.
 */
@Implements(AsyncQueryHandler.class)
public class DeferredQueryHandler extends ShadowAsyncQueryHandler {
    @Implementation
    @Override
    protected void startQuery(int token, Object cookie, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String orderBy) {
        new Handler(Looper.getMainLooper()).post(
                () -> super.startQuery(token, cookie, uri, projection, selection, selectionArgs, orderBy));
    }
}
