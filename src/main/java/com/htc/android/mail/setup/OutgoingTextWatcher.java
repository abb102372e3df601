package com.htc.android.mail.setup;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Re-evaluates the Next button of the outgoing settings editor whenever one of its fields changes.
 */
class OutgoingTextWatcher implements TextWatcher {
    final OutgoingServerForm owner;

    OutgoingTextWatcher(OutgoingServerForm owner) {
        this.owner = owner;
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Only the finished text matters for the Next button, so the two earlier callbacks do nothing.
     */
    public void afterTextChanged(Editable s) {
        owner.updateNextButton();
    }
}
