/*
 * Restricts messages to those linked to the tab's mailbox key ID in messages_tags_relation. An ID
 * of -1 returns null instead, so no tag condition is built.
 */
package com.htc.android.mail;

class TagWhereClause extends MailListFragment.UnreadCounter.SearchFilter {
    final MailListTabFragment tab;

    TagWhereClause(MailListTabFragment maillisttabfragment) {
        tab = maillisttabfragment;
    }

    @Override
    public String getSelection() {
        if (tab.mailboxKey.id != -1L)
            return "messages._id IN (SELECT _messageId FROM messages_tags_relation WHERE _tagId = "
                    + tab.mailboxKey.id + ")";
        else
            return null;
    }
}
