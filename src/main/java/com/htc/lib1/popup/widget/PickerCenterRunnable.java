/*
 * When run, marks the picker's center view as set, then applies the pending center view.
 */
package com.htc.lib1.popup.widget;

class PickerCenterRunnable implements Runnable {
    PickerCenterRunnable(HtcNumberPicker picker) {
        this.picker = picker;
    }
    @Override
    public void run() {
        this.picker.centerViewSet = true;
        this.picker.setCenterView(this.picker.pendingCenterView);
    }
    private final HtcNumberPicker picker;
}
