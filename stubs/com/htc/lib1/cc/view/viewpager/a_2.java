// Stand-in for the device maker's carousel adapter base under its shrunk name (com.htc.lib1.cc.view.viewpager.a_2): an
// android BaseAdapter of tab pages, each with a tag and a title.
package com.htc.lib1.cc.view.viewpager;

import android.widget.BaseAdapter;

public abstract class a_2 extends BaseAdapter {

    /** The tag of the page at a position, or null. */
    public abstract String a(int position);

    /** The title shown on the tab of a position. */
    public abstract CharSequence getTitle(int position);

    /** Told when the selected page changes from one tag to another (null the first time). */
    public void a(String oldTag, String newTag) {
    }

    @Override
    public Object getItem(int position) {
        return a(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
