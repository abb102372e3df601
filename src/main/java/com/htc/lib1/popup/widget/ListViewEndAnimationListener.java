/*
 * Runs when a list view animation ends. It restores full scale and alpha on every view in
 * listView.animatingViews. If the adapter has no items, it clears all animation state and lists;
 * otherwise it only sets animationEnded. Either way it reports to listView.animationListener.
 */
package com.htc.lib1.popup.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class ListViewEndAnimationListener extends AnimatorListenerAdapter {
    final HtcListView listView;

    ListViewEndAnimationListener(HtcListView lv)
    {
        listView = lv;
    }

    public void onAnimationEnd(Animator animator)
    {

        int i = listView.animatingViews.size();
        for (int j = 0; j < i; j++) {
            View view = (View)listView.animatingViews.get(j);
            view.setScaleX(1.0F);
            view.setScaleY(1.0F);
            view.setAlpha(1.0F);
        }
        // A null adapter falls to the else branch. When items remain, the tracked lists are kept
        // and only onAnimationStopped is sent, not onAnimationFinished.
        if ((listView.getAdapter() != null) && ((listView.getAdapter().getCount() == 0) || ((listView.getEmptyView() != null) && (listView.getAdapter().isEmpty())))){
            listView.animationPrepared = false;
            listView.animationRunning = false;
            listView.animationStarted = false;
            listView.animatingItems.clear();
            listView.animatingPositions.clear();
            listView.animatingViews.clear();
            if(listView.animationListener != null){
            	listView.animationListener.onAnimationStopped();
                listView.animationListener.onAnimationFinished();
            }
        }else{
            listView.animationEnded = true;
            if(listView.animationListener != null)
            	listView.animationListener.onAnimationStopped();
        }
    }
}
