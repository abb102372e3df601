/*
 * Runnable that sets and shows the mail list's empty-state text for one tab once the list has no
 * rows. It skips all work while the filter bar is refreshing or when the cursor is null or closed.
 * It picks a string resource by tabType, and it hides the empty view when there are rows or a
 * footer.
 */
package com.htc.android.mail;

import android.view.View;
import android.widget.ListView;

class EmptyMessageUpdater implements Runnable {
    final MailListFragment owner;
    /**
     * Tab code fixed at construction. The switch maps 0, 2, 3, 4, 5 and 6 to messages, and any
     * other value only logs.
     */
    final int tabType;
    EmptyMessageUpdater(MailListFragment fragment, int tab) {
        owner = fragment;
        tabType = tab;
    }
    public void run() {
        // While a refresh is running, the empty view is left exactly as it was.
        if (owner.filterBar.isRefreshing()) {

            if (MailListFragment.DEBUG)
                Logger.debug("MailList", "updateEmptyMessage runnable return when refresh>");

            return;
        } else if (owner.listState.cursor != null
                && !owner.listState.cursor.isClosed()) {
            ListView lv = owner.listState.getListView();
            // A footer counts as content, so a cursor with zero rows plus a footer view is treated
            // as not empty.
            boolean haveFooterView = lv != null
                    && lv.getFooterViewsCount() > 0 ? true : false;
            if (owner.listState.cursor.getCount() == 0
                    && haveFooterView == false) {

                switch (tabType) {

                    case 0:
                        owner.listState.getEmptyView().setText(R.string.folder_empty);
                        break;
                    case 2:
                        owner.listState.getEmptyView().setText(R.string.mark_empty);
                        break;
                    case 3:
                        owner.listState.getEmptyView().setText(R.string.attachment_empty);
                        break;
                    case 4:
                        owner.listState.getEmptyView().setText(R.string.unread_empty);
                        break;
                    case 5:
                        owner.listState.getEmptyView().setText(R.string.meeting_empty);
                        break;
                    case 6:
                        // The group tab text is the empty-group string, then a space, then the
                        // string returned by a_2.a for the account's contact group with argument
                        // 1.
                        String groupNameString = owner.getText(R.string.text_view_group_empty)+ " " + com.htc.lib1.d.a.a_2.a(owner.appContext,owner.account.getContactGroup(), 1);
                        owner.listState.getEmptyView().setText(groupNameString);
                        break;
                    default:
                        if (MailListFragment.DEBUG)
                            Logger.debug("MailList", "check update tab>" + tabType);
                }

                // The empty text is made visible only when isNotDeviceFlagOne holds. Otherwise the
                // text is set but its visibility is left unchanged.
                if (DebugFlags.isNotDeviceFlagOne())
                {
                    if (MailListFragment.DEBUG)
                        Logger.debug("MailList", "show empty text>");

                    owner.listState.getEmptyView().setVisibility(View.VISIBLE);
                } else {
                    if (MailListFragment.DEBUG)
                        Logger.debug("MailList",
                                "check why not show empty text>");
                }

                // The search header is hidden whenever the list is empty, in either visibility
                // branch.
                owner.hideSearchHeader();

            } else {

                if (MailListFragment.DEBUG)
                    Logger.debug("MailList", "hide empty text>");

                // This hide only happens when headerView is non-null. Without a header, the empty
                // view keeps its current visibility.
                if (owner.listState.headerView != null)
                    owner.listState.getEmptyView().setVisibility(View.GONE);
            }
        } else {
            if (MailListFragment.DEBUG) {
                Logger.debug("MailList", "updateEmptyMessage >closed");
            }
        }
    }
}
