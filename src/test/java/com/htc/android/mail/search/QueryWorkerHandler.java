package com.htc.android.mail.search;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.os.HandlerThread;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAsyncQueryHandler;

import java.lang.reflect.Method;

/**
 * Robolectric's AsyncQueryHandler skips the constructor's createHandler call; on a device the
 * constructor makes the worker handler on a shared worker thread, which the search screen posts to.
 * Named in robolectric.properties, so every test class links AsyncQueryHandler to the same shadow.
 */
@Implements(AsyncQueryHandler.class)
public class QueryWorkerHandler extends ShadowAsyncQueryHandler {
    private static Looper worker;

    @RealObject
    private AsyncQueryHandler realHandler;

    @Implementation
    @Override
    protected void __constructor__(ContentResolver contentResolver) {
        super.__constructor__(contentResolver);
        synchronized (QueryWorkerHandler.class) {
            if (worker == null) {
                HandlerThread thread = new HandlerThread("AsyncQueryWorker");
                thread.start();
                worker = thread.getLooper();
            }
        }
        try {
            Method create = AsyncQueryHandler.class.getDeclaredMethod("createHandler", Looper.class);
            create.setAccessible(true);
            create.invoke(realHandler, worker);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
