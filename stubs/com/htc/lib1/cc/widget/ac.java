// Stand-in for the device maker's alert dialog of its newer library (com.htc.lib1.cc.widget.ac): the same
// android.app.AlertDialog as com.htc.lib1.popup.widget.ac, whose builder it shares.
package com.htc.lib1.cc.widget;

import android.content.Context;

public class ac extends com.htc.lib1.popup.widget.ac {

    protected ac(Context context) {
        super(context);
    }

    public static class a_2 extends com.htc.lib1.popup.widget.ac.a_2<a_2> {
        public a_2(Context context) {
            super(context);
        }

        @Override
        protected com.htc.lib1.popup.widget.ac newDialog(Context context) {
            return new ac(context);
        }

        @Override
        public ac b() {
            return (ac) super.b();
        }
    }
}
