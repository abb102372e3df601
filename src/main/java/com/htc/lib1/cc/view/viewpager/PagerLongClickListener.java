/*
 * Long-click listener that calls startReorder on the owning pager only when its reorderEnabled
 * flag is set, and consumes the click only if that call returns true.
 */
package com.htc.lib1.cc.view.viewpager;

import android.view.View;

class PagerLongClickListener implements View.OnLongClickListener {

	final CustomViewPager pager;

	PagerLongClickListener(CustomViewPager owner) {
		pager = owner;
	}
	
	@Override
	public boolean onLongClick(View v) {
		return pager.reorderEnabled && pager.startReorder();
	}
}
