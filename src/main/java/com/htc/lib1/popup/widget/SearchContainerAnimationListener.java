/*
 * Listens to the controller's hide animation: the outgoing view is kept visible while it slides up
 * and fades out, then set to GONE when the animation ends.
 */
package com.htc.lib1.popup.widget;

import android.view.View;
import android.view.animation.Animation;

class SearchContainerAnimationListener implements Animation.AnimationListener {
	final ActionBarSearchController owner;

	SearchContainerAnimationListener(ActionBarSearchController owner) {
		this.owner = owner;
	}
	

	@Override
	public void onAnimationStart(Animation animation) {
		if (owner.outgoingView != null) {
			 owner.outgoingView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onAnimationRepeat(Animation animation) {}

	@Override
	public void onAnimationEnd(Animation animation) {
		// GONE, unlike INVISIBLE, also frees the view's layout space once it is hidden.
		if (owner.outgoingView != null) {
			 owner.outgoingView.setVisibility(View.GONE);
		}
	}
}
