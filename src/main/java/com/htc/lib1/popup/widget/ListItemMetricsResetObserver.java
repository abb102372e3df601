package com.htc.lib1.popup.widget;

import java.util.Observable;
import java.util.Observer;

/**
 * EventHub observer to reset the metrics constants
 */
final class ListItemMetricsResetObserver implements Observer {
    @Override
    public void update(Observable observable, Object data) {
        // reset prime text height to force reloading metrics
        for (int i=0;i<ListItemMetrics.primaryTextHeights.length;i++) {
            // Zero never equals a real text size, so the next load for each mode fails the
            // validity check and recomputes.
            ListItemMetrics.primaryTextHeights[i] = 0;
        }
    }
}
