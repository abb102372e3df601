/*
 * Puts an HTML string on the system clipboard as an HTML clip with an empty plain-text part, then
 * logs whether a copy was attempted.
 */
package com.htc.android.mail.compose;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.htc.android.mail.Logger;
import com.htc.android.mail.MailSettings;

class CopyToClipboardRunnable implements Runnable {
    final JavaScriptHelper helper;
    final String html;

    CopyToClipboardRunnable(JavaScriptHelper javascripthelper,String val) {
        helper = javascripthelper;
        html =val;
        
    }

    @Override
    public void run() {
        // Without a context there is no clipboard service to reach, so nothing is copied or
        // logged.
        if(helper.context == null) {
            return;
        }
       
        // bRet records only that the string was non-null and non-empty; a null clipboard manager
        // still logs true, while null or empty input leaves the clipboard untouched and logs
        // false.
        boolean bRet = false;
        if(html != null && !html.isEmpty()){
            bRet = true;
        }
        if(bRet) {
            ClipboardManager clipboard = (ClipboardManager)helper.context.getSystemService(
                    Context.CLIPBOARD_SERVICE);
            if(clipboard != null) {           
                ClipData clip = ClipData.newHtmlText("HTC HTML Text", "", html);     
            
                clipboard.setPrimaryClip(clip);
            }
        }
        if(MailSettings.debugLog)
            Logger.debug("JavaScriptHelper", (new StringBuilder()).append("finish copyToClipboardThread> ").append(bRet).toString());
    
        
    }
}
