// Stand-in for the data types of the device maker's action picker under their shrunk names (com.htc.lib1.cc.widget.a.a_2):
// d is DataActionPicker.DataType, whose PHONE_NUMBER, EMAIL and ADDRESS it carries.
package com.htc.lib1.cc.widget.a;

import com.htc.lib1.cc.widget.picker.DataActionPicker;

public final class a_2 {

    private a_2() {
    }

    public static final class d extends DataActionPicker.DataType {
        private d() {
            super("");
        }
    }
}
