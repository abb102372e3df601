/*
 * Runnable that scrolls the resize view's scroll view vertically to a fixed y, keeping x at 0.
 */
package com.htc.android.mail.widget;

class ScrollToRunnable implements Runnable{
    final ComposeResizeView view;
    final int scrollY;
    ScrollToRunnable(ComposeResizeView view, int scrollY) {
        this.view =view;
        this.scrollY =scrollY ;
    }
    public void run() {
        view.scrollView.scrollTo(0, scrollY);
    }
}
