// Stand-in for the device maker's pop-up list dialog (com.htc.lib1.popup.widget.PopupDialog): an android.app.AlertDialog made by the
// shared dialog builder (ac.a_2) under readable names.
package com.htc.lib1.popup.widget;

import android.content.Context;

public class PopupDialog extends ac {

    protected PopupDialog(Context context) {
        super(context);
    }

    public static class Builder extends ac.a_2<Builder> {
        public Builder(Context context) {
            super(context);
        }

        @Override
        protected ac newDialog(Context context) {
            return new PopupDialog(context);
        }
    }
}
