package com.htc.android.mail;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.htc.android.mail.util.ActivityEventListener;
import com.htc.android.mail.util.DialogUtil;

import java.util.ArrayList;

/**
 * The tab of the main screen: it holds the MailListFragment of the account and mailbox the host
 * shows, and gives it the unread counting of the tab (a tag, or the senders of a contact group).
 */
public class MailListTabFragment extends Fragment {

    static boolean debug = DebugFlags.debugLog;
    private static final String TAG = "MailListTab";

    /** What the tab needs of the host screen. */
    public interface HostCallbacks {
        /** Registers a receiver of the host's new intents, keys and results. */
        void addEventListener(ActivityEventListener listener);
        Intent getIntent2();
        /** The account shown. */
        long getAccountId();
        /** The mailbox shown; -1 for none. */
        long getMailboxId();
    }

    HostCallbacks host;
    long accountId = -1L;
    /** The tag the counted mails carry; id -1 for none. */
    final TagKey mailboxKey = new TagKey();
    /** The senders of the account's contact group. */
    GroupSenders notifier;
    MailListFragment listFragment;
    private int containerId;
    private final DialogUtil.AppDialogFragment.DialogHook dialogHook = new MailListDialogListener(this);

    /** A tag: the id of a row of content://mail/tags. */
    static class TagKey {
        long id = -1L;
        String name;
    }

    /** The e-mail addresses of the contacts of a contact group, as a quoted SQL list. */
    class GroupSenders {
        final String groupTitle;

        GroupSenders(String groupTitle) {
            this.groupTitle = groupTitle;
        }

        String getSenderList() {
            ArrayList<String> quoted = new ArrayList<String>();
            Activity activity = getActivity();
            if (activity != null && !TextUtils.isEmpty(groupTitle)) {
                Cursor c = null;
                try {
                    c = activity.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                            new String[] { ContactsContract.CommonDataKinds.Email.ADDRESS },
                            ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.CONTACT_ID
                                    + " IN (SELECT " + ContactsContract.Data.CONTACT_ID + " FROM view_data WHERE "
                                    + ContactsContract.Data.MIMETYPE + " = ? AND "
                                    + ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID
                                    + " IN (SELECT _id FROM groups WHERE title = ?))",
                            new String[] { ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                                    ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, groupTitle },
                            null);
                    while (c != null && c.moveToNext()) {
                        String address = c.getString(0);
                        if (!TextUtils.isEmpty(address)) {
                            quoted.add(DatabaseUtils.sqlEscapeString(address));
                        }
                    }
                } catch (RuntimeException e) {
                    Logger.warn(TAG, "group senders> " + e);
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }
            return quoted.isEmpty() ? "''" : TextUtils.join(",", quoted);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        host = (HostCallbacks) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(getActivity());
        containerId = View.generateViewId();
        frame.setId(containerId);
        return frame;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        accountId = host.getAccountId();
        Intent intent = host.getIntent2();
        if (intent != null) {
            mailboxKey.id = intent.getLongExtra("tagId", -1L);
            mailboxKey.name = intent.getStringExtra("tagName");
        }
        Account account = AccountPool.AccountLookup.getAccount(getActivity(), accountId);
        // in the host's fragment manager, where the list's dialogs are shown and dismissed
        listFragment = MailListFragment.newInstance(accountId, host.getMailboxId());
        getFragmentManager().beginTransaction().add(containerId, listFragment).commit();
        if (account != null && !TextUtils.isEmpty(account.getContactGroup())) {
            notifier = new GroupSenders(account.getContactGroup());
            listFragment.unreadCounter = new SenderWhereClause(this);
        }
        listFragment.unreadCounter.filter = new TagWhereClause(this);
        host.addEventListener(listFragment);
        if (intent != null && "tab_meeting".equals(intent.getStringExtra("GO_TO_TAB")) && account != null
                && account.getFilterBy() != MailListFragment.TAB_MEETING) {
            // the list reads the filter when its view is made, after this
            account.setFilterBy(MailListFragment.TAB_MEETING);
            account.save();
        }
        // "Check for new mail when a folder opens"
        if (account != null && account.isRefreshWhenOpen(getActivity())) {
            if (DeviceUtils.isNetworkAvailable(getActivity())) {
                listFragment.refreshCurrentFolder();
            } else {
                DialogUtil.showDialogFragment(getFragmentManager(), 2001, null, dialogHook);
            }
        }
    }
}
