package com.htc.android.mail;

class ScrollToBottomRunnable implements Runnable {
	final ComposeActivity activity;
	ScrollToBottomRunnable(ComposeActivity act){
		this.activity=act;
	}
	// scrolls to just above the bottom of the recipient block
	public void run() {
		if (activity.toBlock != null) {
			// Keeps 10 pixels of the recipient block visible, e.g. a block bottom of 250 scrolls
			// to 240.
			int scrollY = activity.toBlock.getBottom() - 10;

			if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "scrollCC>" + scrollY);

			// A block shorter than 10 pixels gives zero or less, and no scroll happens.
			if (scrollY > 0) activity.scrollView.scrollTo(0, scrollY);

		}
	}
}
