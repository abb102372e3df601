/*
 * Scroll listener that asks the owning helper for the next page of server search results. It does
 * so once scrolling stops with the last item fully on screen and the footer status saying more
 * results exist. onScroll recomputes two flags on every callback, and onScrollStateChanged reads
 * them only when the list goes idle. A fling that ends mid-list therefore loads nothing.
 */
package com.htc.android.mail.search;

import android.view.View;
import android.widget.AbsListView;

class LoadMoreScrollListener implements AbsListView.OnScrollListener
{
	final ServerSearchHelper owner;
    private boolean footerShown;
    private boolean lastItemVisible;

    LoadMoreScrollListener (ServerSearchHelper owner)
    {
    	this.owner = owner;
        footerShown = false;
        lastItemVisible = false;
    }

    @Override
    public void onScroll (AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        footerShown = false;
        lastItemVisible = false;

        if (view != null) {
			// This is true only when the visible window reaches the final item. For example, first
			// 10 plus 5 visible with 15 total passes.
			if (firstVisibleItem + visibleItemCount >= totalItemCount) {
				int status = owner.listStatus.getCurrentIndex ();
				if (status != -1) {
					// status 1: more results can be loaded
					if (status == 1) {
                        footerShown = true;
                    }
				}

				View lastView = view.getChildAt (visibleItemCount - 1);
				// The last child must sit flush with the list's bottom edge, so a partly hidden
				// last row does not count. With no visible children, getChildAt gets index -1 and
				// returns null.
				if ((lastView != null) && (lastView.getBottom () == view.getHeight ())) {
					lastItemVisible = true;
				}
			}
		}
    }

    @Override
    public void onScrollStateChanged (AbsListView view, int scrollState)
    {
        switch (scrollState) {
			default:
			case SCROLL_STATE_FLING:
			case SCROLL_STATE_TOUCH_SCROLL:
				break;
			case SCROLL_STATE_IDLE:
				maybeLoadMore ();
				break;
        }
    }

    private void maybeLoadMore ()
    {
        if (footerShown && lastItemVisible) {
			owner.requestServerSearch (false);
		}
    }
}
