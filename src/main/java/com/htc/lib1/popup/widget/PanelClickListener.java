/*
 * Toggles a sliding-up panel on click, but only when it is enabled and clickable. From any state
 * other than expanded or anchored it opens, and an expanded or anchored panel collapses.
 */
package com.htc.lib1.popup.widget;

import android.view.View;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

class PanelClickListener implements View.OnClickListener {
    final HtcShareSlidingUpPanelLayout panel;

    PanelClickListener(HtcShareSlidingUpPanelLayout slidingUpPanelLayout) {
        this.panel = slidingUpPanelLayout;
    }

    @Override
    public void onClick(View v) {
        if (this.panel.isEnabled() && this.panel.isPanelClickable()) {
            if (SlidingUpPanelLayout.PanelState.EXPANDED != this.panel.getPanelState()) {
                if (SlidingUpPanelLayout.PanelState.ANCHORED != this.panel.getPanelState()) {
                    // An anchor point below 1.0, e.g. 0.7, opens the panel to the anchor; 1.0 or
                    // more expands it fully.
                    if (this.panel.getAnchorPoint() < 1.0f) {
                        this.panel.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
                        return;
                    } else {
                        this.panel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                        return;
                    }
                }
            }
            // with touch exploration on, an open panel is not collapsed by a click
            if (!(this.panel.accessibilityManager.isEnabled() && this.panel.accessibilityManager.isTouchExplorationEnabled())) {
                this.panel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        }
    }
}
