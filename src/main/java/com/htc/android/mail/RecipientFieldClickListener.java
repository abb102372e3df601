/*
 * Sets compose mode 0, 1 or 2 according to which of three buttons was clicked, copies that field's
 * text into htmlText, and then calls registerHandler.
 */
package com.htc.android.mail;

import android.view.View;

class RecipientFieldClickListener implements View.OnClickListener {
    final ComposeActivity activity;

    RecipientFieldClickListener(ComposeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (v == activity.addToButton) {
            activity.setComposeMode(0);
            activity.htmlText = activity.toField.getText().toString();

        } else if (v == activity.attachButton3) {
            activity.setComposeMode(1);
            activity.htmlText = activity.ccField.getText().toString();

        } else if (v == activity.addBccButton) {
            activity.setComposeMode(2);
            activity.htmlText = activity.bccField.getText().toString();
        }
        // registerHandler runs for any view. For a view that matches none of the three buttons,
        // the mode and htmlText stay unchanged.
        activity.registerHandler();
    }

}
