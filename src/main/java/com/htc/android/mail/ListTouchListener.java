/*
 * Touch listener on the mail list that hides the search header once the list has scrolled past
 * half the header's height. It always returns false, so the list still handles every event itself.
 */
package com.htc.android.mail;

import android.view.MotionEvent;
import android.view.View;

class ListTouchListener implements View.OnTouchListener
{
    final MailListFragment owner;
    ListTouchListener(MailListFragment fragment) {
        owner = fragment;
    }
    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        if (MailListFragment.DEBUG) {
            Logger.debug("MailList", "onTouch>" + event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                {
                    // re-dispatch the down event as a move
                    MotionEvent move = MotionEvent.obtain(event);
                    // The copy is dispatched back to the same view, so this listener sees it as a
                    // move and runs the header check on touch down too.
                    move.setAction(MotionEvent.ACTION_MOVE);
                    view.dispatchTouchEvent(move);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // For example, with a 100px header, the header is hidden once getScrollY exceeds
                // 50. The header must be shown and non-null for this check to pass.
                if (owner.listState.searchHeaderShown &&
                        owner.listState.searchHeader != null &&
                        view.getScrollY() > owner.listState.searchHeader.getHeight() / 2)
                {
                    owner.hideSearchHeader();
                }
                break;

            default:
                break;
        }
        return false;
    }
};
