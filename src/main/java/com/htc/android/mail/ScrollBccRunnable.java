/*
 * Runnable that scrolls the scroll view to 10 pixels above the sum of the To and Cc block bottoms.
 */
package com.htc.android.mail;

class ScrollBccRunnable implements Runnable {
    final ComposeActivity activity;

    ScrollBccRunnable(ComposeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.toBlock != null && activity.ccBlock != null) {
            // Example: bottoms of 120 and 80 give a y of 190. A result of 0 or less causes no
            // scroll, and a missing block skips the scroll entirely.
            int h = activity.toBlock.getBottom() + activity.ccBlock.getBottom();
            int y = h - 10;
            if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "scrollBCC>" + y);
            if (y > 0)
                activity.scrollView.scrollTo(0, y);

        }
    }

}
