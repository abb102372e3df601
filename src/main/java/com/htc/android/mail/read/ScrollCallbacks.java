/*
 * Callback interface for reporting a page's new scroll position as x and y.
 */
package com.htc.android.mail.read;

public interface ScrollCallbacks {
    public interface OnPageScrollListener {
        void onPositionChanged(int x, int y);
    }
}
