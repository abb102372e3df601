/*
 * Classifies rows for the popup widget: positions found in the mailbox adapter's hiddenIds set get
 * view type 0 (hidden), and all others get type 1.
 */
package com.htc.android.mail;

import com.htc.lib1.popup.widget.ItemViewTypeProvider;

class HiddenRowFilter implements ItemViewTypeProvider {
    
    final MailboxListAdapter outer;

    HiddenRowFilter(MailboxListAdapter mailboxListAdapter) {
        this.outer = mailboxListAdapter;
    }

    @Override
    public int getItemViewType(int pos) {
        if (outer.hiddenIds.contains(pos))
            return 0; // hidden item

        return 1; // normal item
    }
}
