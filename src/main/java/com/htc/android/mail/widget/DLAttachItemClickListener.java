/*
 * Item click handler for MailDLAttachPreference's dialog. It records the clicked position in
 * mSelectIndex, calls the preference's onClick with that dialog and -1, then dismisses the dialog.
 */
package com.htc.android.mail.widget;

import android.view.View;
import android.widget.AdapterView;

final class DLAttachItemClickListener implements android.widget.AdapterView.OnItemClickListener{
    final MailDLAttachPreference preference;

    DLAttachItemClickListener(MailDLAttachPreference maildlattachpreference){
        preference = maildlattachpreference;
    }

    public void onItemClick(AdapterView adapterview, View view, int i, long l)
    {
        preference.mSelectIndex = i;
        preference.onClick(preference.getDialog(), -1);
        preference.getDialog().dismiss();
    }
}
