/*
 * Supplies a view type for list rows by returning the same value, 1, for every position.
 */
package com.htc.android.mail.accountsettings;

import com.htc.lib1.popup.widget.ItemViewTypeProvider;

class ItemDividerController implements ItemViewTypeProvider {
  final AttachListFragment.AttachAdapter adapter;
  ItemDividerController(AttachListFragment.AttachAdapter adapter) {
    this.adapter = adapter;
  }
    @Override
    public int getItemViewType(int position) {
        return 1;
    }
}
