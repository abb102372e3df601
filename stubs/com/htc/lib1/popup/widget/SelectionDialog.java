// Stand-in for the device maker's list selection dialog (com.htc.lib1.popup.widget.SelectionDialog): an android.app.AlertDialog made by the
// shared dialog builder (ac.a_2) under readable names.
package com.htc.lib1.popup.widget;

import android.content.Context;

public class SelectionDialog extends ac {

    protected SelectionDialog(Context context) {
        super(context);
    }

    public static class Builder extends ac.a_2<Builder> {
        public Builder(Context context) {
            super(context);
        }

        @Override
        protected ac newDialog(Context context) {
            return new SelectionDialog(context);
        }
    }
}
