/*
 * On dialog cancel, calls onDialogDismissed on the pager adapter's current page, reaching the
 * activity through the PageListener holder.
 */
package com.htc.android.mail.activity;

import android.content.DialogInterface;

class ReadThreadDialogCancelListener implements android.content.DialogInterface.OnCancelListener {
    final ReadThreadActivity.PageListener holder;

    ReadThreadDialogCancelListener(ReadThreadActivity.PageListener pagelistener) {
        holder = pagelistener;
    }

    @Override
    public void onCancel(DialogInterface dialoginterface) {
        holder.activity.pagerAdapter.currentPage.onDialogDismissed();
    }
}
