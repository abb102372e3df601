// Stand-in for the device maker's time picker kit under its shrunk name (com.htc.lib1.cc.widget.bt): a_2 is the listener
// told of the time a user has set.
package com.htc.lib1.cc.widget;

import android.widget.TimePicker;

public final class bt {

    private bt() {
    }

    public interface a_2 {
        void a(TimePicker view, int hourOfDay, int minute);
    }
}
