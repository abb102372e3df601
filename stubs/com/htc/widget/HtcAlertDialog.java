// Stand-in for the device maker's older alert dialog (com.htc.widget.HtcAlertDialog): the same android.app.AlertDialog
// and builder as com.htc.lib1.popup.widget.HtcAlertDialog.
package com.htc.widget;

import android.content.Context;

import com.htc.lib1.popup.widget.ac;

public class HtcAlertDialog extends ac {

    protected HtcAlertDialog(Context context) {
        super(context);
    }

    public static class Builder extends ac.a_2<Builder> {
        public Builder(Context context) {
            super(context);
        }

        @Override
        protected ac newDialog(Context context) {
            return new HtcAlertDialog(context);
        }
    }
}
