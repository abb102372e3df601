/*
 * Runs on the UI thread: it marks the adapter loaded before notifying, so getCount then reports
 * the history items.
 */
package com.htc.lib1.popup.widget;

class NotifyChangedRunnable implements Runnable {
    final AdapterChangeObserver observer;

    NotifyChangedRunnable(AdapterChangeObserver observer) {
        this.observer = observer;
    }

    @Override
    public void run() {
        this.observer.adapter.loaded = true;
        this.observer.adapter.notifyDataSetChanged();
    }
}
