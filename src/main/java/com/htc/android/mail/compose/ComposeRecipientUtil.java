/*
 * Static helpers for the compose screen's recipient fields. They pass add, remove and update calls
 * to a ComposeRecipientArea, build the long-press menu for one recipient, open contacts screens to
 * view, insert or pick a group, and raise or lower entries in the frequent-contacts adapter.
 * Callers pass weak references to the activity and the area. Most entry points return quietly when
 * the referent is gone, or, for the activity, when it is finishing or its cancelled flag is set.
 * Two AsyncTasks do contact-provider work off the UI thread and repeat that check in both
 * doInBackground and onPostExecute, because the activity can close in between.
 * UpdateContactDataTask re-matches receivers and may then call
 * plusMultipleReceiversToFrequentContacts, while CheckRecipientTask looks up an address and then
 * either shows a dialog or calls insertContactToPeople.
 */
package com.htc.android.mail.compose;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.Intents;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.ComposeActivity;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.DeviceUtils;
import com.htc.android.mail.CharsetUtil;
import com.htc.android.mail.Logger;
import com.htc.android.mail.R;
import com.htc.android.mail.util.DialogUtil;
import com.htc.android.mail.util.EmailAddressAdapter;
import com.htc.android.mail.util.RecipientCommonUtil;
import com.htc.lib1.cc.widget.recipientblock.ComposeRecipientArea;
import com.htc.lib1.cc.widget.recipientblock.ReceiverList;
import com.htc.lib1.cc.widget.recipientblock.RecipientBlock;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ComposeRecipientUtil {

    /**
     * Read once when the class loads. Checks that use this field ignore later changes to
     * DebugFlags.debugLog; the places that read DebugFlags.debugLog directly do see them.
     */
    private static boolean debug = DebugFlags.debugLog;

    /**
     * If the area has been garbage-collected, the call does nothing. Otherwise the list and the
     * isAdd flag go unchanged to the area's list overload of a.
     */
    public static void addMultipleRecipients(WeakReference<ComposeRecipientArea> recipientAreaRef, ArrayList<ReceiverList> addedRecipients,
                                             boolean isAdd){
        ComposeRecipientArea recipientArea = recipientAreaRef.get();
        if(recipientArea == null){
            if(debug){
                Logger.debug("ComposeRecipientUtil", "addMultipleRecipientEvent return finish>");
            }
            return;
        }

        recipientArea.a(addedRecipients, isAdd);
    }

    /**
     * Same guard as above, but one receiver goes to the single-receiver overload of a.
     */
    public static void addSingleRecipient(WeakReference<ComposeRecipientArea> recipientAreaRef, ReceiverList aRecipient,
                                             boolean isAdd){
        ComposeRecipientArea recipientArea = recipientAreaRef.get();
        if(recipientArea == null){
            if(debug){
                Logger.debug("ComposeRecipientUtil", "addSingleRecipientEvent return finish>");
            }
            return;
        }

        recipientArea.a(aRecipient, isAdd);
    }

    /**
     * Same guard, but the receiver and flag go to the area's b rather than a.
     */
    public static void removeRecipient(WeakReference<ComposeRecipientArea> recipientAreaRef, ReceiverList aRecipient,
                                      boolean isAdd){
        ComposeRecipientArea recipientArea = recipientAreaRef.get();
        if(recipientArea == null){
            if(debug){
                Logger.debug("ComposeRecipientUtil", "removeRecipientEvent return finish>");
            }
            return;
        }

        recipientArea.b(aRecipient,isAdd);
    }

    /**
     * Same guard, then the list goes to the one-argument overload of a, with no flag.
     */
    public static void updateNewRecipients(WeakReference<ComposeRecipientArea> recipientAreaRef, ArrayList<ReceiverList> newRecipients){
        ComposeRecipientArea recipientArea = recipientAreaRef.get();

        if (recipientArea == null) {
            if(debug){
                Logger.debug("ComposeRecipientUtil", "updateNewRecipientsEvent return finish>");
            }
            return;
        }

        recipientArea.a(newRecipients);
    }

    /**
     * The activity is checked here so that no task starts for a screen that is closing. The task
     * checks again because the activity can finish while the task runs.
     */
    public static void updateContactData(WeakReference<ComposeActivity> activityRef,
                                         RecipientBlock recipientBlock, ArrayList<ReceiverList> receivers,
                                         EmailAddressAdapter frequentContacts, boolean plusFrequency) {
        ComposeActivity activity = activityRef.get();
        if (activity == null || activity.isFinishing() || activity.cancelled) {
            if(debug){
                Logger.debug("ComposeRecipientUtil", "updateContactData return finish>");
            }
            return;
        }

        new UpdateContactDataTask(activity, activityRef, recipientBlock, receivers, frequentContacts,
                plusFrequency).execute();
    }

    /**
     * Re-matches receivers against contacts in the background, then posts the list back to the
     * recipient area on the UI thread.
     */
    private static class UpdateContactDataTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * This is the activity that was alive at launch, held directly. It is passed to the
         * RecipientCommonUtil matchers.
         */
        private Context context;
        private WeakReference<ComposeActivity> activityRef;
        private RecipientBlock recipientBlock;
        private ArrayList<ReceiverList> receivers;
        private EmailAddressAdapter frequentContacts;
        /**
         * Copied from the caller's plusFrequency argument. It decides whether frequencies are
         * raised after a successful match.
         */
        private boolean addToFrequent;

        public UpdateContactDataTask(Context context, WeakReference<ComposeActivity> activityRef,
                                     RecipientBlock recipientBlock, ArrayList<ReceiverList> receivers,
                                     EmailAddressAdapter frequentContacts, boolean plusFrequency) {
            this.context = context;
            this.activityRef = activityRef;
            this.recipientBlock = recipientBlock;
            this.receivers = receivers;
            this.frequentContacts = frequentContacts;
            this.addToFrequent = plusFrequency;
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            ComposeActivity activity = activityRef.get();
            // If the activity closed before the task started, the task returns false and so skips
            // both the matching and the UI update.
            if (activity == null || activity.isFinishing() || activity.cancelled) {
                if(debug){
                    Logger.debug("ComposeRecipientUtil", "updateContactDataTask, doInBackground> return finish");
                }
                return false;
            }

            if (receivers != null && receivers.size() > 0) {
                // Reset contact ids before resolving the receivers again
                for (ReceiverList aReceiver : receivers) {
                    aReceiver.b = -1;
                }

                // Both matchers receive the same list, the batched pass first and then the name
                // pass. Reaching the end of this branch is the only way doInBackground returns
                // true.
                RecipientCommonUtil.matchContactsBatched(context, receivers);
                RecipientCommonUtil.matchContactsByName(context, receivers);
            } else {
                if(debug){
                    Logger.debug("ComposeRecipientUtil", "updateContactDataTask, doInBackground> receiver is empty");
                }
                // A null or empty list also returns false, so onPostExecute leaves the area and
                // the frequent contacts alone.
                return false;
            }

            return true;
        }

        protected void onPostExecute(Boolean result) {
            ComposeActivity activity = activityRef.get();
            // The activity may have finished while the background work ran, so the check is
            // repeated before touching views.
            if (activity == null || activity.isFinishing() || activity.cancelled) {
                if(debug){
                    Logger.debug("ComposeRecipientUtil", "updateContactDataTask, onPostExecute> return finish");
                }
                return;
            }

            if (result) {
                // The re-matched list is handed back only when doInBackground returned true. The
                // frequency bump below follows it and never happens without it.
                recipientBlock.getComposeRecipientArea().b(receivers);

                if (addToFrequent) {
                    plusMultipleReceiversToFrequentContacts(activityRef, frequentContacts, receivers);
                }
            }
        }

    }

    /**
     * Unlike the other area helpers, this one does not log when the area is gone.
     */
    public static void setRecipientAreaVisibility(WeakReference<ComposeRecipientArea> recipientAreaRef, int visibility) {
        ComposeRecipientArea recipientArea = recipientAreaRef.get();
        if (recipientArea == null) {
           return;
        }

        recipientArea.setVisibility(visibility);
    }

    /**
     * Returns null when the activity is closing or the receiver is null. Otherwise it returns the
     * option labels in display order, which callers must map back to actions by position.
     */
    public static CharSequence[] getRecipientMenuOptions(WeakReference<ComposeActivity> activityRef,
                                                      WeakReference<ComposeRecipientArea> recipientAreaRef,
                                                      ReceiverList receiver) {
        ComposeActivity activity = activityRef.get();
        if (activity == null || activity.isFinishing() || activity.cancelled) {
            if(debug){
                Logger.debug("ComposeRecipientUtil", "getRecipientMenuOptions return finish>");
            }
            return null;
        }

        if (receiver == null) {
            return null;
        }

        CharSequence[] menuOptions = null;
        ComposeRecipientArea recipientArea = recipientAreaRef.get();
        // The area's tag must hold an Integer. The values 0, 1 and 2 choose which two move targets
        // are offered. With any other value the last two slots stay null.
        int composeFieldsAreaId = (Integer)recipientArea.getTag();

        if(debug){
            Logger.debug("ComposeRecipientUtil", "receiver.contactId>" + receiver.b);
        }
        // The first branch covers receivers whose d is not 4 and whose j is set, plus every
        // receiver with b below zero. Example: b = 5, d = 4, PICK_GROUP available, tag 1. The
        // condition is false, so the menu has four entries: remove, view, move to To, move to Bcc.
        // The group option is not offered, even though the intent exists.
        if ((receiver.d != 4 && receiver.j) || receiver.b < 0) {
            if (receiver.b >= 0) {
                // The "save to existing group" entry is added only when some activity on the
                // device answers the contacts PICK_GROUP action, which makes the array one slot
                // longer.
                boolean isSupportDB = DeviceUtils.isIntentAvailable(activity, "com.htc.contacts.PICK_GROUP");
                if (isSupportDB) {
                    menuOptions = new String[5];
                    menuOptions[0] = activity.getText(R.string.compose_remove_recipient);
                    menuOptions[1] = activity.getString(R.string.compose_view_recipient);
                    menuOptions[2] = activity.getText(R.string.compose_save_to_existing_group);
                    // Tag 0 offers Cc and Bcc, tag 1 offers To and Bcc, and tag 2 offers To and
                    // Cc. So the field the recipient is already in is never offered as a target.
                    if (composeFieldsAreaId == 0) {
                        menuOptions[3] = activity.getText(R.string.compose_move_recipient_cc);
                        menuOptions[4] = activity.getText(R.string.compose_move_recipient_bcc);
                    } else if (composeFieldsAreaId == 1) {
                        menuOptions[3] = activity.getText(R.string.compose_move_recipient_to);
                        menuOptions[4] = activity.getText(R.string.compose_move_recipient_bcc);
                    } else if (composeFieldsAreaId == 2) {
                        menuOptions[3] = activity.getText(R.string.compose_move_recipient_to);
                        menuOptions[4] = activity.getText(R.string.compose_move_recipient_cc);
                    }
                } else {
                    menuOptions = new String[4];
                    menuOptions[0] = activity.getText(R.string.compose_remove_recipient);
                    menuOptions[1] = activity.getString(R.string.compose_view_recipient);
                    if (composeFieldsAreaId == 0) {
                        menuOptions[2] = activity.getText(R.string.compose_move_recipient_cc);
                        menuOptions[3] = activity.getText(R.string.compose_move_recipient_bcc);
                    } else if (composeFieldsAreaId == 1) {
                        menuOptions[2] = activity.getText(R.string.compose_move_recipient_to);
                        menuOptions[3] = activity.getText(R.string.compose_move_recipient_bcc);
                    } else if (composeFieldsAreaId == 2) {
                        menuOptions[2] = activity.getText(R.string.compose_move_recipient_to);
                        menuOptions[3] = activity.getText(R.string.compose_move_recipient_cc);
                    }
                }
            } else {
                // When b is negative, "view" is replaced by two entries, create a new contact and
                // add to an existing contact, so this branch is one entry longer than the one
                // above.
                boolean isSupportDB = DeviceUtils.isIntentAvailable(activity, "com.htc.contacts.PICK_GROUP");
                if (isSupportDB) {
                    menuOptions = new String[6];
                    menuOptions[0] = activity.getText(R.string.compose_remove_recipient);
                    menuOptions[1] = activity.getText(R.string.create_new_contact);
                    menuOptions[2] = activity.getText(R.string.compose_add_to_existed_contact);
                    menuOptions[3] = activity.getText(R.string.compose_save_to_existing_group);
                    if (composeFieldsAreaId == 0) {
                        menuOptions[4] = activity.getText(R.string.compose_move_recipient_cc);
                        menuOptions[5] = activity.getText(R.string.compose_move_recipient_bcc);
                    } else if (composeFieldsAreaId == 1) {
                        menuOptions[4] = activity.getText(R.string.compose_move_recipient_to);
                        menuOptions[5] = activity.getText(R.string.compose_move_recipient_bcc);
                    } else if (composeFieldsAreaId == 2) {
                        menuOptions[4] = activity.getText(R.string.compose_move_recipient_to);
                        menuOptions[5] = activity.getText(R.string.compose_move_recipient_cc);
                    }
                } else {
                    menuOptions = new String[5];
                    menuOptions[0] = activity.getText(R.string.compose_remove_recipient);
                    menuOptions[1] = activity.getText(R.string.create_new_contact);
                    menuOptions[2] = activity.getText(R.string.compose_add_to_existed_contact);
                    if (composeFieldsAreaId == 0) {
                        menuOptions[3] = activity.getText(R.string.compose_move_recipient_cc);
                        menuOptions[4] = activity.getText(R.string.compose_move_recipient_bcc);
                    } else if (composeFieldsAreaId == 1) {
                        menuOptions[3] = activity.getText(R.string.compose_move_recipient_to);
                        menuOptions[4] = activity.getText(R.string.compose_move_recipient_bcc);
                    } else if (composeFieldsAreaId == 2) {
                        menuOptions[3] = activity.getText(R.string.compose_move_recipient_to);
                        menuOptions[4] = activity.getText(R.string.compose_move_recipient_cc);
                    }
                }
            }
        } else {
            // Reached when b is zero or more and either d is 4 or j is false. This menu never
            // includes the group entry.
            menuOptions = new String[4];
            menuOptions[0] = activity.getText(R.string.compose_remove_recipient);
            menuOptions[1] = activity.getString(R.string.compose_view_recipient);
            if (composeFieldsAreaId == 0) {
                menuOptions[2] = activity.getText(R.string.compose_move_recipient_cc);
                menuOptions[3] = activity.getText(R.string.compose_move_recipient_bcc);
            } else if (composeFieldsAreaId == 1) {
                menuOptions[2] = activity.getText(R.string.compose_move_recipient_to);
                menuOptions[3] = activity.getText(R.string.compose_move_recipient_bcc);
            } else if (composeFieldsAreaId == 2) {
                menuOptions[2] = activity.getText(R.string.compose_move_recipient_to);
                menuOptions[3] = activity.getText(R.string.compose_move_recipient_cc);
            }
        }

        return menuOptions;
    }

    /**
     * Opens the system contact editor, prefilled with the name and address and tied to the mail
     * account looked up by accountId.
     */
    public static void insertContactToPeople(WeakReference<ComposeActivity> activityRef, long accountId, String name, String addr) {
        ComposeActivity activity = activityRef.get();
        if (activity == null || activity.isFinishing() || activity.cancelled) {
            if(debug){
                Logger.debug("ComposeRecipientUtil", "insertContactToPeople return finish>");
            }
            return;
        }
        Account account = AccountPool.AccountPoolInstance.getAccount(activity, accountId);
        // Nothing opens for an unknown account or one whose delete flag is 1.
        if (account == null || account.getDeleteFlag() == 1) {
            return;
        }

        Intent insertIntent = new Intent(Intent.ACTION_INSERT, Contacts.CONTENT_URI);
        insertIntent.putExtra("email_isprimary", true);
        if (name != null) {
            insertIntent.putExtra(Intents.Insert.NAME, name);
        }
        // When no name is given, the part of the address before the first '@' becomes the name.
        // Example: an '@' at index 3 gives the first three characters. If the '@' is at index 0 or
        // there is none, no name extra is added.
        if (name == null && addr != null) {
            int index = addr.indexOf('@');
            if (index > 0) {
                insertIntent.putExtra(Intents.Insert.NAME, addr.substring(0, index));
            }
        }
        if (addr != null) {
            insertIntent.putExtra(Intents.Insert.EMAIL, addr);
        }
        // A Gmail account sets the type to "com.google", and a special-type account uses its own
        // reported type. Any other account leaves the type null, but its email address is still
        // sent as the account name.
        String accountType = null;
        String accountName = account.getEmailAddress();
        if (account.isGmail()) {
            if(debug){
                Logger.debug("ComposeRecipientUtil", "add to Gmail>");
            }
            accountType = "com.google";
        } else if (account.isSpecialType()) {
            if(debug){
                Logger.debug("ComposeRecipientUtil", "add to Exchange>");
            }
            accountType = account.getAccountType();
        } else {
            if(debug){
                Logger.debug("ComposeRecipientUtil", "Not Gmail/EAS account >");
            }
        }
        if(DebugFlags.debugLog)
            Logger.debug("ComposeRecipientUtil", "new contact type> account_type: " + accountType);
        DeviceUtils.logSensitive("ComposeRecipientUtil", "new contact type> account_name: ", accountName);
        insertIntent.putExtra("account_type", accountType);
        insertIntent.putExtra("account_name", accountName);
        // This is started as a plain activity, so no result returns to the compose screen.
        activity.startActivity(insertIntent);
    }

    public static void startRecipientViewer(WeakReference<ComposeActivity> activityRef, ReceiverList receiver) {
        ComposeActivity activity = activityRef.get();
        if (activity == null || activity.isFinishing() || activity.cancelled) {
            if(debug){
                Logger.debug("ComposeRecipientUtil", "startRecipientViewer return finish>");
            }
            return;
        }
        // Field b is appended as the row id to the Contacts content URI. Example: b = 42 gives the
        // contacts URI followed by "/42".
        Intent viewIntent = new Intent(Intent.ACTION_VIEW,
                ContentUris.withAppendedId(Contacts.CONTENT_URI, receiver.b));
        activity.startActivity(viewIntent);
    }

    /**
     * Opens the contacts group picker for result. The chosen groups arrive in the activity's
     * onActivityResult under requestCode.
     */
    public static void editContactGroup(WeakReference<ComposeActivity> activityRef, long contactId, long accountId, int requestCode) {
        ComposeActivity activity = activityRef.get();
        if (activity == null || activity.isFinishing() || activity.cancelled) {
            if(debug){
                Logger.debug("ComposeRecipientUtil", "editContactGroup return finish>");
            }
            return;
        }

        Account account = AccountPool.AccountPoolInstance.getAccount(activity, accountId);
        if (account == null || account.getDeleteFlag() == 1) {
            return;
        }

        // The account type is sent under two keys, and the selected-id list is sent as null, so
        // the picker starts with nothing preselected.
        Intent intent = new Intent("com.htc.contacts.PICK_GROUP");
        intent.putExtra("account_type",account.getAccountType());
        intent.putExtra("PERSON_ACCOUNT_TYPE",account.getAccountType());
        intent.putExtra("PERSON_ACCOUNT_NAME",account.getName());
        intent.putIntegerArrayListExtra("SELECTED_ID", null);
        intent.putExtra("contact_id", contactId);
        activity.startActivityForResult(intent,requestCode);
    }

    public static void checkRecipient(WeakReference<ComposeActivity> activityRef,
                                      WeakReference<ComposeRecipientArea> recipientAreaRef,
                                      long contactId, ReceiverList receiver) {
        // There is no activity check here; the task does it in both of its phases.
        new CheckRecipientTask(activityRef, recipientAreaRef, contactId, receiver).execute();
    }

    /**
     * Looks up receiver.e among stored contact emails. If it is found, a dialog is shown; if not,
     * the insert-contact screen opens.
     */
    private static class CheckRecipientTask extends AsyncTask<Void, Void, Boolean> {
        private WeakReference<ComposeActivity> activityRef;
        private WeakReference<ComposeRecipientArea> recipientAreaRef;
        private long contactId;
        private ReceiverList receiver;

        public CheckRecipientTask(WeakReference<ComposeActivity> activityRef,
                                  WeakReference<ComposeRecipientArea> recipientAreaRef, long contactId, ReceiverList receiver) {
            this.activityRef = activityRef;
            this.recipientAreaRef = recipientAreaRef;
            this.contactId = contactId;
            this.receiver = receiver;
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            ComposeActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing() || activity.cancelled) {
                if(debug){
                    Logger.debug("ComposeRecipientUtil", "checkRecipientTask.doInBackground() return finish>");
                }
                return false;
            }

            DeviceUtils.logSensitive("ComposeRecipientUtil", "InsertContact thread> name: ", receiver.f);
            DeviceUtils.logSensitive("ComposeRecipientUtil", "InsertContact thread> addr: ", receiver.e);
            Cursor cursor = null;
            try {
                // This queries email data rows whose DATA1 value matches receiver.e through LIKE,
                // fetching only the row id, because only the row count matters.
                cursor = activity.getContentResolver().query(
                        CommonDataKinds.Email.CONTENT_URI,
                        new String[] {CommonDataKinds.Email._ID},
                        CommonDataKinds.Email.DATA1+ " like ? ",
                        new String[] { receiver.e }, null);
                // A single matching row is enough to report the address as already saved.
                if (cursor != null && cursor.getCount() > 0) {
                    return true;
                }
            } catch (Exception ex) {
                // A query failure is logged and falls through to false, which sends onPostExecute
                // down the insert path.
                Logger.error("ComposeRecipientUtil", "checkRecipientTask.doInBackground() Exception: " + ex.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            ComposeActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing() || activity.cancelled) {
                if(debug){
                    Logger.debug("ComposeRecipientUtil", "checkRecipientTask.onPostExecute(), ComposeActivity finish, return finish>");
                }
                return;
            }

            ComposeRecipientArea recipientArea = recipientAreaRef.get();
            if (recipientArea == null) {
                if(debug){
                    Logger.debug("ComposeRecipientUtil", "checkRecipientTask.onPostExecute(), ComposeRecipientArea null, return finish>");
                }
                return;
            }

            // True only when at least one email row matched. An empty or failed query goes to the
            // insert branch.
            if (result) {
                // The address is already stored in contacts
                DialogUtil.showDialogFragment(activity.getFragmentManager(),
                        2011, null, activity.dialogListener);
            } else {
                // Passes the receiver's f as the name and e as the address, so the insert screen
                // is prefilled with both.
                ComposeRecipientUtil.insertContactToPeople(activityRef, contactId, receiver.f,receiver.e);
            }
        }
    }

    /**
     * Raises the frequency of every receiver in the adapter, using each one's f, e and m. The
     * addresses are also gathered into one string for the sensitive log.
     */
    public static void plusMultipleReceiversToFrequentContacts(WeakReference<ComposeActivity> activityRef, EmailAddressAdapter frequentContacts,
                                                               ArrayList<ReceiverList> receivers) {
        if(debug){
            Logger.debug("ComposeRecipientUtil", "plusMultipleReceiversToFrequentContacts>");
        }
        ComposeActivity activity = activityRef.get();
        if (activity == null || activity.isFinishing() || activity.cancelled) {
            if(debug){
                Logger.debug("ComposeRecipientUtil", "plusMultipleReceiversToFrequentContacts return finish>");
            }
            return;
        }

        // A null adapter, or a null or empty list, leaves the frequencies untouched.
        if (frequentContacts == null || receivers == null || receivers.size() == 0) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        for (ReceiverList r : receivers) {
            // Each address is followed by ", ", so two receivers x and y log as "x, y, " with a
            // trailing separator.
            sb.append(r.e).append(", ");
            frequentContacts.plusFrequency(r.f, r.e, r.m);
        }

        DeviceUtils.logSensitive("ComposeRecipientUtil", "plusMultipleReceiversToFrequentContacts> contacts: ", sb.toString());
    }

    /**
     * Removes one receiver's address from the frequent-contacts adapter. Only e is used; f and m
     * are ignored.
     */
    public static void minusSingleReceiverFromFrequentContacts(WeakReference<ComposeActivity> activityRef, EmailAddressAdapter frequentContacts,
                                                               ReceiverList receiver) {
        if(debug){
            Logger.debug("ComposeRecipientUtil", "minusSingleReceiverFromFrequentContacts>");
        }

        ComposeActivity activity = activityRef.get();
        if (activity == null || activity.isFinishing() || activity.cancelled) {
            if(debug){
                Logger.debug("ComposeRecipientUtil", "minusSingleReceiverFromFrequentContacts return finish>");
            }
            return;
        }

        if (frequentContacts == null || receiver == null) {
            return;
        }

        // The entry is removed by address alone, not decremented the way plusFrequency increments
        // it.
        frequentContacts.removeFrequent(receiver.e);
        DeviceUtils.logSensitive("ComposeRecipientUtil", "minusSingleReceiverFromFrequentContacts> contacts> ", receiver.e);
    }

    /**
     * Returns the distinct titles of the groups the contact belongs to, using two provider
     * queries: membership rows first, then group titles. Returns null for a null context, no
     * memberships, a failed first query or no matching groups. If the second query fails, it
     * returns whatever titles were collected so far.
     */
    public static ArrayList<String> getContactGroupNames(Context context, long contactId) {
        if (context == null) {
            return null;
        }

        // Limits Data rows to group-membership mime type rows for this contact, both values bound
        // as arguments.
        String selection = String.format("%s = ? AND %s = ?", GroupMembership.MIMETYPE, GroupMembership.CONTACT_ID);
        String[] selectionArgs = {GroupMembership.CONTENT_ITEM_TYPE, Long.toString(contactId) };
        String[] projection = { GroupMembership.GROUP_ROW_ID };
        ArrayList<Long> groupIdList = new ArrayList<Long>();
        Cursor groupMemberCursor = null;
        try {
            groupMemberCursor = context.getContentResolver().query(Data.CONTENT_URI,
                    projection, selection, selectionArgs, null);

            if (groupMemberCursor == null || groupMemberCursor.getCount() == 0) {
                return null;
            }

            if(DebugFlags.debugLog)
                Logger.debug("ComposeRecipientUtil", "contactId group count:" + groupMemberCursor.getCount());

            int columnIndex;
            long groupId;
            // Collects the group row id from every membership row. The list can repeat an id only
            // if the provider returns duplicate rows.
            while (groupMemberCursor.moveToNext()) {
                columnIndex = groupMemberCursor.getColumnIndex(GroupMembership.GROUP_ROW_ID);
                groupId = groupMemberCursor.getLong(columnIndex);

                if(DebugFlags.debugLog)
                    Logger.debug("ComposeRecipientUtil", contactId + " belong to group id:" + groupId);

                groupIdList.add(groupId);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
            if (groupMemberCursor != null && !groupMemberCursor.isClosed()) {
                CharsetUtil.closeCursor(groupMemberCursor);
            }
        }

        // Checked again because the cursor may have had rows while the loop added none.
        int size = groupIdList.size();
        if (size == 0) {
            return null;
        }
        // The ids are joined with commas and no spaces. Example: ids 3 and 7 give "3,7", and the
        // query selects "_id IN (3,7)".
        StringBuilder idString = new StringBuilder();
        for (int i = 0; i < size; i++) {
            if (i != 0) {
                idString.append(",");
            }

            idString.append(groupIdList.get(i));
        }

        ArrayList<String> groupNames = new ArrayList<String>();
        Cursor groupInfoCursor = null;
        String []columnNames = {Groups.TITLE};
        try {
            if(DebugFlags.debugLog)
                Logger.debug("ComposeRecipientUtil", "idString.toString() : " + idString.toString());

            // The IN list is built straight from long values and not bound as arguments, so it
            // holds only digits, minus signs and commas.
            groupInfoCursor = context.getContentResolver().query(Groups.CONTENT_URI, columnNames,
                    String.format("%s IN (" + idString.toString() + ")", Groups._ID), null, null);

            if (groupInfoCursor == null || groupInfoCursor.getCount() == 0) {
                return null;
            }

            int index;
            String groupName;
            while (groupInfoCursor.moveToNext()) {
                index = groupInfoCursor.getColumnIndex(Groups.TITLE);
                groupName = groupInfoCursor.getString(index);

                if(DebugFlags.debugLog)
                    Logger.debug("ComposeRecipientUtil", "This contact belong to group name:" + groupName);

                // Only the first copy of each title is kept, so two groups with the same title
                // produce one entry.
                if (!groupNames.contains(groupName)) {
                    groupNames.add(groupName);

                    if(DebugFlags.debugLog)
                        Logger.debug("ComposeRecipientUtil", "added to group name to list:" + groupName);
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
            // Returns the titles read before the failure rather than null, so callers cannot tell
            // a partial list from a complete one.
            return groupNames;
        } finally {
            if (groupInfoCursor != null && !groupInfoCursor.isClosed()) {
                CharsetUtil.closeCursor(groupInfoCursor);
            }
        }
        return groupNames;
    }

}
