// Stand-in for the device maker's expandable list view (com.htc.lib1.popup.widget.HtcExpandableListView): an ExpandableListView.
package com.htc.lib1.popup.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

public class HtcExpandableListView extends ExpandableListView {

    public HtcExpandableListView(Context context) {
        super(context);
    }

    public HtcExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
