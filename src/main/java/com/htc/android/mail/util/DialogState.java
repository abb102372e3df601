package com.htc.android.mail.util;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;

import java.lang.ref.WeakReference;

/**
 * Background task of a screen: runInBackground runs off the main thread and onResult gets its
 * result on the main thread. The screen is held weakly, so a closed screen can be collected while
 * the task runs. dismissed is set when the task's dialog closes.
 */
public abstract class DialogState extends AsyncTask<Void, Void, Object> {
    /**
     * Weak reference: get() can be null once the screen is collected, so check it before use.
     */
    protected final WeakReference<Activity> activityRef;
    protected final Handler handler;
    boolean dismissed = false;

    public DialogState(Activity activity, Handler handler) {
        this.activityRef = new WeakReference<Activity>(activity);
        this.handler = handler;
    }

    protected abstract Object runInBackground();

    protected abstract void onResult(Object o);

    @Override
    protected Object doInBackground(Void... params) {
        // Runs on the AsyncTask worker thread, so it must not touch views.
        return runInBackground();
    }

    @Override
    protected void onPostExecute(Object result) {
        // Runs on the main thread. It is not reached for a cancelled task, because AsyncTask calls
        // onCancelled instead.
        onResult(result);
    }
}
