package com.htc.android.mail.easclient;

import android.content.ContentResolver;
import android.content.SyncStatusObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The system's content service behind ContentResolver.addStatusChangeListener, which Robolectric
 * lacks (getContentService() is null there): the Exchange service registers its sync status
 * observer when it has accounts.
 */
@Implements(ContentResolver.class)
public class SyncStatusHost extends ShadowContentResolver {
    /**
     * A concurrent map, since the service may register or remove observers off the test's thread.
     */
    static final Map<Object, SyncStatusObserver> observers = new ConcurrentHashMap<Object, SyncStatusObserver>();

    @Implementation
    protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
        // A new Object per call makes each handle unique, so removal by handle drops only that
        // registration.
        Object handle = new Object();
        observers.put(handle, callback);
        return handle;
    }

    @Implementation
    protected static void removeStatusChangeListener(Object handle) {
        observers.remove(handle);
    }
}
