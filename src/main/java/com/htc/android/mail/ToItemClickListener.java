/*
 * Suggestion-list click handler for the To field: rows whose view type the account holder reports
 * as -1 are ignored, and any other row position goes to the activity's recipient selection with
 * field code 0.
 */
package com.htc.android.mail;

import android.view.View;
import android.widget.AdapterView;

class ToItemClickListener implements AdapterView.OnItemClickListener {
    final ComposeActivity activity;

    ToItemClickListener(final ComposeActivity activity)
    {
        this.activity=activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos,long id) {
        if(activity.accountHolder.getItemViewType(pos)==-1) {
            if(MailSettings.debugLog)
                Logger.debug("ComposeActivity", "editToItemClickListner> No action!");
            return;
        }
        activity.selectRecipientSuggestion(activity.toField, 0,pos);
    }
}
