/*
 * Listens to the controller's show animation and makes the incoming view visible as it starts, so
 * a view left hidden (a new search container begins GONE) can slide in.
 */
package com.htc.lib1.popup.widget;

import android.view.View;
import android.view.animation.Animation;

class CustomViewAnimationListener implements Animation.AnimationListener {
	final ActionBarSearchController owner;

	CustomViewAnimationListener(ActionBarSearchController owner) {
		this.owner = owner;
	}

	@Override
	public void onAnimationStart(Animation animation) {
		// Read at callback time, so it is whichever view the latest toggleSearch call chose.
		if (owner.incomingView != null) {
			 owner.incomingView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onAnimationRepeat(Animation animation) {}

	@Override
	public void onAnimationEnd(Animation animation) {}
}
