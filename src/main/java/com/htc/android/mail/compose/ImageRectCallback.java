/*
 * Turns an image rectangle reported by page JavaScript into view coordinates and sends it as
 * message.obj. Each edge is multiplied by the web view's current scale and offset by its scroll
 * position.
 */
package com.htc.android.mail.compose;

import android.graphics.Rect;
import android.os.Message;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.htc.android.mail.Logger;
import com.htc.android.mail.MailSettings;

import org.json.JSONException;
import org.json.JSONObject;

class ImageRectCallback implements ValueCallback {
    final JavaScriptHelper helper;
    final WebView webView;
    final Message message;

    ImageRectCallback(JavaScriptHelper javascripthelper, WebView web, Message msg) {
        helper = javascripthelper;
        webView =web;
        message = msg;
    }
    
    @Override
    public void onReceiveValue(Object obj) {
        String value = (String)obj;
        parseImageRect(value);
    }
    public void parseImageRect(String result) {

        try {
            // All four keys are required; a missing one throws JSONException, which is logged only
            // when debugLog is set, leaves message.obj unset, and still lets the message be sent.
            JSONObject object = new JSONObject(result);
            int left = object.getInt("imageRectLeft");
            int top = object.getInt("imageRectTop");
            int right = object.getInt("imageRectRight");
            int bottom = object.getInt("imageRectBottom");
            float scale = webView.getScale();
            int webViewScrollX = webView.getScrollX();
            int webViewScrollY = webView.getScrollY();
            // With scale 2.0, scrollX 0 and scrollY 100, left 10 and top 20 become 20 and 140; the
            // int casts truncate fractional products toward zero.
            Rect rect = new Rect((int)(scale * (float)left) + webViewScrollX, (int)(scale * (float)top) + webViewScrollY, (int)(scale * (float)right) + webViewScrollX, (int)(scale * (float)bottom) + webViewScrollY);
            message.obj = rect;
        } catch(JSONException e) {
            if(MailSettings.debugLog)
                Logger.error("JavaScriptHelper", e.getMessage());
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            message.sendToTarget();
        }
    }

}
