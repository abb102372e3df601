/*
 * Shows at most one of a fixed array of footer views on an HtcListView, tracked by index.
 * setFooterView removes the current footer before adding the requested one. currentIndex remembers
 * which view was added so it can be removed later.
 */
package com.htc.android.mail.search;

import android.view.View;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.lib1.popup.widget.HtcListView;

public class FooterViewManager implements FooterViewController {
    private static boolean debug = DebugFlags.DEBUG;
    private HtcListView listView;
    private View[] footerViews;
    /**
     * -1 means no footer has been added. removeFooterView does not reset it, so a later removal
     * targets the same view again.
     */
    private int currentIndex = -1;
    private boolean allowTwoFooters;
    
    public FooterViewManager(HtcListView listView, View[] vs, boolean allowTwoFooters) {
    	this.listView = listView;
    	footerViews = vs;
    	this.allowTwoFooters = allowTwoFooters;
    }
    
	@Override
	public void setFooterView(int index) {
		if(footerViews == null) {
			if (debug)
				Logger.debug("BaseFooterViewManager", "footerViews is null");
			return;
		}
		int count = listView.getFooterViewsCount();
		// Counts every footer on the list, including ones added elsewhere. With allowTwoFooters, a
		// count of 3 returns without change; without it, a count of 2 does.
		boolean fail = allowTwoFooters ? (count > 2) : (count>1);
		if (fail) {
			if (debug)
				Logger.debug("BaseFooterViewManager", "set footer view: too many footer view: " + count);
			return;
		}
			// Removal happens before the new index is checked, so an out-of-range index leaves no
			// managed footer shown and currentIndex unchanged.
			removeFooterView();

			View current = getFooterView(index);
			if (current == null) {
				if (debug)
					Logger.debug("BaseFooterViewManager", "set footer view: new view is null");
				return;
			}
			currentIndex = index;
			listView.addFooterView(current);
	}
	
	public View getFooterView(int index) {
		View view = null;
		if(footerViews != null && index>=0 &&index<footerViews.length) {
			view = footerViews[index];
		}
		else {
			if (debug)
				Logger.debug("BaseFooterViewManager", "mFooterViews: " + footerViews + ", index: " + index);
		}
		return view;
	}

	@Override
	public int getCurrentIndex() {
		return currentIndex;
	}
	
	@Override
	public boolean removeFooterView() {
		boolean result = false;
		if (listView == null || footerViews == null) {
			if (debug)
				Logger.debug("BaseFooterViewManager", "remove footer view: " + listView + ", " + footerViews);
			return false;
		}
		if(currentIndex >= 0 && currentIndex <footerViews.length) {
			// The result is whatever the list reports for removing that view.
			result = listView.removeFooterView(footerViews[currentIndex]);
		}
		else {
			if (debug)
				Logger.debug("BaseFooterViewManager", "remove footer view: current view is null");
		}

		return result;
	}
}
