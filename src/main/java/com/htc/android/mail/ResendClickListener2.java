/*
 * On click, shows a long toast with the resend text and then calls the fragment's refreshMailbox
 * with no arguments, so the toast appears before the refresh starts.
 */
package com.htc.android.mail;

import android.view.View;
import android.widget.Toast;

class ResendClickListener2 implements android.view.View.OnClickListener {
    final MailListFragment.ListState host;

    ResendClickListener2(MailListFragment.ListState liststate) {
        host = liststate;
    }

    public void onClick(View view) {
        Toast.makeText(host.fragment.getActivity(), R.string.text_resend_mail, Toast.LENGTH_LONG).show();
        host.fragment.refreshMailbox();
    }
}
