/*
 * Layout used by the mail list's drop-down that exposes an autotest controller. The controller
 * drives the account actions set through setAutoTestAdapter and posts its work on the main thread.
 */
package com.htc.android.mail.autotest;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.htc.android.mail.MultipleActivitiesMain;
import com.htc.lib1.autotest.middleware.CSRController;
import com.htc.lib1.autotest.middleware.ISREntry;

public class MailListDropDownISREntry extends LinearLayout implements ISREntry {

    private CSRController mController;
    private MultipleActivitiesMain.AccountActions mAutoTestAdapter;

    public MailListDropDownISREntry(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MailListDropDownISREntry(Context context) {
        super(context);
    }

    /**
     * Must be called before the first getSRController call, because the controller captures the
     * adapter only once.
     */
    public void setAutoTestAdapter(MultipleActivitiesMain.AccountActions adapter){
        mAutoTestAdapter = adapter;
    }
    
    @Override
    public CSRController getSRController() {
        // Created once and cached. Its Handler is bound to the main looper, so the work it posts
        // runs on the UI thread.
        if (mController == null) {
            mController = new MailListSRController(mAutoTestAdapter, new Handler(Looper.getMainLooper()));
        }
        return mController;
    }
}
