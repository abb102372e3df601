package com.htc.android.mail.setup;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Re-evaluates the Next button of the edited account's save screen whenever one of its fields changes.
 */
class SaveSettingsTextWatcher implements TextWatcher {
    final SaveSettingsView owner;

    SaveSettingsTextWatcher(SaveSettingsView owner) {
        this.owner = owner;
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * The button state is checked once per edit, after the text is complete; the other callbacks
     * are empty.
     */
    public void afterTextChanged(Editable s) {
        owner.postButtonState();
    }
}
