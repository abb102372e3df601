/*
 * Handles the plain-text query posted by commitText: from the JSON selOffset and singleWord it
 * works out which part of the checked text lies in the cursor's node and where it starts, then
 * calls doSpellCheck with connection.spellCheckCallback so onReady can end the spellChecking
 * state.
 */
package com.htc.android.mail.compose;

import android.webkit.ValueCallback;

import com.htc.android.mail.Logger;
import com.htc.android.mail.MailSettings;
import com.htc.android.mail.MailUtils;

import org.json.JSONObject;

class WordCheckCallback implements ValueCallback{
    final EditableWebViewInputConnection connection;
    /**
     * text is the word to check: the trimmed committed text, or lastWord for a whitespace commit.
     */
    final String text;
    /**
     * The word before the cursor; its length sets where the cut below starts.
     */
    final String lastWord;

    WordCheckCallback(EditableWebViewInputConnection inputconnection, String val, String last) {
        connection = inputconnection;
        text =val;
        lastWord = last;
        
    }

    @Override
    public void onReceiveValue(Object obj) {
        String value = (String)obj;
        parseResult(value);
        
    }

    
    public void parseResult(String result) {

        
        if(MailSettings.debugLog)
            Logger.debug("EditableWebViewInputConnection", (new StringBuilder()).append("commitText> onReceiveValue: ")
                                    .append(result).toString());
        try {                       
            JSONObject object = new JSONObject(result);
            int selOffset = object.getInt("selOffset");
            boolean singleWord = object.getBoolean("singleWord");                               
            int wordOffsetInNode;               
            String insertText = text;
            // When the node is shorter than the text, the cut starts at lastWord.length() -
            // selOffset at offset 0; e.g. lastWord and text "helo" with selOffset 2 give "lo".
            if(singleWord && selOffset < text.length()) {
                insertText = text.substring(lastWord.length() - selOffset,text.length());
                wordOffsetInNode = 0;
            } else {
                // Otherwise the text is taken to end at the cursor: "helo" with selOffset 10
                // starts at 6.
                wordOffsetInNode = selOffset - insertText.length();
            }
            if(MailSettings.debugLog)
                Logger.debug("EditableWebViewInputConnection", (new StringBuilder()).append("commitText> wordOffsetInNode = ").append(wordOffsetInNode).append(", selOffset = ").append(selOffset).append(", strsplit.length = ").append(lastWord.length()).append(", text: ").append(insertText).toString());
            MailUtils.logText("EditableWebViewInputConnection", "commitText> lastWord: ", lastWord);
            MailUtils.logText("EditableWebViewInputConnection", "commitText> insertText: ", text);                            
            // Passes the checked text's own length and 1 as the last int, where KeyWordCallback
            // passes length plus one and 0.
            connection.getInputHelper().doSpellCheck(insertText, true, 0.0F, 0.0F, insertText.length(), wordOffsetInNode, true, 1, connection.spellCheckCallback);
        } catch(Exception e) {
            e.printStackTrace();
        }
        
    }
}
