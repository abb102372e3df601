/*
 * Lays every view of an adapter side by side in one horizontal row, building each view once with
 * no recycling. Clicks are reported through an AdapterView.OnItemClickListener. setAdapter
 * rebuilds all children and gives each one a HorizontalItemClickListener holding its position and
 * id. That listener reads itemClickListener at click time, so the listener may be set before or
 * after the adapter.
 */
package com.htc.android.mail.widget;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

public class HorizontalAdapterLayout extends LinearLayout {

    private Context context;
    /**
     * Package-visible so HorizontalItemClickListener can read it when a child is clicked.
     */
    AdapterView.OnItemClickListener itemClickListener;
    private BaseAdapter adapter;
    private final String layoutTag = "HorizontalScrollViewLayout";


    public HorizontalAdapterLayout(Context context) {
        super(context);
        this.context = context;
    }
 
    /**
     * Register a callback to be invoked when an item in this layout has
     * been clicked.
     * 
     * @param listener The callback that will be invoked.
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        itemClickListener = listener;
    }

    /**
     * Existing children are removed first, so calling this again replaces the row. No data
     * observer is registered, so later adapter changes show only after another call. The adapter
     * must not be null. An empty adapter leaves the layout empty.
     */
    public void setAdapter(BaseAdapter adapter) {
        removeAllViews();
        this.adapter = adapter;
        View item;
        long id;
        for (int i = 0; i < this.adapter.getCount(); i++) {
            // Each view is created with no convertView and no parent.
            item = this.adapter.getView(i, null, null);
            id = this.adapter.getItemId(i);
            item.setOnClickListener(new HorizontalItemClickListener(this, i, id));
            this.setOrientation(LinearLayout.HORIZONTAL);
            this.addView(item, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    public BaseAdapter getAdapter() {
        return this.adapter;
    }
}
