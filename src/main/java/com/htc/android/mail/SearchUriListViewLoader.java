/*
 * List state whose query Uri carries the read sequence and, in search mode, the search pattern.
 * Its ListView is created on first access together with its header.
 */
package com.htc.android.mail;

import android.net.Uri;
import android.widget.ListView;

class SearchUriListViewLoader extends MailListFragment.ListState {
    final MailListFragment owner;
    SearchUriListViewLoader(MailListFragment fragment) {
        fragment.super();
        owner = fragment;
    }
    @Override
    public Uri getUri() {
        // A null base Uri is returned unchanged, with no parameters added.
        Uri result = super.getUri();
        if (result != null) {
            Uri.Builder builder = result.buildUpon();
            // readSeq is appended only when readSequence has entries, formatted by
            // formatTimestamps.
            if (this.readSequence.size() != 0) {
                builder.appendQueryParameter("readSeq", readSequence.formatTimestamps());
            }
            if (owner.callback != null
                    && owner.callback.isSearchMode()) {
                String search = owner.callback.getSearchText();

                // Null or empty search text adds no searchStatement, so the query is not narrowed.
                // Non-empty text is converted by buildSearchPattern first.
                if (search != null && !"".equals(search)) {
                    builder.appendQueryParameter("searchStatement", owner.buildSearchPattern(search));
                }
            }
            result = builder.build();
        }

        return result;
    }
    @Override
    public ListView getListView() {
        if (listView == null) {
            super.getListView();
            super.addHeaderView();
        }
        return listView;
    }
};
