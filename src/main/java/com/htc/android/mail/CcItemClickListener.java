/*
 * Suggestion-list click handler for the Cc field: rows whose view type the account holder reports
 * as -1 are ignored, and any other row position goes to the activity's recipient selection with
 * field code 1.
 */
package com.htc.android.mail;

import android.view.View;
import android.widget.AdapterView;

class CcItemClickListener implements AdapterView.OnItemClickListener {
    final ComposeActivity activity;

     CcItemClickListener(ComposeActivity activity)
     {
         this.activity=activity;
     }

     @Override
     public void onItemClick(AdapterView<?> parent, View view, int pos,long id) {
         if(activity.accountHolder.getItemViewType(pos)==-1) {
            if(MailSettings.debugLog)
                Logger.debug("ComposeActivity", "editCcItemClickListner> No action!");
            return;
        }
        activity.selectRecipientSuggestion(activity.ccField, 1,pos);
     }
}
