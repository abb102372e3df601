package com.htc.android.mail.widget;

import android.content.DialogInterface;

/**
 *  FontListPreferenceClickListener
 */
class FontListPreferenceClickListener implements DialogInterface.OnClickListener  {

    final FontListPreference preference;
    FontListPreferenceClickListener(FontListPreference pre) {
        preference = pre;
    }

    /**
     * The picked index is stored before the positive click is simulated, so the preference reads
     * the new choice.
     */
    public void onClick(DialogInterface dialog, int which)
    {
        preference.mClickedDialogEntryIndex = which;
        /*
         * Clicking on an item simulates the positive button
         * click, and dismisses the dialog.
         */
        preference.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
        dialog.dismiss();
    }
}
