// Stand-in for the device maker's automated-test spy (com.htc.lib1.autotest.middleware.ISRSpy): lists the methods a
// test harness may call.
package com.htc.lib1.autotest.middleware;

public interface ISRSpy {
    String[] getMethodList();
}
