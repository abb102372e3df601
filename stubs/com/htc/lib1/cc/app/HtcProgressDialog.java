// Stand-in for the device maker's progress dialog (com.htc.lib1.cc.app.HtcProgressDialog): an android.app.ProgressDialog.
package com.htc.lib1.cc.app;

import android.content.Context;

public class HtcProgressDialog extends android.app.ProgressDialog {

    public HtcProgressDialog(Context context) {
        super(context);
    }
}
