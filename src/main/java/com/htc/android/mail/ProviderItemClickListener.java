/*
 * Passes each list item click straight to the provider list screen's onProviderItemClick. It casts
 * the adapter view to HtcListView, so any other AdapterView type throws ClassCastException.
 */
package com.htc.android.mail;

import android.view.View;
import android.widget.AdapterView;

import com.htc.lib1.popup.widget.HtcListView;

class ProviderItemClickListener implements android.widget.AdapterView.OnItemClickListener {

final ProviderListScreen screen;

    ProviderItemClickListener(ProviderListScreen providerlistscreen) {
        super();
        screen = providerlistscreen;
    }

    @Override
    public void onItemClick(AdapterView adapterview, View view, int i, long l) {
        screen.onProviderItemClick((HtcListView)adapterview, view, i, l);
    }

}
