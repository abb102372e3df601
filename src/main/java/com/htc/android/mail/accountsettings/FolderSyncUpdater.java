/*
 * Writes the pending folder-sync settings held by a FolderSyncListFragment back into an Account,
 * packaged as a Runnable. It reads the fragment's settingsState for the fetch type and the by-days
 * and by-number indexes, then walks mailboxItems for per-mailbox sync options and enabled flags.
 * For special-type accounts it also sends the server names of all included folders to a
 * MailServiceFolderUpdater. Flags set during these passes decide, only after all changes are
 * applied, whether to notify content observers, call disconnect and commit mailboxes, so each of
 * these happens at most once per run.
 */
package com.htc.android.mail.accountsettings;

import android.content.ContentResolver;

import com.htc.android.mail.Account;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.DeviceUtils;
import com.htc.android.mail.Logger;
import com.htc.android.mail.eassvc.pim.PimFolderUpdater;
import com.htc.android.mail.mailservice.MailServiceFolderUpdater;

import java.util.ArrayList;

class FolderSyncUpdater implements Runnable {
    final FolderSyncListFragment fragment;
    final Account account;
    FolderSyncUpdater(FolderSyncListFragment fragment, Account account) {
        this.fragment = fragment;
        this.account = account;
    }
    @Override
    public void run() {
        // Any changed setting sets its flag; the matching side effect runs once at the end.
        boolean needCommitAccount = false;
        boolean needCommitMailbox = false;
        boolean needNotifySummaryUriChange = false;
        if (fragment.settingsState.isFetchTypeChanged()) {
            account.setFetchMailType(fragment.settingsState.getFetchType());
            needCommitAccount = true;
            // A fetch type of 1 is logged as by days and any other value as by number, matching
            // getValue(1) for days and getValue(0) for number.
            if (DebugFlags.DEBUG) Logger.debug("FolderSyncListFragment", "FetchMailTypeChanged, new type: "+(fragment.settingsState.getFetchType() == 1 ?"by Days":"by Num"));
        }
        if (fragment.settingsState.isByDaysChanged()) {
            account.setFetchByDaysIndex(fragment.settingsState.getValue(1));
            needCommitAccount = true;
            if (DebugFlags.DEBUG) Logger.debug("FolderSyncListFragment", "FetchDefaultIndexChanged, by Days, new index: "+fragment.settingsState.getValue(1));
        }
        if (fragment.settingsState.isByNumberChanged()) {
            account.setFetchByNumIndex(fragment.settingsState.getValue(0));
            needCommitAccount = true;
            if (DebugFlags.DEBUG) Logger.debug("FolderSyncListFragment", "FetchDefaultIndexChanged, by Num, new index: "+fragment.settingsState.getValue(0));
        }
        // Holds server names of every included mailbox, changed or not, because the whole list is
        // passed to updateSyncFolders.
        ArrayList<String> eas_folderList = new ArrayList<String>();
        for (int i = 0, c = fragment.mailboxItems.size(); i < c; i++) {
            FolderSyncListFragment.MailboxSyncItem mailboxItem = fragment.mailboxItems.get(i);
            // The sync option and the user toggle are checked separately, so one item can trigger
            // both updates.
            if (mailboxItem.isSyncOptionChanged()) {
                account.setMailboxSyncOption(mailboxItem.getId(), mailboxItem.getSyncOption());
                needCommitMailbox = true;
                if (DebugFlags.DEBUG) Logger.debug("FolderSyncListFragment", "SyncOptionChanged: "+mailboxItem.getId()+", "+mailboxItem.getSyncOption());
            }
            // Only user toggles set the notify flag; a sync option change alone commits mailboxes
            // without notifying observers.
            if (mailboxItem.isUserToggled()) {
                account.setMailboxSyncEnabled(mailboxItem.getId(), mailboxItem.isIncluded());
                needNotifySummaryUriChange = true;
                needCommitMailbox = true;
                if (DebugFlags.DEBUG_VERBOSE) Logger.debug("FolderSyncListFragment", "DefaultSyncEnabledChanged: "+mailboxItem.getName()+", "+mailboxItem.isIncluded());
            }
            if (account.isSpecialType() && mailboxItem.isIncluded()) {
                eas_folderList.add(account.getMailboxById(mailboxItem.getId()).getServerName());
            }
        }
        if (account.isSpecialType()) {
            PimFolderUpdater easPimErrorUpdater = new MailServiceFolderUpdater(fragment.context);
            // Exceptions are printed and swallowed, so the notifications and commits below still
            // run.
            try {
                easPimErrorUpdater.updateSyncFolders(fragment.accountId, eas_folderList.toArray(new String[0]));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Two notifications go out with the same second argument: one for this account's id and
        // one with Long.MAX_VALUE in the account position.
        if (needNotifySummaryUriChange) {
            if (DebugFlags.DEBUG) Logger.debug("FolderSyncListFragment", "needNotifySummaryUriChange");
            ContentResolver resolver = fragment.context.getContentResolver();
            resolver.notifyChange(DeviceUtils.buildUri(account.getAccountId(),
                9223372036854775802L), null, false);
            resolver.notifyChange(DeviceUtils.buildUri(Long.MAX_VALUE,
                9223372036854775802L), null, false);
        }
        // Account-level fetch changes are finished by disconnect rather than a separate commit
        // call, before mailboxes are committed.
        if (needCommitAccount) {
            if (DebugFlags.DEBUG) Logger.debug("FolderSyncListFragment", "needCommitAccount");
            account.disconnect();
        }
        if (needCommitMailbox) {
            if (DebugFlags.DEBUG) Logger.debug("FolderSyncListFragment", "needCommitMailbox");
            account.commitMailboxes();
        }
        if (DebugFlags.DEBUG) Logger.debug("FolderSyncListFragment", "updateDB complete");
    }
}
