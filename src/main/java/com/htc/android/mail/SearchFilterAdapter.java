/*
 * Backs a list of search filter choices with two kinds of rows: type-0 section headers and type-1
 * checkable options, each option carrying one bit flag. The constructor builds a fixed list,
 * getView renders it, and SearchFilterItemClickListener toggles options on tap. getSelectedFlags
 * folds the checked options into an int bit mask, and applySettings turns such a mask back into
 * check marks. Options 0x1, 0x2 and 0x4 are also held in filterItems, a group that the listener
 * and applySettings disable together while the 0x800 option is checked.
 */
package com.htc.android.mail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.htc.lib1.popup.widget.HtcCheckBox;
import com.htc.lib1.popup.widget.HtcListItem;
import com.htc.lib1.popup.widget.HtcListItem2LineText;
import com.htc.lib1.popup.widget.HtcListItemSeparator;

import java.util.ArrayList;

public class SearchFilterAdapter extends BaseAdapter{
    static boolean DEBUG = DebugFlags.debugLog;
    /**
     * Every row in display order; the positions used by getItem, getView and the click listener
     * index into this list.
     */
    private ArrayList<FilterItem> items = new ArrayList<FilterItem>();

    // add only for search all checked
    ArrayList<FilterItem> filterItems = new ArrayList<FilterItem>();

    /**
     * Bound to this adapter, it changes the same FilterItem objects the adapter renders.
     */
    protected AdapterView.OnItemClickListener itemClickListener = new SearchFilterItemClickListener(this);

    /**
     * Decides per position from this adapter's getItemViewType and getCount.
     */
    protected com.htc.lib1.cc.widget.bu separatorRule = new SearchFilterSeparatorRule(this);
    
