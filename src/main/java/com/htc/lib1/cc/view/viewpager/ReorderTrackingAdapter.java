package com.htc.lib1.cc.view.viewpager;

import android.database.DataSetObserver;
import android.util.Log;
import com.htc.lib1.cc.view.tabbar.AdapterProvider;
import com.htc.lib1.cc.view.tabbar.ReorderController;

/**
 * This class forwards all calls and saves the position of the currently selected page.
 * Then, when the reorder is finished and saved, it is set to be the current page again.
 */
class ReorderTrackingAdapter implements ReorderController.ReorderableAdapter {

	private ReorderController.ReorderableAdapter delegate;
	private int currentPosition;

	final CustomViewPager pager;

	/**
	 * The current item counts only visible pages, so it is mapped to a raw adapter position by
	 * skipping hidden pages.
	 */
	ReorderTrackingAdapter(CustomViewPager owner) {
		pager = owner;
		
		delegate = ((AdapterProvider) pager.getTabIndicator()).getAdapter();
		int currentItem = pager.getViewPager().getCurrentItem();
		
		// If no match is found, currentPosition stays 0.
		int curr = 0;
		final int count = getCount();
		for (int i=0;i<count;i++) {
			if (isPageVisible(i)) {
				if (currentItem == curr) {
					currentPosition = i;
					break;
				}
				else {
					curr++;
				}
			}
		}
		
		Log.d("PagerFragment", "Before reorder: [" + currentPosition + "]");
	}

	@Override
	public int getCount() {
		return delegate.getCount();
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		delegate.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		delegate.unregisterDataSetObserver(observer);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return delegate.getPageTitle(position);
	}

	@Override
	public int getPageIconResource(int position) {
		return delegate.getPageIconResource(position);
	}

	@Override
	public boolean isReorderable() {
		return delegate.isReorderable();
	}

	@Override
	public boolean isPageVisible(int position) {
		return delegate.isPageVisible(position);
	}

	@Override
	public boolean isPageRemovable(int position) {
		return delegate.isPageRemovable(position);
	}

	@Override
	public void movePage(int from, int to) {
		delegate.movePage(from, to);

		Log.d("PagerFragment", "[" + currentPosition + "] " + from +  "->" + to);

		// Keep the tracked position pointing at the same page after the move
		if (from < currentPosition && to >= currentPosition) {
			currentPosition--;
			Log.d("PagerFragment", "-- " + currentPosition);
		}
		else if (from > currentPosition && to <= currentPosition) {
			currentPosition++;
			Log.d("PagerFragment", "++ " + currentPosition);
		}
		else if (from == currentPosition) {
			currentPosition = to;
			Log.d("PagerFragment", "= " + currentPosition);
		}
	}

	@Override
	public void finishReorder(boolean save) {
		if (save) {
			// The final position is just this item, but account for removed items
			int newPosition = -1;
			for (int i=0; i<=currentPosition; i++) {
				if (isPageVisible(i)) {
					newPosition++;
				}
			}

			Log.d("PagerFragment", "After reorder: [" + currentPosition + "]");

			// Set newPosition as the current page
			pager.getViewPager().setCurrentItemOnly(newPosition);
		}
		delegate.finishReorder(save);		// Just forward
	}

	@Override
	public boolean setPageVisible(int position, boolean visible) {
		return delegate.setPageVisible(position, visible);
	}

	@Override
	public boolean isCustomizable() {
		return delegate.isCustomizable();
	}
}
