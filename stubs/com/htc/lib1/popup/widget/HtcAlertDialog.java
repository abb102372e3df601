// Stand-in for the device maker's alert dialog (com.htc.lib1.popup.widget.HtcAlertDialog): an android.app.AlertDialog made by the
// shared dialog builder (ac.a_2) under readable names.
package com.htc.lib1.popup.widget;

import android.content.Context;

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
