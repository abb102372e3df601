/*
 * Forwards a change notice from the history store to its adapter, posting the refresh onto the
 * activity's UI thread.
 */
package com.htc.lib1.popup.widget;

import android.database.DataSetObserver;

class AdapterChangeObserver extends DataSetObserver {
    final ResolverAdapter adapter;

    AdapterChangeObserver(ResolverAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onChanged() {
        this.adapter.activity.runOnUiThread(new NotifyChangedRunnable(this));
    }
}
