/*
 * Posted task that marks the config controller's viewport ready and asks the thread list adapter
 * to redraw its content.
 */
package com.htc.android.mail.read;

class RefreshThreadRunnable implements Runnable {

    final WebViewConfigController owner;

    RefreshThreadRunnable(WebViewConfigController controller) {
        owner = controller;
    }

    @Override
    public void run() {
        owner.viewportReady = true;
        owner.webView.getListView().getMailThreadAdapter().notifyContentChanged();
    }
}
