// Stand-in for the device maker's action bar container view (com.htc.lib1.popup.widget.ActionBarContainerView): the
// ActionBarContainer that ActionBarSearchController puts in an action bar.
package com.htc.lib1.popup.widget;

import android.content.Context;
import android.util.AttributeSet;

public class ActionBarContainerView extends ActionBarContainer {

    public ActionBarContainerView(Context context) {
        super(context);
    }

    public ActionBarContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
