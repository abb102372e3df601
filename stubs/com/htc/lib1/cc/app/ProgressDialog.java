// Stand-in for the device maker's progress dialog (com.htc.lib1.cc.app.ProgressDialog): an android.app.ProgressDialog.
package com.htc.lib1.cc.app;

import android.content.Context;

public class ProgressDialog extends android.app.ProgressDialog {

    public ProgressDialog(Context context) {
        super(context);
    }
}