    // Restores the default filter selection.
    public void resetToDefaults()
    {
        // Headers are skipped. Afterwards the only checked option is the one with flag 1, and
        // every option is enabled again, including a group greyed out by the 0x800 option.
        for (SearchFilterAdapter.FilterItem item : items)
        {
            if (item.getType() == 1)
            {
                if (item.getFlag() == 1)
                    item.setChecked(true);
                else
                    item.setChecked(false);

                item.setEnabled(true);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * flag is the bit this option adds to the mask (-1 for headers); type is 0 for a header and 1
     * for an option.
     */
    public static class FilterItem
    {
        private int flag;
        private CharSequence label;
        private int type;
        private boolean checked;
        private boolean enabled;

        public FilterItem(int flag, CharSequence label, int type, boolean checked, boolean enabled) {
            this.flag = flag;
            this.label = label;
            this.type = type;
            this.checked = checked;
            this.enabled = enabled;
        }
        public int getFlag(){
            return flag;
        }
        public CharSequence getLabel(){
            return label;
        }
        public int getType(){
            return type;
        }
        /**
         * getView passes this value to View.setEnabled, and the click listener then ignores taps
         * on the row.
         */
        public boolean isEnabled2() {
            return enabled;
        }
        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
        public boolean isChecked() {
            return checked;
        }
        public void setChecked(boolean checked) {
            this.checked = checked;
        }
        
    }

    private Context context;
    private LayoutInflater inflater;
    public SearchFilterAdapter(Context context) {
        this.context = context;
        this.appContext = this.context.getApplicationContext();
        this.inflater = LayoutInflater.from(this.context);

        // Both arrays are indexed directly below, so the first needs at least four entries and the
        // second at least seven, or construction throws ArrayIndexOutOfBoundsException.
        String[] strArraySearchIns = appContext.getResources().getStringArray(R.array.search_filter_search_in);
        String[] strArrayFilterBysSearch = appContext.getResources().getStringArray(R.array.search_filter_filter_by);

        FilterItem item;
        // Resulting positions: 0 header, 1 the 0x800 option, 2 to 4 flags 0x1, 0x2, 0x4, 5 header,
        // 6 to 12 flags 0x8 to 0x200, so getCount is 13.
        items.add(new FilterItem(-1, appContext.getString(R.string.search_filter_subtitle_in), 0, false, true));
        items.add(new FilterItem(0x800, strArraySearchIns[0], 1, false, true));
        
        item = new FilterItem(0x1, strArraySearchIns[1], 1, false, true);
        items.add(item);
        // The same object goes into both lists, so a change made through filterItems shows in
        // items and in the drawn row.
        this.filterItems.add(item);
        
        item = new FilterItem(0x2, strArraySearchIns[2], 1, false, true);
        items.add(item);
        this.filterItems.add(item);
        
        item = new FilterItem(0x4, strArraySearchIns[3], 1, false, true);
        items.add(item);
        this.filterItems.add(item);

        items.add(new FilterItem(-1, appContext.getString(R.string.search_filter_subtitle_by), 0, false, true));
        items.add(new FilterItem(0x8, strArrayFilterBysSearch[0], 1, false, true));
        items.add(new FilterItem(0x10, strArrayFilterBysSearch[1], 1, false, true));
        items.add(new FilterItem(0x20, strArrayFilterBysSearch[2], 1, false, true));
        items.add(new FilterItem(0x40, strArrayFilterBysSearch[3], 1, false, true));
        items.add(new FilterItem(0x80, strArrayFilterBysSearch[4], 1, false, true));
        items.add(new FilterItem(0x100, strArrayFilterBysSearch[5], 1, false, true));
        items.add(new FilterItem(0x200, strArrayFilterBysSearch[6], 1, false, true));
    }
    
    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Each flag is a distinct single bit, so the sum equals a bitwise OR, and skipping headers
     * keeps their -1 out. Example: with the 0x800 and 0x10 options checked the result is 0x810
     * (2064); with none checked it is 0.
     */
    public int getSelectedFlags()
    {
        int settings = 0;
        for (FilterItem item : items)
        {
            if (item.getType() == 1)
            {
                if (item.isChecked())
                    settings += item.getFlag();
            }
        }
        return settings;
    }

    public void applySettings(int settings)
    {
        if (DEBUG)
        {
            Logger.debug(TAG, "set settings");
        }

        // Only sets check marks: an option whose bit is clear keeps its current state. Example:
        // settings 0x805 checks the 0x800, 0x1 and 0x4 options.
        for (FilterItem item : items)
        {
            if ((item.getType() == 1)
                    && ((item.getFlag() & settings) > 0))
            {
                item.setChecked(true);
            }
        }
        
        // Matches the click listener: while bit 0x800 is set, the filterItems group is greyed out.
        if ((settings & 0x800)>0)
        {
            for(FilterItem item : filterItems)
            {
                item.setEnabled(false);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Headers report -1 and each option its bit.
        SearchFilterAdapter.FilterItem item = (SearchFilterAdapter.FilterItem)getItem(position);
        return item.getFlag();
    }

    @Override
    public boolean isEnabled(int position) {
        SearchFilterAdapter.FilterItem item = (SearchFilterAdapter.FilterItem)getItem(position);
        // Headers are never selectable, so the list delivers no clicks for them.
        return item.getType() == 0 ? false : super.isEnabled(position);
    }

    @Override
    public int getViewTypeCount() {
        // getItemViewType returns the type itself, so types must stay 0 or 1.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        SearchFilterAdapter.FilterItem item = (SearchFilterAdapter.FilterItem)getItem(position);
        return item.getType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SearchFilterAdapter.FilterItem item = (SearchFilterAdapter.FilterItem)getItem(position);
        FilterItemViewHolder holder = null;
        View view = null;
        // The list recycles views by getItemViewType, so a reused convertView belongs to the same
        // row type and the casts below hold.
        if (convertView == null) {
            if (item.getType() == 0)
            {
                view = new HtcListItemSeparator(this.context);
            }
            else
            {
                view = inflater.inflate(R.layout.common_htc_list_item_text_checkbox, null);
                ((HtcListItem) view).setLastComponentAlign(true);
            }
        } else {
            view = convertView;
        }
        
        if (item.getType() == 0)
        {
            HtcListItemSeparator separator = (HtcListItemSeparator) view;
            separator.setText(0, item.getLabel());
        }
        else
        {
            // The holder is cached in the view's tag, so later binds of a recycled row skip
            // findViewById.
            holder = (FilterItemViewHolder) view.getTag();
            if (holder == null) {
                holder = new FilterItemViewHolder();
                holder.checkBox = (HtcCheckBox) view.findViewById(R.id.htc_list_item_checkbox);
                holder.textView = (HtcListItem2LineText) view.findViewById(R.id.htc_list_item_text);
            }
            holder.checkBox.setChecked(item.isChecked());
            // The box and text are made non-focusable, and the box non-clickable, so a tap reaches
            // the row and the list's item click listener, which does the toggling.
            holder.checkBox.setFocusable(false);
            holder.checkBox.setClickable(false);
            holder.textView.setPrimaryText(item.getLabel());
            holder.textView.setSecondaryTextVisibility(View.GONE);
            holder.textView.setFocusable(false);
            view.setTag(holder);
            view.setEnabled(item.isEnabled2());
        }
        return view;
    }

    private static class FilterItemViewHolder
    {
        HtcCheckBox checkBox;
        HtcListItem2LineText textView;
    }


    Context appContext;
    private static final String TAG = "SearchFilterAdapter";

    /**
     * True for any mask containing 0x800, for example 0x801.
     */
    public static boolean isSearchInAll(int settings) {
        return (settings & 0x800) > 0;
    }

    /**
     * Each isFilterBit helper tests one bit, named by its decimal value; for example,
     * isFilterBit16 tests 0x10.
     */
    public static boolean isFilterBit1(int settings) {
        return (settings & 0x1) > 0;
    }
    public static boolean isFilterBit2(int settings) {
        return (settings & 0x2) > 0;
    }
    public static boolean isFilterBit4(int settings) {
        return (settings & 0x4) > 0;
    }
    public static boolean isFilterBit8(int settings) {
        return (settings & 0x8) > 0;
    }
    public static boolean isFilterBit16(int settings) {
        return (settings & 0x10) > 0;
    }
    public static boolean isFilterBit32(int settings) {
        return (settings & 0x20) > 0;
    }
    public static boolean isFilterBit64(int settings) {
        return (settings & 0x40) > 0;
    }
    public static boolean isFilterBit128(int settings) {
        return (settings & 0x80) > 0;
    }
    public static boolean isFilterBit256(int settings) {
        return (settings & 0x100) > 0;
    }
    public static boolean isFilterBit512(int settings) {
        return (settings & 0x200) > 0;
    }
}
