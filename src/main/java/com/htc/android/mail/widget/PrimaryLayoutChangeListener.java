/*
 * After each layout of the title, makes titleView clickable only when its last text line is
 * ellipsized, so the title stays non-clickable while all its text fits. If there is no text view
 * or no layout yet, it logs in debug mode and leaves clickability as it was.
 */
package com.htc.android.mail.widget;

import android.text.Layout;
import android.view.View;
import android.widget.TextView;

import com.htc.android.mail.Logger;
import com.htc.android.mail.MailSettings;

final class PrimaryLayoutChangeListener implements View.OnLayoutChangeListener{
    final MailActionBarExt actionBar;

    PrimaryLayoutChangeListener(MailActionBarExt mailactionbarext){
        actionBar = mailactionbarext;
    }

    /**
     * The eight position arguments are not read; only the current text layout decides.
     */
    public void onLayoutChange(View view, int i, int j, int k, int l, int i1, int j1, int k1, int l1)
    {
        TextView textview = actionBar.titleView.getPrimaryView();
        if(textview == null){
            if(MailSettings.debugLog)
                Logger.warn("MailActionBarExt", "primaryTextView is null");
        } else{
            Layout layout = textview.getLayout();
            if(layout == null){
                if(MailSettings.debugLog)
                    Logger.warn("MailActionBarExt", "layout is null");
            } else{
                boolean b;
                if(layout.getEllipsisCount(textview.getLineCount() - 1) > 0)
                    b = true ;
                else
                    b = false;
                actionBar.titleView.setClickable(b);
            }
        }
    }
}
