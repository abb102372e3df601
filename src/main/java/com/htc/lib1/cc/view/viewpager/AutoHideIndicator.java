/*
 * Tab bar indicator that, on each data change, hides itself when the owning pager's adapter has at
 * most one page, unless auto-hide is disabled on that pager.
 */
package com.htc.lib1.cc.view.viewpager;

import android.content.Context;
import com.htc.lib1.cc.view.tabbar.TabBarWidget;

/**
 * Auto Hide PageIndicator, only show in necessary.
 */
class AutoHideIndicator extends TabBarWidget {

	final CustomViewPager pager;

	AutoHideIndicator(CustomViewPager owner, Context context) {
		super(context);
		pager = owner;
	}

	@Override
	public void onDataChanged() {
		super.onDataChanged();
		if (!pager.autoHideDisabled) {
			BasePagerAdapter adapter = pager.viewPager.getAdapter();
			// With no adapter, the current visibility is left as it is.
			if (adapter == null) {
				return ;
			}
			if (adapter.getCount() <= 1) {
				// An empty circulating adapter stays visible if its real count is more than one.
				if (adapter.getCount() == 0) {
					if (adapter instanceof CirculatingPagerAdapter) {
						CirculatingPagerAdapter circulatingAdapter = (CirculatingPagerAdapter) adapter;
						setVisibility(circulatingAdapter.getRealCount() > 1 ? VISIBLE : GONE);
					}
					else {
						setVisibility(GONE);
					}
				}
				else {
					setVisibility(GONE);
				}
			}
			else {
				setVisibility(VISIBLE);
			}
		}
	}
}
