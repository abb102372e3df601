/*
 * On any button click, calls onDialogDismissed on the current page, so a button press and a cancel
 * lead to the same page call. The button index i is ignored.
 */
package com.htc.android.mail.activity;

import android.content.DialogInterface;

class ReadThreadDialogOkListener implements android.content.DialogInterface.OnClickListener {
    final ReadThreadActivity.PageListener holder;

    ReadThreadDialogOkListener(ReadThreadActivity.PageListener pagelistener) {
        holder = pagelistener;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
        holder.activity.pagerAdapter.currentPage.onDialogDismissed();
    }
}
