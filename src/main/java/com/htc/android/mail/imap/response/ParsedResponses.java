/*
 * Collects what parseStream extracts from one batch of responses: a list with one map per
 * non-empty FETCH, plus the mailbox status, capabilities and search result. The getters create the
 * last three on first use, so they never return null. release closes the search result and every
 * value held in the fetch maps.
 */
package com.htc.android.mail.imap.response;

import java.util.ArrayList;
import java.util.HashMap;

public class ParsedResponses
{

    private ArrayList<HashMap<String, ImapValue>> responses;
    private ImapMailboxStatus mailboxStatus;
    private ImapCapabilities capabilities;
    private RangeResponse searchResult;

    public ParsedResponses()
    {
        responses = new ArrayList<>();
        mailboxStatus = null;
        capabilities = null;
        searchResult = null;
    }

    public ArrayList<HashMap<String, ImapValue>> getResponses()
    {
        return responses;
    }

    public void addResponse(HashMap<String, ImapValue> hashmap)
    {
        responses.add(hashmap);
    }

    /**
     * parseStream writes into this one shared instance, so a later response of the same kind
     * overwrites an earlier field value.
     */
    public ImapMailboxStatus getMailboxStatus()
    {
        if (mailboxStatus == null)
            mailboxStatus = new ImapMailboxStatus();
        return mailboxStatus;
    }

    public ImapCapabilities getCapabilities()
    {
        if (capabilities == null)
            capabilities = new ImapCapabilities();
        return capabilities;
    }

    /**
     * Replaces any earlier capabilities; passing null makes the next getCapabilities call create
     * an empty set.
     */
    public void setCapabilities(ImapCapabilities imapcapabilities)
    {
        capabilities = imapcapabilities;
    }

    public RangeResponse getSearchResult()
    {
        if (searchResult == null)
            searchResult = new RangeResponse();
        return searchResult;
    }

    public void setSearchResult(RangeResponse rangeresponse)
    {
        searchResult = rangeresponse;
    }

    /**
     * Closes the search result and each non-null value of each map. The maps stay in the list, and
     * neither the capabilities nor the mailbox status are touched.
     */
    public void release()
    {
        if (searchResult != null)
            searchResult.close();
        if (responses != null)
        {
            for (HashMap<String, ImapValue> hashmap : responses)
            {
                if (hashmap == null || hashmap.size() == 0)
                    continue;
                for (String s : hashmap.keySet())
                {
                    ImapValue imapvalue = hashmap.get(s);
                    if (imapvalue != null)
                        imapvalue.close();
                }
            }
        }
    }
}
