// Stand-in for the device maker's progress dialog (com.htc.app.HtcProgressDialog): an android.app.ProgressDialog.
package com.htc.app;

import android.app.ProgressDialog;
import android.content.Context;

public class HtcProgressDialog extends ProgressDialog {

    public HtcProgressDialog(Context context) {
        super(context);
    }
}
