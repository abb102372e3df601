/*
 * Ends a spell check started from commitText or sendKeyEvent: it clears spellChecking and replays
 * any composing text buffered while the check ran.
 */
package com.htc.android.mail.compose;

import android.text.TextUtils;

import com.htc.android.mail.Logger;
import com.htc.android.mail.MailSettings;

class SpellCheckCompleteListener implements SpellCheckUtils.SpellCheckCallback {
    final EditableWebViewInputConnection connection;
    
    SpellCheckCompleteListener(EditableWebViewInputConnection inputconnection) {
        connection = inputconnection;
        
    }

    @Override
    public void onReady() {
        if(MailSettings.debugLog)
            Logger.debug("EditableWebViewInputConnection", "onSpellingCheckComplete>");
        // The flag must be cleared before the replay, or setComposingText would buffer the text
        // again instead of forwarding it.
        connection.spellChecking = false;
        if(!TextUtils.isEmpty(connection.composingText)) {
            connection.setComposingText(connection.composingText, connection.composingCursor);
            // The buffer is emptied after the replay so a later onReady does not apply the same
            // text twice.
            connection.composingText = "";
            connection.composingCursor = 0;
        }
    }
}
