package com.htc.android.mail.setup;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Re-evaluates the Next button of the new account's incoming settings screen whenever one of its fields changes.
 */
class IncomingTextWatcher implements TextWatcher {
    final EcNewAccountIncomingScreen owner;

    IncomingTextWatcher(EcNewAccountIncomingScreen owner) {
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
