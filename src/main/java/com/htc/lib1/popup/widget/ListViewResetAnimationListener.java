/*
 * When the reset animation ends, this clears resetAnimationRunning and the other animation flags,
 * empties all four tracking lists, and requests a redraw. It then reports onAnimationFinished to
 * the animation listener, if one is set.
 */
package com.htc.lib1.popup.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class ListViewResetAnimationListener extends AnimatorListenerAdapter {
    final HtcListView listView;
    ListViewResetAnimationListener(HtcListView lv)
    {
        listView = lv;
    }

    public void onAnimationEnd(Animator animator){
        listView.resetAnimationRunning = false;
        listView.animationPrepared = false;
        listView.animationRunning = false;
        listView.animationStarted = false;
        listView.animatingItems.clear();
        listView.animatingPositions.clear();
        listView.animatingViews.clear();
        listView.removingViews.clear();
        listView.invalidate();
        if(listView.animationListener != null)
            listView.animationListener.onAnimationFinished();
    }
}
