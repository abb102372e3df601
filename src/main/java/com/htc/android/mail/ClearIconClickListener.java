/*
 * Clicking the clear icon empties the action bar's search field, focuses it and asks the input
 * method service to show the soft keyboard for it. In debug mode the press is logged first.
 */
package com.htc.android.mail;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

class ClearIconClickListener implements android.view.View.OnClickListener {

final MultipleActivitiesMain activity;

    ClearIconClickListener(MultipleActivitiesMain multipleactivitiesmain) {
        super();
        activity = multipleactivitiesmain;
    }

    @Override
    public void onClick(View view) {
        if (DebugFlags.debugLog) {
            Logger.log(MultipleActivitiesMain.TAG, "press ClearIcon");
        }
        activity.actionBar.searchTextView.setText(null);
        // Focus comes first because the soft keyboard is shown only for the view the input method
        // is serving.
        activity.actionBar.searchTextView.requestFocus();
        InputMethodManager inputmethodmanager = (InputMethodManager)activity.getBaseContext().getSystemService("input_method");
        inputmethodmanager.showSoftInput(activity.actionBar.searchTextView, 0);
    }

}
