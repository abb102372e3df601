/*
 * Forwards a click on the back-up control to the provider list screen's onBackUpPressed, logging
 * the press first when debug logging is on.
 */
package com.htc.android.mail;

import android.view.View;

class ProviderBackUpClickListener implements android.view.View.OnClickListener {

final ProviderListScreen screen;

    ProviderBackUpClickListener(ProviderListScreen providerlistscreen) {
        super();
        screen = providerlistscreen;
    }

    @Override
    public void onClick(View view) {
        if (DebugFlags.debugLog) {
            Logger.log("ProviderListScreen", "press BackUp>");
        }
        screen.onBackUpPressed();
    }

}
