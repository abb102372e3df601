/*
 * Text watcher for the search box that acts only in conversationMode. Each edit is pushed into the
 * callback's search text, and the clear icon and empty flag are set by the text length. In search
 * mode the result filter option is shown, and then the sorted query is rerun.
 */
package com.htc.android.mail;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

class SearchTextWatcher implements TextWatcher
{
    final MailListFragment owner;
    SearchTextWatcher(MailListFragment fragment) {
        owner = fragment;
    }
    @Override
    public void afterTextChanged(Editable s)
    {
        if (owner.conversationMode) {
            if (DebugFlags.logSearchInput) {
                Logger.debug("MailList", "s1>"+s.length()+","+s);
            }
            String str = s.toString();
            owner.callback.setSearchText(str);

            // For example, typing "a" shows the clear icon and sets empty to false. Deleting back
            // to "" hides the icon and sets empty to true.
            if (str.length()>0) {
                owner.filterBar.searchView.setClearIconVisibility(View.VISIBLE);
                owner.callback.setSearchTextEmpty(false);
            } else {
                owner.filterBar.searchView.setClearIconVisibility(View.GONE);
                owner.callback.setSearchTextEmpty(true);
            }

            // show the search results filter only in search mode
            if (owner.callback != null
                    && owner.callback.isSearchMode()) {
                owner.filterBar.setSearchFilterOptionView(true);
                if (MailListFragment.DEBUG)
                    Logger.debug("MailList", "setSearchFilterOptionView> true");
            }

            // The query restarts on every change, and the list then jumps back to its first row
            // through listView, which must already exist.
            owner.startSortedQuery(null, 50, owner.listState);

            owner.listState.listView.setSelection(0);

        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after)
    {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before,
            int count)
    {
    }
}
