/*
 * When a suggestion row is picked, passes that history entry back to the activity's
 * addSearchHistory; position -1 means no row and is ignored.
 */
package com.htc.android.mail;

import android.view.View;
import android.widget.AdapterView;

class SuggestionItemClickListener implements AdapterView.OnItemClickListener {
	    final MultipleActivitiesMain outer;

    SuggestionItemClickListener(MultipleActivitiesMain multipleActivitiesMain) {
        this.outer = multipleActivitiesMain;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item is cast to String, so the history adapter must hold strings.
        if (position != -1)
            outer.addSearchHistory((String) outer.searchHistory.getItem(position));
    }
}
