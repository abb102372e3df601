/*
 * Runnable that splits an address string into tokens and raises the account holder's frequency for
 * each address. It takes the display name and size from the activity's attachment info when there
 * is one, and otherwise uses an empty name and -1.
 */
package com.htc.android.mail;

import java.util.List;

class RecipientResolveTask implements Runnable
{
    final ComposeActivity activity;
    final String address;

    RecipientResolveTask(final ComposeActivity activity, String address)
    {
        this.activity=activity;
        this.address = address;
    }

    @Override
    public void run()
    {
        List<Rfc822Token> recipients = AddressParser.parse(address, false);
        for(Rfc822Token recipient : recipients)
        {
            String addr = recipient.address;
            String name = "";
            long size = -1;
            ComposeActivity.AttachmentInfo info = activity.getAttachmentInfo(addr);
            if(info != null)
            {
                name = info.displayName2;
                size = info.size;
            }

            // Counted only when the formatted name and address parse back to exactly one token;
            // otherwise that recipient is skipped.
            if(AddressParser.parse(activity.formatAddress(name, addr, false), false).size() == 1)
            {
                activity.accountHolder.plusFrequency(name, addr, size);
            }
        }
    }
};
