/*
 * Carries the WebView's zoom and scroll across configuration changes.
 * onActivityConfigurationChanged snapshots scale and scrollY, pushes a fixed-scale viewport to the
 * page script and computes a meta viewport width for the new screen. onConfigurationChanged2 arms
 * initialScalePending and pendingSizeChange. applyInitialScale consumes the first flag by setting
 * the WebView's initial scale. onSizeChanged consumes the second by posting RefreshThreadRunnable,
 * which marks the viewport ready and refreshes the thread adapter.
 */
package com.htc.android.mail.read;

import android.content.Context;
import android.content.res.Configuration;

import com.htc.android.mail.Logger;
import com.htc.android.mail.MailSettings;
import com.htc.android.mail.MailUtils;
import com.htc.android.mail.util.ListItemUtil;

public class WebViewConfigController {

    private Context context;
    MailThreadWebView webView;

    private String lastViewport = null;
    private boolean initialScalePending = false;
    private float currentScale; // update at onActivityConfigurationChanged, init when constructor
    private int selectionTop = 0; // scroll Y saved on configuration change
    private float density;

    // for activity configuration changed
    private boolean isInCurrentPage = false;
    private boolean pendingSizeChange = false; // set at onConfigurationChanged2, consumed at onSizeChanged
    private boolean pendingReflow = false;
    /**
     * Package-visible so the posted RefreshThreadRunnable can set it.
     */
    boolean viewportReady = false;
    private String metaViewportWidth = "device-width"; // update at onActivityConfigurationChanged
    private int configuredWidthDp;

    public WebViewConfigController(Context context, MailThreadWebView webView) {
        this.context = context;
        this.webView = webView;
        this.density = this.context.getResources().getDisplayMetrics().density;
        this.configuredWidthDp = this.context.getResources().getConfiguration().screenWidthDp;

        // reset sets currentScale to density, so the fixed scale pushed later is 1 until a real
        // scale is captured.
        reset();
    }

    public void onActivityConfigurationChanged(Context activity, boolean isInCurrentPage) {
        this.isInCurrentPage = isInCurrentPage;

        if (MailSettings.debugLog)
            Logger.debug("WebViewConfigurationController", "onActConfigurationChanged, " +
                    "w: " + webView.getWidth() + ", " +
                    "scale: " + webView.getScale() +
                    ", isInCurrentPage: " + isInCurrentPage);

        // Before the web view is ready, the previous or reset scale and scroll are kept.
        if (webView.isWebViewReady()) {
            currentScale = webView.getScale();
            selectionTop = webView.getScrollY();
        }
        if (MailSettings.debugLog)
            Logger.debug("WebViewConfigurationController", "SCALE: " + currentScale + ", SELECTIONTOP: " + selectionTop);

        String metaViewportSettings = "javascript:setViewPortFixedScale(%s);";

        // Example: scale 2.6875 with density 2 floors to 2.68 and divides to 1.34, giving
        // javascript:setViewPortFixedScale(1.34);.
        metaViewportSettings = String.format(metaViewportSettings, Float.valueOf((float) (Math.floor(currentScale * 100.0F) / 100.0 / density)));
        webView.loadUrl(metaViewportSettings);

        // Applies only when the screen got wider than the last configured width.
        if (activity.getResources().getConfiguration().screenWidthDp > configuredWidthDp) {
            // This is the pixel width of the new screen, less the fixed footer in landscape.
            int webviewWidth = (int) (activity.getResources().getConfiguration().screenWidthDp * density);
            if (MailUtils.isHorizontal(activity)) {
                webviewWidth -= ListItemUtil.getFixedLandscapeFooterWidth(this.context);
            }
            // Example: width 1600 at scale 2 gives an upper bound of 800. So scrollX 500 with a
            // previous width of 360 sets the width to "800.0", decimal part included. Otherwise
            // the earlier width is kept.
            if (webView.scrollX != 0
                    && webView.scrollX > configuredWidthDp
                    && webView.scrollX < webviewWidth / currentScale) {
                metaViewportWidth = String.valueOf(Math.ceil(webviewWidth / currentScale));
            }
            if (MailSettings.debugLog)
                Logger.debug("WebViewConfigurationController",
                        "    widthDp: " + configuredWidthDp + " -> " + activity.getResources().getConfiguration().screenWidthDp +
                                "\n    webviewWidth: " + webviewWidth +
                                ", device width: " + (int) (activity.getResources().getConfiguration().screenWidthDp * density) +
                                ", footerWidth: " + ListItemUtil.getFixedLandscapeFooterWidth(this.context) +
                                "\n    mDEScrollWidth: " + webView.scrollX +
                                ", upperBound: " + webviewWidth / currentScale +
                                ", mDensity: " + density +
                                "\n    mMetaViewPortWidth: " + metaViewportWidth);
        } else {
            // zoomed out: widen the viewport so the current scale is kept
            if (currentScale < webView.getDefaultInitialScale()) {
                // Example: 1080 pixels at scale 2.5 gives "432.0".
                int screenWidth = this.context.getResources().getDisplayMetrics().widthPixels;
                if (MailUtils.isHorizontal(context)) {
                    screenWidth -= ListItemUtil.getFixedLandscapeFooterWidth(this.context);
                }
                metaViewportWidth = String.valueOf(Math.ceil(screenWidth / currentScale));
                if (MailSettings.debugLog)
                    Logger.debug("WebViewConfigurationController", "zoom out scale: " + currentScale + ", viewportWidth: " + metaViewportWidth);
            } else {
                metaViewportWidth = "device-width";
            }
        }
        // Stored so the next change compares against this width.
        configuredWidthDp = activity.getResources().getConfiguration().screenWidthDp;
    }

