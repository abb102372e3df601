/*
 * Runnable that builds the default signature as two empty auto-direction divs followed by the
 * device signature div, then asks the attachment adapter to refresh the body with a delay of 0.
 */
package com.htc.android.mail;

class SignatureSetupRunnable implements Runnable {
    final ComposeActivity activity;

    SignatureSetupRunnable(ComposeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.defaultSignature = "<div dir='auto'><br></div><div dir='auto'><br></div>"
                + activity.buildSignatureDiv(DeviceUtils.getDeviceSignature(activity));
        activity.attachmentAdapter.refreshBodyDelayed(0);
        if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "setupSignatureThread> finish SetupSignatureThread");

    }

}
