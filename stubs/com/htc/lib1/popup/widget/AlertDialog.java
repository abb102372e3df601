// Stand-in for the device maker's alert dialog (com.htc.lib1.popup.widget.AlertDialog): an android.app.AlertDialog
// (through BaseDialog); its Builder is the shared dialog builder ac.a_2 under readable names.
package com.htc.lib1.popup.widget;

import android.content.Context;

public class AlertDialog extends BaseDialog {

    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder extends ac.a_2<Builder> {
        public Builder(Context context) {
            super(context);
        }
    }
}
