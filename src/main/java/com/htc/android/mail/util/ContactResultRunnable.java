/*
 * Runs on the UI thread to merge one batch of contact rows into a SuggestionCursor, then
 * optionally starts a GAL search. The batch is discarded and its cursor closed if the typed
 * constraint changed or the suggestion cursor is gone. Otherwise it recalculates the contact count
 * and the contact-label and loading-row positions, then appends each contact as one row. After
 * that it notifies the adapter and, if galSearchPending is set, queues a fresh GAL task when
 * contactSearchHandler has no message 100 waiting.
 */
package com.htc.android.mail.util;

import android.database.Cursor;
import android.provider.ContactsContract;

import com.htc.android.mail.Logger;
import com.htc.android.mail.MailUtils;

class ContactResultRunnable implements Runnable
{
    private static final String TAG = "EmailAddressAdapter";

    /**
     * Background task that produced this batch; it supplies the adapter, the constraint and the
     * target cursor.
     */
    final ContactNoDomainRunnable request;
    final Cursor cursor;
    
    ContactResultRunnable(final ContactNoDomainRunnable req, final Cursor cur)
    {
        request = req;
        cursor = cur;
    }
    
    @Override
    public void run()
    {
        // Null-safe comparison: when both values are null they count as equal, so a null
        // lastConstraint passes only when the request's constraint is also null.
        if (!(request.adapter.lastConstraint == null ? request.constraint == null
                : request.adapter.lastConstraint.equals(request.constraint)))
        {
            if (EmailAddressAdapter.debug)
                Logger.d(TAG, "2. return, mCurrentUIConstraint('" + request.adapter.lastConstraint + "') not equal to "
                        + request.constraint);
            request.adapter.closeCursor(cursor);
            return;
        }

        // Checked again because the suggestion cursor may have closed after the background thread
        // posted this task.
        if (request.resultCursor == null || request.resultCursor.isClosed())
        {
            if (EmailAddressAdapter.debug)
            {
                Logger.d(TAG, "Drop tempContC (cursor closed, ui thread)");
            }
            request.adapter.closeCursor(cursor);
            return;
        }

        if (EmailAddressAdapter.debug)
        {
            Logger.d(TAG, ">>> UI Run Contact No Domain for resultCursor>" + request.resultCursor);
            Logger.d(TAG, "Hisotry Count>" + request.resultCursor.getFrequentCount());
            Logger.d(TAG, "Hisotry Separator>" + request.resultCursor.getFrequentLabelPosition());
            Logger.d(TAG, "Contact Count>" + request.resultCursor.getContactCount());
            Logger.d(TAG, "Contact Separator>" + request.resultCursor.getContactLabelPosition());
            Logger.d(TAG, "Server Count>" + request.resultCursor.getGalCount());
            Logger.d(TAG, "Server Separator>" + request.resultCursor.getLoadingPosition());
            Logger.d(TAG, "<<<");
        }
        final EmailAddressAdapter.SuggestionCursor resultCursor = request.resultCursor;
        if (cursor != null)
        {
            // The new contact total is the contacts already counted plus this batch; if both are
            // zero, the counts and positions are left unchanged.
            int c = resultCursor.getContactCount() + cursor.getCount();
            if (EmailAddressAdapter.debug)
                Logger.d(TAG, "contactCount>" + c);
            if (c > 0)
            {
                resultCursor.setContactCount(c);
                // The contact label goes after the frequent rows, one further down when a frequent
                // label exists; for example, 3 frequent rows with a label give position 4.
                int p = resultCursor.getFrequentCount();
                if (resultCursor.getFrequentLabelPosition() != -1)
                    p++;
                resultCursor.setContactLabelPosition(p);
                if (resultCursor.getLoadingPosition() != -1)
                {
                    // The loading row moves below the frequent rows, the contacts and each label
                    // present; for example, 3 frequent, frequent label, 2 contacts and contact
                    // label give 3 + 2 + 1 + 1 = 7.
                    p = resultCursor.getFrequentCount() + c;
                    if (resultCursor.getFrequentLabelPosition() != -1)
                        p++;
                    if (resultCursor.getContactLabelPosition() != -1)
                        p++;
                    resultCursor.setLoadingPosition(p);
                }
            }

            // The columns of EmailAddressAdapter.contactProjection: the contact's name is display_name.
            final int nameIndex = cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME);
            final int dataIndex = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.DATA);
            final int contactIdIndex = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.CONTACT_ID);
            final int idIndex = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email._ID);

            // One array sized to the suggestion cursor's columns is refilled for each contact
            // before addRow.
            final Object[] tempRow = new Object[resultCursor.getColumnCount()];
            while (cursor.moveToNext())
            {
                final String name = cursor.getString(nameIndex);
                final String data = cursor.getString(dataIndex);
                final long contactId = cursor.getLong(contactIdIndex);
                final long id = cursor.getLong(idIndex);
                if (EmailAddressAdapter.debug)
                {
                    Logger.d(TAG, "tempContC> contactId:" + contactId);
                }
                MailUtils.logValue(TAG, "tempContC> address: ", data);
                MailUtils.logValue(TAG, "tempContC> displayName: ", name);
                // The row id is one more than the rows already in the suggestion cursor, so with 5
                // rows the next row gets 6.
                tempRow[EmailAddressAdapter.frequentIdIndex] = resultCursor.getCount() + 1;
                tempRow[EmailAddressAdapter.frequentNameIndex] = name;
                tempRow[EmailAddressAdapter.frequentDataIndex] = data;
                tempRow[EmailAddressAdapter.frequentContactIdIndex] = contactId;
                tempRow[EmailAddressAdapter.frequentRowIdIndex] = id;
                resultCursor.addRow(tempRow);
            }
            // The batch cursor is closed once it has been read, and the adapter redraws with the
            // added rows.
            request.adapter.closeCursor(cursor);
            request.adapter.notifyDataSetChanged();
        }
        if (request.adapter.galSearchPending)
        {
            // A GAL search needs a live suggestion cursor to fill, so a closed one ends the run
            // here.
            if (request.resultCursor == null || request.resultCursor.isClosed())
            {
                if (EmailAddressAdapter.debug)
                    Logger.i(TAG, "close Run SearchGALRunnable>cursor closed");
                return;
            }

            if (EmailAddressAdapter.debug)
                Logger.d(TAG, "Run GAL for resultCursor>" + request.resultCursor);

            // A GAL task starts only when contactSearchHandler holds no message 100. Any GAL task
            // already queued is removed first, so only the newest one runs.
            if (!request.adapter.contactSearchHandler.hasMessages(100))
            {
                if (EmailAddressAdapter.debug)
                {
                    Logger.d(TAG, "no contact task, search GAL.");
                }

                request.adapter.galSearchHandler.removeCallbacks(request.adapter.queuedTask);
                request.adapter.queuedTask = request.adapter.getSearchGALRunnable(request.constraint, request.resultCursor);
                request.adapter.galSearchHandler.post(request.adapter.queuedTask);
            }
        }
    }
}
