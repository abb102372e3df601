/*
 * Reacts to Enter being released in the search field while search mode is on. It hides the soft
 * keyboard using the search view's window token, then calls the activity's onItemTouched.
 */
package com.htc.android.mail;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

class EnterKeyListener implements View.OnKeyListener {
	    final MultipleActivitiesMain outer;

    EnterKeyListener(MultipleActivitiesMain multipleActivitiesMain) {
        this.outer = multipleActivitiesMain;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        if (MultipleActivitiesMain.DEBUG)
            Logger.debug(MultipleActivitiesMain.TAG, "OnKeyListener>" + keyCode + "," + event);
        // Checking ACTION_UP makes one press act once instead of on both down and up; other keys,
        // or a missing search view, do nothing.
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER && outer.searchMode
                && outer.actionBar.searchTextView != null) {
            // hide the soft keyboard before collapsing
            ((InputMethodManager) outer.getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(outer.actionBar.searchTextView.getWindowToken(), 0);
            outer.onItemTouched();
        }
        // Returning false leaves the event unconsumed, so the view still gets its default Enter
        // handling.
        return false;
    }

}
