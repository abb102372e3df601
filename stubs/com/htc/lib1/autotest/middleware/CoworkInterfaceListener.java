// Stand-in for the device maker's automated-test listener (com.htc.lib1.autotest.middleware.CoworkInterfaceListener): it
// would answer a test harness for an activity while started, except for the calls on its black list; the harness can't
// be had, so it keeps only that state.
package com.htc.lib1.autotest.middleware;

import java.util.HashSet;
import java.util.Set;

public class CoworkInterfaceListener {

    private final Object activity;
    private final Set<String> blackList = new HashSet<String>();
    private boolean started;

    public CoworkInterfaceListener(Object activity) {
        this.activity = activity;
    }

    public void addToBlackList(String name) {
        blackList.add(name);
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }
}
