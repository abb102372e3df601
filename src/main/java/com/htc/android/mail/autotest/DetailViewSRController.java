/*
 * Autotest controller for the mail detail view, built on a ReadThreadActivity reference and a
 * Handler. It ignores injected events, produces no action strings, and creates its spy on first
 * request.
 */
package com.htc.android.mail.autotest;

import android.os.Handler;

import com.htc.android.mail.activity.ReadThreadActivity;
import com.htc.lib1.autotest.middleware.CSRController;
import com.htc.lib1.autotest.middleware.CSREvent;
import com.htc.lib1.autotest.middleware.ISRSpy;

public final class DetailViewSRController extends CSRController {
    
    private ReadThreadActivity.ActivityReference mTarget;
    private Handler mHandler;
    private ISRSpy mSpy;
    
    public DetailViewSRController(ReadThreadActivity.ActivityReference target, Handler handler) {
        super(target, handler);
        mTarget = target;
        mHandler = handler;
    }

    /**
     * Events sent to the detail view are deliberately dropped; there is no handling to trigger.
     */
    @Override
    public void injectEvent(CSREvent event) {
    }

    @Override
    public Handler getHandler() {
        return mHandler;
    }

    @Override
    public String[] genActionString(CSREvent event) {
        return null;
    }
    
    @Override
    public ISRSpy getSpy() {
        // The spy is created once, on first request, and reused afterwards.
        if (mSpy == null) {
            mSpy = new DetailViewSRSpy(mTarget);
        }
        
        return mSpy;
    }
}
