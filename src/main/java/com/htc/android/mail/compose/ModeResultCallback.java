/*
 * Turns a JSON string from the web view into a JavaScriptHelper.ImageInfo and passes it to the
 * wrapped callback. The mode becomes the index. When onlyImage is true, the image id, source and
 * rectangle are read as well, and the rectangle is mapped to view coordinates using the web view's
 * scale and scroll. Parse errors are logged, and whatever was filled in so far is still delivered.
 */
package com.htc.android.mail.compose;

import android.graphics.Rect;
import android.webkit.ValueCallback;

import com.htc.android.mail.MailSettings;
import com.htc.android.mail.Logger;

import org.json.JSONException;
import org.json.JSONObject;

class ModeResultCallback implements ValueCallback {
    final JavaScriptHelper owner;
    final EditableWebView webView;
    final ValueCallback callback;

    ModeResultCallback(JavaScriptHelper jsh, EditableWebView webview, ValueCallback callback) {
        owner = jsh;
        webView = webview;
        this.callback = callback;
    }

    public void onReceiveValue(Object value) {
        String s = (String)value;
        handleModeJson(s);
    }

    public void handleModeJson(String jsonText) {
        if (MailSettings.debugLog) {
            Logger.debug("JavaScriptHelper", "onReceiveValue: " + jsonText);
        }

        JavaScriptHelper.ImageInfo info = new JavaScriptHelper.ImageInfo();
        // -1 means no mode was read; it remains when the string is null or parsing fails before
        // the mode key.
        info.index = -1;
        if (null != jsonText) {
            try {
                JSONObject jsonObj = new JSONObject(jsonText);
                info.index = jsonObj.getInt("mode");
                boolean isImage = jsonObj.getBoolean("onlyImage");
                if (isImage) {
                    // The id is read as a long and stored as its decimal string.
                    info.imageId = ((Long)jsonObj.getLong("imageId")).toString();
                    info.imageSrc = jsonObj.getString("imageSrc");
                    int left = jsonObj.getInt("imageRectLeft");
                    int top = jsonObj.getInt("imageRectTop");
                    int right = jsonObj.getInt("imageRectRight");
                    int bottom = jsonObj.getInt("imageRectBottom");
                    float scale = webView.getScale();
                    int sx = webView.getScrollX();
                    int sy = webView.getScrollY();
                    // Each edge is scaled, then shifted by the scroll; for example, left 40 at
                    // scale 2 with scrollX 10 gives 90.
                    info.imageRect = new Rect((int)(left * scale) + sx, (int)(top * scale) + sy, (int)(right * scale) + sx, (int)(bottom * scale) + sy);
                }
            } catch (JSONException e) {
                if (MailSettings.debugLog) {
                    Logger.error("JavaScriptHelper", e.getMessage());
                }                       
            }
        } else {
            if (MailSettings.debugLog) {
                Logger.error("JavaScriptHelper", "jsonText is null");
            }
        }

        // The callback call is always reached, and any exception it throws is logged instead of
        // reaching the web view.
        try {
            callback.onReceiveValue(info);
        } catch (Exception ex) {
            if (MailSettings.debugLog) {
                Logger.error("JavaScriptHelper", ex.getMessage());
            }                       
        }
    }
}
