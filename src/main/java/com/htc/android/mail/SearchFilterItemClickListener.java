/*
 * Toggles a filter option when its row is tapped and keeps the adapter's filterItems group
 * consistent. Checking the 0x800 option checks and locks the group, and unchecking it unlocks the
 * group. The last checked group member cannot be unchecked. Changes go to the adapter's shared
 * FilterItem objects, then notifyDataSetChanged redraws the list.
 */
package com.htc.android.mail;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import java.util.Iterator;

class SearchFilterItemClickListener implements AdapterView.OnItemClickListener
{
    final SearchFilterAdapter adapter;

    SearchFilterItemClickListener(SearchFilterAdapter adapter)
    {
        this.adapter = adapter;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id)
    {
        if (SearchFilterAdapter.DEBUG)
        {
            Logger.debug(TAG, "SearchFilterItem onClick position: " + position);
        }

        // Greyed-out rows ignore taps, so group members cannot change while 0x800 is checked.
        if (view.isEnabled())
        {
            SearchFilterAdapter.FilterItem _item = (SearchFilterAdapter.FilterItem)adapter.getItem(position);
            
            // add only for search all checked
            if(_item.getFlag() == 0x800)
            {
                // Still checked means the toggle below is about to uncheck it; members keep their
                // check marks.
                if(_item.isChecked())
                {
                    // enable item
                    Iterator<SearchFilterAdapter.FilterItem> i = adapter.filterItems.iterator();
                    while(i.hasNext())
                    {
                        SearchFilterAdapter.FilterItem _filterItem = i.next();
                        _filterItem.setEnabled(true);
                    }
                }
                else
                {
                    // disable  item
                    Iterator<SearchFilterAdapter.FilterItem> i = adapter.filterItems.iterator();
                    while(i.hasNext())
                    {
                        SearchFilterAdapter.FilterItem _filterItem = i.next();
                        // After this, the mask carries 0x1, 0x2 and 0x4 along with 0x800.
                        _filterItem.setChecked(true);
                        _filterItem.setEnabled(false);
                    }
                }
            }
            else // normal filter component click
            {
                
                // Must select at least one item in filterItems
                boolean isIncludingOneOfFilter = false;
                int checkedCount = 0;
                Iterator<SearchFilterAdapter.FilterItem> i = adapter.filterItems.iterator();
                while(i.hasNext())
                {
                    SearchFilterAdapter.FilterItem _filterItem = i.next();
                    if(_item == _filterItem)
                    {
                        isIncludingOneOfFilter = true;
                    }

                    if(_filterItem.isChecked())
                    {
                        checkedCount++;
                    }
                }
                
                // Example: with only 0x2 checked, tapping 0x2 gives checkedCount 1, so the toast
                // shows and nothing toggles. Options outside the group toggle freely.
                if ((isIncludingOneOfFilter)
                        && (checkedCount == 1)
                        && (_item.isChecked()))
                {
                    Toast.makeText(adapter.appContext,R.string.search_filter_toast_message, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            _item.setChecked(!_item.isChecked());
            adapter.notifyDataSetChanged();


        }
    }

    private static final String TAG = "SearchFilterAdapter";
};
