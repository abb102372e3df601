/*
 * Tapping the search field in search mode, with an empty query and at least one history entry,
 * opens the suggestion drop-down; a typed query or empty history leaves it closed.
 */
package com.htc.android.mail;

import android.view.View;
import android.widget.AutoCompleteTextView;

class SuggestionFieldClickListener implements View.OnClickListener {
    final MultipleActivitiesMain outer;

    SuggestionFieldClickListener(MultipleActivitiesMain multipleActivitiesMain) {
        this.outer = multipleActivitiesMain;
    }

    @Override
    public void onClick(View view) {
        // The clicked view must be an AutoCompleteTextView, or this cast throws.
        String query = ((AutoCompleteTextView) view).getText().toString();
        if (outer.searchMode && "".equals(query) && outer.searchHistory.size() > 0) {
            ((AutoCompleteTextView) view).showDropDown();
        }
    }
}
