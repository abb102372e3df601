/*
 * Lists the activities that can handle a set of intents, read from a shared history store, as rows
 * with an icon above a label. The constructor and updateHistory pass the intents, two filter sets
 * and a flag to the store. When these already match, the adapter is loaded at once. Otherwise it
 * reports no items until the store's change notice arrives through AdapterChangeObserver and
 * NotifyChangedRunnable on the UI thread, which sets loaded and refreshes. Store observation is
 * registered once, on update or when a list observer attaches.
 */
package com.htc.lib1.popup.widget;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.htc.lib1.cc.CcResources;

import java.util.List;
import java.util.Set;

public class ResolverAdapter extends BaseAdapter {
    final Activity activity;
    /**
     * Keeps dataObserver registered with the store at most once; it is cleared when a list
     * observer unregisters.
     */
    private boolean observerRegistered = false;
    private final DataSetObserver dataObserver = new AdapterChangeObserver(this);
    private final int iconSize;
    /**
     * False while the store reloads; getCount and getResolveInfo then act as if the list were
     * empty.
     */
    boolean loaded;
    private final int layoutResId;
    private final MailboxSync history;
    private final PackageManager packageManager;
    private int labelAppearance;
    private final LayoutInflater layoutInflater;
    /**
     * True when font scale exceeds 1.15; inflated rows are then set to one line.
     */
    private final boolean multiline;

    @Override
    public Object getItem(int position) {
        return getResolveInfo(position);
    }

    public void removeHistoryAt(int i) {
        this.history.removeAt(i);
    }

    public List<Intent> getIntentsFor (ResolveInfo resolveInfo) {
        return this.history.getIntentsFor(resolveInfo);
    }

    public ResolverAdapter(List<Intent> list, Set<String> set, Set<String> set2, Activity activity, int labelAppearance, boolean flag) {
        this.activity = activity;
        this.packageManager = this.activity.getPackageManager();
        this.layoutInflater = activity.getLayoutInflater();
        this.iconSize = activity.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
        this.layoutResId = CcResources.layout.adapteritem_resolveinfo;
        this.labelAppearance = labelAppearance;
        boolean largeFont = false;
        // For example, a font scale of 1.3 sets the flag, while exactly 1.15 does not.
        if (((double) activity.getResources().getConfiguration().fontScale) > 1.15) {
            largeFont = true;
        }
        this.multiline = largeFont;
        this.history = MailboxSync.getInstance(activity, "task_specific_history_file_name.xml");
        updateHistory(list, set, set2, flag);
    }

    public void updateHistory(List<Intent> list, Set<String> set, Set<String> set2, boolean flag) {
        // Nothing to reload when the intents, both filter sets and the flag already equal the
        // store's; a null argument matches a null or empty stored value.
        if (((list == null && (this.history.getIntents() == null || this.history.getIntents().isEmpty())) || (list != null && list.equals(this.history.getIntents())))
                && ((set == null && (this.history.getFilter() == null || this.history.getFilter().isEmpty())) || (set != null && set.equals(this.history.getFilter())))
                && ((set2 == null && (this.history.getExtraFilter() == null || this.history.getExtraFilter().isEmpty())) || (set2 != null && set2.equals(this.history.getExtraFilter())))
                && this.history.getFlag() == flag) {
            this.loaded = true;
            return;
        }
        // Registers before setFilters and setIntents, so a notice that they trigger reaches
        // dataObserver.
        if (!this.observerRegistered) {
            this.observerRegistered = true;
            this.history.registerObserver(this.dataObserver);
        }
        // The list shows zero items until the store's notice sets loaded again.
        this.loaded = false;
        notifyDataSetChanged();
        this.history.setFilters(set, set2, flag);
        this.history.setIntents(list);
    }

    public boolean isLoaded() {
        return this.loaded;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver dataSetObserver) {
        super.registerDataSetObserver(dataSetObserver);
        if (!this.observerRegistered) {
            this.observerRegistered = true;
            this.history.registerObserver(this.dataObserver);
        }
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
        // Store observation is dropped on the first unregister call, whichever observer it is for;
        // the next register call restores it.
        if (this.observerRegistered) {
            this.observerRegistered = false;
            this.history.unregisterObserver(this.dataObserver);
        }
        super.unregisterDataSetObserver(dataSetObserver);
    }

    @Override
    public int getCount() {
        if (this.loaded) {
            return this.history.getCount();
        }
        return 0;
    }

    public ResolveInfo getResolveInfo(int i) {
        ResolveInfo resolveInfo = null;
        if (this.loaded) {
            // Not loaded, a negative position or one past getCount all yield null.
            if (i >= 0) {
                if (i < getCount()) {
                    resolveInfo = this.history.getResolveInfo(i);
                }
            }
        }
        return resolveInfo;
    }

    @Override
    public long getItemId(int i) {
        ResolveInfo resolveInfo = getResolveInfo(i);
        // The id is the hash of "package/activity class", so the same activity keeps its id across
        // reloads, as hasStableIds declares; positions without an item give -1.
        return resolveInfo == null ? -1L : (resolveInfo.activityInfo.packageName + "/" + resolveInfo.activityInfo.name).hashCode();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ResolveInfo resolveInfo = getResolveInfo(i);
        // A null info returns the passed view unchanged, which may be null.
        if (resolveInfo != null) {
            CharSequence loadLabel = resolveInfo.loadLabel(this.packageManager);
            Drawable loadIcon = resolveInfo.loadIcon(this.packageManager);
            // setCompoundDrawables draws using the drawable's own bounds, so they are set here to
            // the app icon size.
            loadIcon.setBounds(0, 0, this.iconSize, this.iconSize);
            // A recycled view is reused only if it is a TextView; otherwise the row layout is
            // inflated and its root cast to TextView.
            if (!(view instanceof TextView)) {
                view = this.layoutInflater.inflate(this.layoutResId, viewGroup, false);
                if (this.multiline) {
                    ((TextView) view).setLines(1);
                }
                ((TextView) view).setTextAppearance(this.activity, labelAppearance);
            }
            TextView textView = (TextView) view;
            textView.setText(loadLabel);
            // The icon goes in the top slot, above the label.
            textView.setCompoundDrawables(null, loadIcon, null, null);
        }
        return view;
    }
}
