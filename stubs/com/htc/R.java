// Stand-in for the device maker's framework resources (com.htc.R): the ids of the maker's bottom bar buttons, defined in
// this program's resources (res/values/stubs.xml) so that its layouts can carry them.
package com.htc;

public final class R {

    private R() {
    }

    public static final class id {
        public static final int button1_left_bottom_bar_item = com.htc.android.mail.R.id.button1_left_bottom_bar_item;
        public static final int button2_right_bottom_bar_item = com.htc.android.mail.R.id.button2_right_bottom_bar_item;

        private id() {
        }
    }
}
