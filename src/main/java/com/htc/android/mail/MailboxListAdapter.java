package com.htc.android.mail;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.htc.lib1.popup.widget.ItemViewTypeProvider;

import java.util.HashSet;

/**
 * The folders a mail can be moved to, in the order of the account's mailboxes. The mail's own
 * folder, the outbox, the drafts and the local search results folder stay in the list but are
 * hidden (their positions are in hiddenIds) and cannot be picked.
 */
public class MailboxListAdapter extends BaseAdapter {

    /**
     * Positions in the account's folder list, not mailbox ids. They stay right only while that
     * list keeps its order, so reload after it changes.
     */
    final HashSet<Integer> hiddenIds = new HashSet<Integer>();
    public final ItemViewTypeProvider dividerController = new HiddenRowFilter(this);
    private Activity activity;
    private Account account;

    public MailboxListAdapter(Activity activity, Account account, Mailbox mailbox, Context context) {
        reload(activity, account, mailbox, context);
    }

    /** Lists the folders of the account for a mail of the mailbox. */
    public void reload(Activity activity, Account account, Mailbox mailbox, Context context) {
        this.activity = activity;
        this.account = account;
        hiddenIds.clear();
        Mailboxs mailboxs = account.getMailboxs();
        for (int i = 0; i < mailboxs.size(); i++) {
            Mailbox m = mailboxs.get(i);
            // Every folder keeps its row so that list positions equal indexes into the account's
            // folders; matching folders are only marked hidden.
            if (m.getMailboxId() == mailbox.getMailboxId() || m.isOutbox() || m.isDrafts() || m.getType() == 2147483641) {
                hiddenIds.add(i);
            }
        }
        notifyDataSetChanged();
    }

    /** The folder at the position; null for a hidden one or when the account's folders changed. */
    public Mailbox getTargetMailbox(Account account, Mailbox fromMailbox, int position, Context context) {
        if (hiddenIds.contains(position) || account == null) {
            return null;
        }
        Mailboxs mailboxs = account.getMailboxs();
        if (position < 0 || position >= mailboxs.size()) {
            return null;
        }
        Mailbox target = mailboxs.get(position);
        // The source folder is also checked by id, so a stale hiddenIds cannot let a mail be moved
        // into its own folder.
        return fromMailbox != null && target.getMailboxId() == fromMailbox.getMailboxId() ? null : target;
    }

    @Override
    public int getCount() {
        // With no account the list is empty, so no row is ever asked for.
        return account != null ? account.getMailboxs().size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return account.getMailboxs().get(position);
    }

    @Override
    public long getItemId(int position) {
        return account.getMailboxs().get(position).getMailboxId();
    }

    @Override
    public boolean isEnabled(int position) {
        return !hiddenIds.contains(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return hiddenIds.isEmpty();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(activity);
        boolean hidden = hiddenIds.contains(position);
        // Hidden rows get no padding, no text and a height of 1 pixel, so they take no visible
        // space yet keep the positions. Shown rows get 16 dp of padding, e.g. 32 px at density
        // 2.0.
        int pad = hidden ? 0 : (int) (16 * activity.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        view.setText(hidden ? "" : ((Mailbox) getItem(position)).getShortDisplayName());
        view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                hidden ? 1 : ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }
}
