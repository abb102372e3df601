/*
 * Animation listener that sets its target view to GONE when the animation ends and ignores the
 * start and repeat events.
 */
package com.htc.lib1.cc.view.viewpager;

import android.view.View;
import android.view.animation.Animation;

class HideOnAnimationEndListener implements Animation.AnimationListener {

	final CustomViewPager pager;
	final View view;

	HideOnAnimationEndListener(CustomViewPager owner, View target) {
		pager = owner;
		view = target;
	}
	
	@Override
	public void onAnimationStart(Animation animation) {
	}
	@Override
	public void onAnimationEnd(Animation animation) {
		view.setVisibility(View.GONE);
	}
	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
