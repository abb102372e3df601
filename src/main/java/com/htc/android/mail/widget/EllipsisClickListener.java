/*
 * Click handler for the action bar title. It calls show on titleView only when the title text is
 * cut off. When the text view or its layout is missing, it only logs a warning in debug mode.
 */
package com.htc.android.mail.widget;

import android.text.Layout;
import android.view.View;
import android.widget.TextView;

import com.htc.android.mail.Logger;
import com.htc.android.mail.MailSettings;

final class EllipsisClickListener implements View.OnClickListener{
    final MailActionBarExt actionBar;

    EllipsisClickListener(MailActionBarExt mailactionbarext){
        actionBar = mailactionbarext;
    }

    public void onClick(View view)
    {
        TextView textview = actionBar.titleView.getPrimaryView();
        if(textview == null){
            if(MailSettings.debugLog)
                Logger.warn("MailActionBarExt", "primaryTextView is null");
        } else{
            // getLayout is null until the text view is laid out; the check below reads only the
            // last line, where getEllipsisCount gives the number of hidden characters.
            Layout layout = textview.getLayout();
            if(layout == null){
                if(MailSettings.debugLog)
                    Logger.warn("MailActionBarExt", "layout is null");
            } else{
                // only open the popup when the title is cut off
                if(layout.getEllipsisCount(textview.getLineCount() - 1) > 0)
                    actionBar.titleView.show();
            }
        }
    }
}
