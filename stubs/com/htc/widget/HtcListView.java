// Stand-in for the device maker's older list view (com.htc.widget.HtcListView): a ListView that is an HtcAbsListView, so
// that its HtcAbsListView.OnScrollListener is told of it.
package com.htc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class HtcListView extends ListView implements HtcAbsListView {

    public HtcListView(Context context) {
        super(context);
    }

    public HtcListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
