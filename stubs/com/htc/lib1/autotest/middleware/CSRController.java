// Stand-in for the device maker's automated-test controller (com.htc.lib1.autotest.middleware.CSRController): what a
// screen offers a test harness; the harness itself can't be had.
package com.htc.lib1.autotest.middleware;

import android.os.Handler;

public abstract class CSRController {

    /** A controller for the target object, whose events run on the handler. */
    public CSRController(Object target, Handler handler) {
    }

    public abstract void injectEvent(CSREvent event);

    public abstract Handler getHandler();

    public abstract String[] genActionString(CSREvent event);

    public abstract ISRSpy getSpy();
}