    public void onConfigurationChanged2(Configuration activity) {
        if (MailSettings.debugLog)
            Logger.debug("WebViewConfigurationController",
                    "onConfigurationChanged(), " +
                            "width: " + webView.getWidth() +
                            ", scale: " + webView.getScale() + ", " + activity +
                            ", isInCurrentPage: " + isInCurrentPage);
        // Consumed by applyInitialScale and onSizeChanged respectively.
        initialScalePending = true;
        pendingSizeChange = true;
    }

    public void onSizeChanged(final int w, final int h, final int ow, final int oh) {
        if (MailSettings.debugLog)
            Logger.debug("WebViewConfigurationController", "onSizeChanged, " +
                    " width: " + ow + " -> " + w +
                    ", scale: " + webView.getScale() +
                    ", h: " + oh + " -> " + h +
                    ", isInCurrentPage: " + isInCurrentPage);
        if (pendingSizeChange) {
            pendingSizeChange = false;
            // The flag is cleared even when this is not the current page, so that page gets no
            // refresh for this change.
            if (isInCurrentPage) {
                // Posted rather than run inline, so the refresh waits its turn in the view's
                // message queue.
                webView.post(new RefreshThreadRunnable(this));
            }
        }
    }

    public boolean applyInitialScale() {
        boolean didSetInitialScale = false;
        if (MailSettings.debugLog)
            Logger.debug("WebViewConfigurationController", "setInitialScale " + initialScalePending + ", " + currentScale +
                    ", isInCurrentPage: " + isInCurrentPage);
        if (initialScalePending) {
            // setInitialScale takes a percent, and the cast truncates, so 2.6875 becomes 268.
            webView.setInitialScale((int) (currentScale * 100));
            initialScalePending = false;
            didSetInitialScale = true;
        }

        return didSetInitialScale;
    }

    public String getMetaViewportWidth() {
        return metaViewportWidth;
    }

    public boolean isInitialScalePending() {
        return initialScalePending;
    }

    public float getScale() {
        return currentScale;
    }

    public int getSelectionTop() {
        return selectionTop;
    }

    public boolean isViewportReady() {
        return viewportReady;
    }

    public void setViewportReady(boolean ready) {
        viewportReady = ready;
    }

    /**
     * pendingSizeChange and configuredWidthDp are left as they are.
     */
    public void reset() {
        initialScalePending = false;
        selectionTop = 0;

        currentScale = density;
        viewportReady = false;
        metaViewportWidth = "device-width";
    }

}
