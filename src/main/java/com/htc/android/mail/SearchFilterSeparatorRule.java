package com.htc.android.mail;

/**
 * Decides the separator style for each list position, based on the adapter's view types.
 */
class SearchFilterSeparatorRule implements com.htc.lib1.cc.widget.bu {
    final SearchFilterAdapter adapter;

    SearchFilterSeparatorRule(SearchFilterAdapter adapter)
    {
        this.adapter = adapter;
    }

    /**
     * Returns 1 only for a type 1 row that is last in the list or not followed by a header;
     * otherwise returns 0.
     */
    @Override
    public int a(int position)
    {
        // 1 for a list item that is followed by another list item or ends the list
        if (adapter.getItemViewType(position) != 0
                && (position + 1 >= adapter.getCount() || adapter.getItemViewType(position + 1) != 0))
        {
            return 1;
        }
        else
        {
            return 0;
        }
    }
}
