/*
 * Handles the plain-text query posted after an Enter key-down: it parses selOffset and singleWord
 * from the JSON result and starts a spell check of the word before the cursor. doSpellCheck
 * reports to connection.spellCheckCallback, whose onReady ends the spellChecking state.
 */
package com.htc.android.mail.compose;

import android.webkit.ValueCallback;

import com.htc.android.mail.Logger;
import com.htc.android.mail.MailSettings;
import com.htc.android.mail.MailUtils;

import org.json.JSONObject;

class KeyWordCallback implements ValueCallback{
    final EditableWebViewInputConnection connection;
    final String word;

    KeyWordCallback(EditableWebViewInputConnection inputconnection, String val) {
        connection = inputconnection;
        word =val;
        
    }

    @Override
    public void onReceiveValue(Object obj) {
        String value = (String)obj;
        parseResult(value);
        
    }

    
    public void parseResult(String result) {
        
        if(MailSettings.debugLog)
            Logger.debug("EditableWebViewInputConnection", (new StringBuilder()).append("sendKeyEvent> onReceiveValue: ").append(result).toString());
        int wordOffsetInNode;
        try {           
            JSONObject object = new JSONObject(result);
            int selOffset = object.getInt("selOffset");
            boolean singleWord = object.getBoolean("singleWord");

            // Assumes the word ends at the cursor, so its start in the node is selOffset minus its
            // length; e.g. word "helo" with selOffset 10 gives 6.
            wordOffsetInNode = selOffset - word.length();
            String text = word;
            // If the node holds fewer characters than the word, only the tail inside the node is
            // checked, from offset 0; e.g. "helo" with selOffset 2 checks "lo".
            if(singleWord && wordOffsetInNode < 0) {
                text = word.substring(word.length() - selOffset,word.length());
                wordOffsetInNode = 0;
            }
            if(MailSettings.debugLog)
                Logger.debug("EditableWebViewInputConnection", (new StringBuilder()).append("sendKeyEvent> wordOffsetInNode = ").append(wordOffsetInNode).append(", selOffset = ").append(selOffset).append(", strsplit.length = ").append(word.length()).toString());
            MailUtils.logText("EditableWebViewInputConnection", "sendKeyEvent> text: ", text);
            // Unlike WordCheckCallback, the length passed is the text length plus one and the last
            // int argument is 0 rather than 1.
            connection.getInputHelper().doSpellCheck(text, true, 0.0F, 0.0F, 1 + text.length(), wordOffsetInNode, true, 0, connection.spellCheckCallback);
        } catch(Exception e) {
            // A parse failure skips doSpellCheck, so onReady is not reached from this call.
            e.printStackTrace();
        }   

        }
    }
