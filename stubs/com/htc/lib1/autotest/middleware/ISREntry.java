// Stand-in for the device maker's automated-test entry (com.htc.lib1.autotest.middleware.ISREntry): a view through which
// a test harness reaches a screen's controller.
package com.htc.lib1.autotest.middleware;

public interface ISREntry {
    CSRController getSRController();
}
