/*
 * Runnable that looks up the sender name and address of one message by id and passes them, with
 * the given subject, to MailOperation.saveToTask. Any exception, including a missing target
 * activity, is logged and not rethrown.
 */
package com.htc.android.mail;

import android.content.ActivityNotFoundException;
import android.database.Cursor;

import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.util.MailOperation;

class SaveAsTaskRunnable implements Runnable {
    final MailListFragment owner;
    final long mailId;
    final String subject;
    SaveAsTaskRunnable(MailListFragment fragment, long id, String subjectText) {
        owner=fragment;
        mailId = id;
        subject = subjectText;
    }
    @Override
    public void run() {
        Cursor c = null;
        // Both sender fields default to empty strings, so a missing row or a null cursor still
        // calls saveToTask with blank sender values.
        String from = "";
        String fromEmail = "";
        String[] columns = new String[] { "_from", "_fromEmail" };

        String[] values = new String[] { Long.toString(mailId) };

        try {
            // The id is bound as a string to the "?" placeholder. Only the first matching row is
            // read, with columns _from then _fromEmail.
            c = owner.contentResolver.query(
                    MailProviderContract.messages, columns, "_id = ?", values, null);

            if ((c != null) && c.moveToFirst()) {

                from = c.getString(0);
                fromEmail = c.getString(1);
            }
            // The cursor is closed before saveToTask runs, so it is not held open during the save.
            if ((c != null) && !c.isClosed()) {
                c.close();
            }

            MailOperation.saveToTask(owner.getActivity(),mailId,subject,from,fromEmail);
        } catch (Exception e) {
            e.printStackTrace();
            // An ActivityNotFoundException gets an extra log line before the general failure
            // entry.
            if (e instanceof ActivityNotFoundException) {
                Logger.error("MailList", "Activity Not Found", e);
            }
            Logger.error("MailList", "Save as task fail", e);
        }
    }
};
