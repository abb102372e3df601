/*
 * Takes the string result of the HTTP image loaded check and feeds it back into
 * ImageContextMenuListener, reopening the context menu when the image is loaded.
 */
package com.htc.android.mail.read;

import android.content.Context;
import android.os.Vibrator;
import android.provider.Settings;
import android.webkit.ValueCallback;

import com.htc.android.mail.MailSettings;
import com.htc.android.mail.Logger;

class ImageLoadedCallback implements ValueCallback {
    
    final ImageContextMenuListener menuOwner;
    
    ImageLoadedCallback(ImageContextMenuListener imageContextMenuListener) {
        this.menuOwner = imageContextMenuListener;
    }
    
    @Override
    public void onReceiveValue(Object value) {
        // The value is cast to String. Boolean.parseBoolean turns anything except "true" (ignoring
        // case), including null, into false.
        handleLoadResult((String) value);
    }
    
    public void handleLoadResult(String result) {
        boolean isLoaded = Boolean.parseBoolean(result);
        if (MailSettings.debugLog) {
            Logger.debug("MailThreadWebView", "onReceiveValue, isLoaded = " + isLoaded);
        }
        this.menuOwner.loadState = isLoaded ? 1 : 0;
        if (isLoaded) {
            // The expression is 0 only when the haptic feedback setting is non-zero, so vibration
            // happens only when haptic feedback is enabled. A missing setting reads as 0 and skips
            // it.
            if ((Settings.System.getInt(this.menuOwner.webView.context.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 0) != 0 ? 0 : 1) == 0) {
                ((Vibrator) this.menuOwner.webView.context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(new long[] { 0, 1, 20, 21 }, -1);
            }
            // loadState is already 1 at this point, so the menu creation this triggers builds the
            // menu. The state is reset right after.
            this.menuOwner.webView.showContextMenu();
        }
        this.menuOwner.resetLoadState();
    }

}
