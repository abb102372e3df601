/*
 * List adapter over an ordered list of expand and collapse items for a message thread;
 * MailThreadAdapter.getItemView builds the rows. Items are appended through addItem or
 * addItemOfType, and each item is stamped with its index. clearItems empties the list and notifies
 * observers, but appending does not. The ids reported to the list are plain positions, and the two
 * view types 0 and 1 belong to ExpandItem and CollapseItem.
 */
package com.htc.android.mail.read;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Adapter holding the expand and collapse items of a thread.
 *   
 */
public class ThreadItemAdapter extends BaseAdapter {
    
    private MailThreadAdapter mailThreadAdapter;
    private ArrayList<ListItem> items;
    
    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }
    
    public ThreadItemAdapter(MailThreadAdapter adapter) {
        this.mailThreadAdapter = adapter;
        this.items = new ArrayList();
    }

    public void clearItems() {
        this.items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    
    /**
     * \u6839\u64ddposition index\u53d6\u5f97item
     */
    public ListItem getItemAt(int position) {
        // Throws IndexOutOfBoundsException for any position outside 0 to getCount() - 1.
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position itself is used as the id, so ids shift when items are cleared and added
        // again. The item's own id is kept separately in getItemId2.
        return position;
    }

    /**
     * \u6839\u64ddposition index\u53d6\u5f97subtype view
     */
    @Override
    public int getItemViewType(int position) {
        ListItem item = items.get(position);
        return item.getViewType();
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every value getItemViewType can return: ExpandItem gives 0 and CollapseItem
        // gives 1.
        return 2;
    }

    
    /**
     * Delegates view creation to the thread adapter.
     */
    public View createItemView(int position, View convertView, ViewGroup parent, boolean isShowAsTree) {
        // Passes isShowAsTree straight through to the thread adapter, which builds the row.
        return this.mailThreadAdapter.getItemView(position, convertView, parent, isShowAsTree);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Always asks for the non-tree form; tree rows come only from calling createItemView
        // directly.
        return createItemView(position, convertView, parent, false);
    }

    
    
    /**
     * Appends an item and returns its position.
     */
    public int addItem(ListItem item) {
        // The new index equals the old size, so for example the third item added to an empty list
        // gets 2. The item stores this index too, and observers are not notified.
        int idx = this.items.size();
        item.setPosition(idx);
        this.items.add(item);
        return idx;
    }
    
    public int addItemOfType(int type, long itemid) {
        // Type 0 appends an ExpandItem and type 1 a CollapseItem. Any other type appends nothing
        // and returns -1.
        switch (type) {
            case 0:
                return addItem(new ExpandItem(itemid));
            case 1:
                return addItem(new CollapseItem(itemid));
            default:
                return -1;
        }
    }

    
    
    /**
     * Base item of the thread list.
     *
     */
    public static abstract class ListItem {
        /**
         * viewState starts at 0 and dirty at false until updateState or markDirty changes them.
         */
        private int viewState;
        private boolean dirty;
        private int position;
        private long itemId;
        
        public void setItemId(long itemId) {
            this.itemId = itemId;
        }
        
        /**
         * Returns the id given at construction, unlike ThreadItemAdapter.getItemId, which returns
         * the position.
         */
        public long getItemId2() {
            return this.itemId;
        }
        
        public abstract int getViewType();
        
        /**
         * The base title is empty; the two subclasses each return their own class name.
         */
        public String getTitle() {
            return "";
        }
        
        public int getState() {
            return this.viewState;
        }
        
        /**
         * Returns true and marks the item dirty only on a real change. For example, updating from
         * state 0 to 2 returns true; updating to 2 again returns false and leaves the flag as it
         * was.
         */
        public boolean updateState(int state) {
            if (viewState != state) {
                viewState = state;
                dirty = true;
                return true;
            }
            return false;
        }
        
        public boolean isClean() {
            return !this.dirty;
        }
        
        public void markClean() {
            this.dirty = false;
        }
        
        public void markDirty() {
            this.dirty = true;
        }

        public void setPosition(int position) {
            this.position = position;
        }
    }
    
    public static class CollapseItem
            extends ListItem {
        
        public CollapseItem(long itemid) {
            setItemId(itemid);
        }
        
        @Override
        public int getViewType() {
            return 1;
        }
        
        @Override
        public String getTitle() {
            return "CollapseItem";
        }

    }


    public static class ExpandItem
            extends ListItem {
        
        public ExpandItem(long itemId) {
            setItemId(itemId);
        }
        
        @Override
        public int getViewType() {
            return 0;
        }
        
        @Override
        public String getTitle() {
            return "ExpandItem";
        }

    }
}
