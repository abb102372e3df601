/*
 * Autotest controller for the mail list. It takes events as pipe-separated strings and carries
 * them out on the account actions target, which it holds weakly. The only event it handles is
 * enableThreadView, whose second field is parsed as a boolean and passed to applyAccountSwitch.
 * Unknown or malformed events are logged and ignored, and its spy is created on first request.
 */
package com.htc.android.mail.autotest;

import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.htc.android.mail.MultipleActivitiesMain;
import com.htc.lib1.autotest.middleware.CSRController;
import com.htc.lib1.autotest.middleware.CSREvent;
import com.htc.lib1.autotest.middleware.ISRSpy;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public final class MailListSRController extends CSRController {

    private static final String TAG = "MailListSRController";

    /**
     * The pipe is escaped because String.split takes a regular expression, where a bare "|" would
     * match the empty string.
     */
    private static final String PARAMETER_DELIMITER = "\\|";

    // Event name, the first parameter of an event
    private static final String EVENT_ENABLE_THREAD_VIEW = "enableThreadView";

    /**
     * A weak reference, so the controller does not keep the activity alive; get() returns null
     * once it has been collected.
     */
    private WeakReference<MultipleActivitiesMain.AccountActions> mTarget;
    private Handler mHandler;
    private MailListSRSpy mSpy;

    public MailListSRController(MultipleActivitiesMain.AccountActions activity, Handler handler) {
        super(activity, handler);
        mTarget = new WeakReference<MultipleActivitiesMain.AccountActions>(activity);
        mHandler = handler;
    }

    @Override
    public Handler getHandler() {
        return mHandler;
    }

    @Override
    public ISRSpy getSpy() {
        if (mSpy == null) {
            mSpy = new MailListSRSpy(mTarget);
        }

        return mSpy;
    }

    @Override
    public String[] genActionString(CSREvent event) {
        return null;
    }

    @Override
    public void injectEvent(CSREvent event) {
        Log.i(TAG, "Inject event: " + event);
        // Example: "enableThreadView|true" splits into ["enableThreadView", "true"], which calls
        // applyAccountSwitch(true).
        String[] splitter = event.toString().split(PARAMETER_DELIMITER);
        // A string of only separators splits into an empty array; that case is rejected here.
        if (splitter.length == 0) {
            Log.e(TAG, "Event parameters error");
            return;
        }

        String eventName = splitter[0];
        MultipleActivitiesMain.AccountActions accActivity = mTarget.get();
        // Events that arrive after the target was collected are logged and dropped.
        if (accActivity == null) {
            Log.e(TAG, "Activity has been GC");
        } else {
            if (EVENT_ENABLE_THREAD_VIEW.equals(eventName)) {
                if (splitter.length < 2) {
                    Log.e(TAG, "Event parameters length error, length = " + splitter.length);
                } else {
                    // Boolean.parseBoolean gives true only for "true", in any letter case; any
                    // other text turns thread view off.
                    boolean enableThreadView = Boolean.parseBoolean(splitter[1]);
                    accActivity.applyAccountSwitch(enableThreadView);
                }
            } else {
                Log.e(TAG, "Cannot handle this event: " + eventName);
            }
        }
    }

    @SuppressWarnings("unused")
    private boolean validateFile(File file) {
        String sdCardDirectory = null;
        try {
            sdCardDirectory = file.getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        boolean allowed = true;
        if (sdCardDirectory.startsWith(Environment.getDataDirectory().getPath())) {
            Log.e(TAG, "Not allowed to send out " + sdCardDirectory);
            allowed = false;
        }

        return allowed;
    }
}
