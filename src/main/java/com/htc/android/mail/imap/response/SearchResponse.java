/*
 * Holds the words of a SEARCH line in arrival order, exposed through getNames; duplicates and
 * non-numeric words are kept as given.
 */
package com.htc.android.mail.imap.response;

import java.util.ArrayList;

public class SearchResponse extends ImapValue
{

    private ArrayList<String> items;

    public SearchResponse()
    {
        items = new ArrayList<>();
    }

    public void addItem(String s)
    {
        items.add(s);
    }

    @Override
    public ArrayList<String> getNames()
    {
        return items;
    }
}
