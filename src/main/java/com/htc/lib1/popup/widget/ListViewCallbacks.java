/*
 * Adapts the ListViewHelper.Callback interface to an HtcListView by forwarding each callback, with
 * its arguments unchanged, to the matching handle method on the list view held in listView. The
 * two touch callbacks return the list view's own result.
 */
package com.htc.lib1.popup.widget;

import android.graphics.Canvas;
import android.view.MotionEvent;

class ListViewCallbacks implements ListViewHelper.Callback {
    final HtcListView listView;
    ListViewCallbacks(HtcListView lv)
    {
        listView = lv;
    }

    @Override
    public boolean onTouchDown(MotionEvent event) {
        // The boolean from handleTouchDown goes straight back to the helper, so the list view
        // alone decides whether the down event is consumed.
        return listView.handleTouchDown(event);
    }

    @Override
    public boolean onTouchUp(MotionEvent event) {
        return listView.handleTouchUp(event);
    }

    @Override
    public void onScroll(int delta, int vol, boolean touching, boolean flinging) {
        listView.handleScroll(delta, vol, touching, flinging);
    }

    @Override
    public void onStart() {
        listView.handleStart();
    }

    @Override
    public void onStateChanged(boolean state) {
        listView.handleStateChanged(state);
    }

    @Override
    public void onDraw(Canvas canvas) {
        listView.handleDraw(canvas);
    }

    @Override
    public void onFinish() {
        listView.handleFinish();
    }

    @Override
    public void onReset() {
    	listView.handleReset();
    }
}
