/*
 * Supplies a view type for tag rows by returning the same value, 1, for every position.
 */
package com.htc.android.mail.accountsettings;

import com.htc.lib1.popup.widget.ItemViewTypeProvider;

class TagDividerController implements ItemViewTypeProvider {
  final TagListFragment.TagAdapter adapter;
  TagDividerController(TagListFragment.TagAdapter adapter) {
    this.adapter = adapter;
  }
    @Override
    public int getItemViewType(int position) {
        return 1;
    }
}
