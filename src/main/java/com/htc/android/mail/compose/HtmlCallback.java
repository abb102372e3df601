/*
 * Receives a JavaScript result string, reads its bodyHTML field and delivers it to the waiting
 * handler through the message it was built with.
 */
package com.htc.android.mail.compose;

import android.os.Message;
import android.webkit.ValueCallback;

import com.htc.android.mail.Logger;
import com.htc.android.mail.MailSettings;

import org.json.JSONObject;

class HtmlCallback implements ValueCallback{
    final JavaScriptHelper helper;
    final Message message;

    HtmlCallback(JavaScriptHelper javascripthelper, Message msg) {
        helper = javascripthelper;
        message = msg;
        
    }

    @Override
    public void onReceiveValue(Object obj) {
        String value = (String)obj;
        parseHtml(value);
        
    }

    
    public void parseHtml(String result) {

        try {

            // A non-JSON result or a missing bodyHTML key sets message.obj to an empty string, and
            // the finally block sends the message whether parsing succeeds or not.
            JSONObject object = new JSONObject(result);
            String body = object.getString("bodyHTML");
            if(MailSettings.verboseCharsetLog)
                Logger.debug("JavaScriptHelper", (new StringBuilder()).append("getHTML> onReceiveValue: ").append(body).toString());
           
            message.obj = body;
        } catch(Exception e) {
            e.printStackTrace();
            message.obj = "";
        } finally {
        
            message.sendToTarget();
        }        
    }
}
