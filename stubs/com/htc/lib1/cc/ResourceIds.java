// Stand-in for the view ids of the device maker's widget library (com.htc.lib1.cc.ResourceIds): ids of this program's
// resources (res/values/stubs.xml).
package com.htc.lib1.cc;

public final class ResourceIds {

    public static final int seekbar = com.htc.android.mail.R.id.cc_seekbar;
    public static final int switchWidget = com.htc.android.mail.R.id.cc_switchWidget;

    private ResourceIds() {
    }
}
