/*
 * Keeps two lists: history, the saved order capped at maxSize, and shown, the entries the
 * drop-down currently lists. Each edit that reaches history replaces shown with a full copy and
 * sets the changed flag. Typing runs HistoryFilter, which builds matches from history on a worker
 * thread and swaps them into shown on the UI thread. Row positions are one higher than list
 * indexes because of the divider row.
 */
package com.htc.android.mail.util;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Recent searches for the search field's drop-down, newest first. The history starts from the
 * "Search_History" preferences, where it is saved as comma-terminated entries ("a,b,"). The
 * drop-down shows the divider text as a first, disabled row above the entries that match what
 * is typed.
 */
public class SearchHistoryAdapter<T> extends BaseAdapter implements Filterable {
    private final LayoutInflater inflater;
    private final int layoutResId;
    private final String divider;
    private final int maxSize;
    /**
     * Its monitor is the lock for edits, copies and filter passes over the history.
     */
    private final ArrayList<T> history = new ArrayList<T>();
    /**
     * Replaced, never edited in place, by showAll and publishResults; getCount and getItem read
     * it.
     */
    private ArrayList<T> shown = new ArrayList<T>();
    /**
     * Set by each edit that reaches history and never reset in this class.
     */
    private boolean changed = false;
    private Filter filter;

    @SuppressWarnings("unchecked")
    public SearchHistoryAdapter(Context context, int layoutResId, String divider, int maxSize) {
        this.inflater = LayoutInflater.from(context);
        this.layoutResId = layoutResId;
        this.divider = divider;
        this.maxSize = maxSize;
        String saved = SharedPreferencesUtil.getStringValue(context, "Search_History", "Search_History_Key", "");
        if (!TextUtils.isEmpty(saved)) {
            // For example, "a,b," splits to [a, b] because split drops trailing empty strings. The
            // length check skips empties such as those from "a,,b". Entries past maxSize are not
            // loaded.
            for (String item : saved.split(",")) {
                if (item.length() > 0 && history.size() < maxSize) {
                    // Unchecked cast: entries loaded here are Strings whatever T is.
                    history.add((T) item);
                }
            }
        }
        shown.addAll(history);
    }

    /** Number of rows the drop-down shows. */
    public int size() {
        // Counts the divider row, so three entries give 4 and no entries give 0.
        return getCount();
    }

    public int getHistorySize() {
        return history.size();
    }

    public T getHistoryItem(int index) {
        return history.get(index);
    }

    public void insertItem(T item, int index) {
        synchronized (history) {
            history.add(index, item);
            // Entries pushed past the cap drop off the end. With maxSize 3 and [a, b, c],
            // inserting d at 0 gives [d, a, b].
            while (history.size() > maxSize) {
                history.remove(history.size() - 1);
            }
        }
        changed = true;
        // Any active filter result is discarded and the whole history is listed again.
        showAll();
    }

    public void removeItem(T item) {
        boolean removed;
        synchronized (history) {
            // Removes only the first equal entry; when none matches, nothing is flagged or
            // redrawn.
            removed = history.remove(item);
        }
        if (removed) {
            changed = true;
            showAll();
        }
    }

    public void removeItemAt(int index) {
        synchronized (history) {
            // index counts history entries, not drop-down rows, which are one higher because of
            // the divider.
            history.remove(index);
        }
        changed = true;
        showAll();
    }

    public boolean hasChanges() {
        return changed;
    }

    private void showAll() {
        synchronized (history) {
            // A fresh copy, so a filter result or later edit can replace shown without touching
            // history.
            shown = new ArrayList<T>(history);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // With no entries there is no divider row either, so the drop-down has no rows.
        return shown.isEmpty() ? 0 : shown.size() + 1;
    }

    /** Row 0 is the divider; the entries follow. */
    @Override
    public Object getItem(int position) {
        // Position p above 0 maps to shown index p-1; row 2 is the second entry.
        return position == 0 ? divider : shown.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Together with areAllItemsEnabled, this makes the divider row unselectable.
        return position != 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : inflater.inflate(layoutResId, parent, false);
        // Accepts a layout that is itself a TextView or one holding android.R.id.text1. With
        // neither, the row is returned without text.
        TextView text = (TextView) (view instanceof TextView ? view : view.findViewById(android.R.id.text1));
        if (text != null) {
            text.setText(String.valueOf(getItem(position)));
        }
        return view;
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new HistoryFilter();
        }
        return filter;
    }

    /**
     * Keeps the entries that start with the typed text, ignoring case.
     */
    private class HistoryFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            ArrayList<T> matches = new ArrayList<T>();
            synchronized (history) {
                // A null constraint gives an empty prefix, which every entry matches. Typing "Ma"
                // matches "mail" and "MAP" but not "email".
                String prefix = constraint == null ? "" : constraint.toString().toLowerCase(Locale.getDefault());
                for (T item : history) {
                    if (String.valueOf(item).toLowerCase(Locale.getDefault()).startsWith(prefix)) {
                        matches.add(item);
                    }
                }
            }
            FilterResults results = new FilterResults();
            results.values = matches;
            results.count = matches.size();
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The matches go straight into shown. A later edit through showAll overwrites them
            // with the full history.
            shown = (ArrayList<T>) results.values;
            notifyDataSetChanged();
        }

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            // Gives the text put into the search field when an entry is picked.
            return String.valueOf(resultValue);
        }
    }
}
