/*
 * Redraws the list view on every frame of a ValueAnimator by calling invalidate from each update
 * callback.
 */
package com.htc.lib1.popup.widget;

import android.animation.ValueAnimator;

class ListViewInvalidateListener implements ValueAnimator.AnimatorUpdateListener {
    final HtcListView listView;
    ListViewInvalidateListener(HtcListView lv)
    {
        listView = lv;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animator) {
        listView.invalidate();
    }
}
