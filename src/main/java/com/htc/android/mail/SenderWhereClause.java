/*
 * Builds the unread-count base selection for messages whose _fromEmail is in the notifier's sender
 * list, inserts that list into IN as it stands, and stores the result in the inherited selection
 * field.
 */
package com.htc.android.mail;

import java.util.Locale;

class SenderWhereClause extends MailListFragment.UnreadCounter {
    final MailListTabFragment tab;

    SenderWhereClause(MailListTabFragment maillisttabfragment) {
        tab = maillisttabfragment;
    }

    @Override
    public String getBaseSelection() {
        selection = String.format(Locale.US, "_fromEmail in (%s)", tab.notifier.getSenderList());
        return selection;
    }
}
