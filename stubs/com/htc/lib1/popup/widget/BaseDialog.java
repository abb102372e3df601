// Stand-in for the device maker's dialog base class (com.htc.lib1.popup.widget.BaseDialog): an android.app.AlertDialog
// that can also show a list of its own (items, single or multiple choice, or an adapter).
package com.htc.lib1.popup.widget;

import android.content.Context;
import android.widget.ListView;

public class BaseDialog extends android.app.AlertDialog {

    /** The list the dialog shows, when it was built with items or an adapter. */
    protected ListView listView;

    protected BaseDialog(Context context) {
        super(context);
    }

    @Override
    public ListView getListView() {
        return listView != null ? listView : super.getListView();
    }
}
