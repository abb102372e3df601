/*
 * Calls show on the action bar's current titleView at every click; unlike EllipsisClickListener,
 * it does not check the title text.
 */
package com.htc.android.mail.widget;

import android.view.View;

final class PrimaryClickListener implements View.OnClickListener{
    final MailActionBarExt actionBar;

    PrimaryClickListener(MailActionBarExt mailactionbarext){
        actionBar = mailactionbarext;
    }

    public void onClick(View view)
    {
        actionBar.titleView.show();
    }
}
