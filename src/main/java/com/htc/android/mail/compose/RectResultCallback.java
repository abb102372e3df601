/*
 * Reads rectBottom and rectLeft from a JSON string into arg1 and arg2 of a reply Message, then
 * sends that message to its target.
 */
package com.htc.android.mail.compose;

import android.os.Message;
import android.webkit.ValueCallback;

import com.htc.android.mail.MailSettings;
import com.htc.android.mail.Logger;

import org.json.JSONException;
import org.json.JSONObject;

class RectResultCallback implements ValueCallback {

    final JavaScriptHelper owner;
    final Message replyMessage;

    RectResultCallback(JavaScriptHelper owner, Message rmessage) {
        this.owner = owner;
        replyMessage = rmessage;
    }

    public void onReceiveValue(Object value) {
        String s = (String)value;
        handleRectJson(s);
    }

    public void handleRectJson(String jsonText) {
        try {
            JSONObject jsonObj = new JSONObject(jsonText);
            int bottom = jsonObj.getInt("rectBottom");
            int left = jsonObj.getInt("rectLeft");                      
            // Both fields are set only after both keys parse, so a missing rectLeft leaves arg1
            // and arg2 unchanged.
            replyMessage.arg1 = bottom;
            replyMessage.arg2 = left;
        } catch (JSONException e) {
            if (MailSettings.debugLog) {
                Logger.error("JavaScriptHelper", e.getMessage());
            }                       
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Sending in finally means the target always gets a reply, even when parsing fails,
            // with the args as they were.
            replyMessage.sendToTarget();
        }
    }
}
