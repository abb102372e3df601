/*
 * Shows the device's contact groups in a single-choice dialog, with the group named by the
 * contactGroup intent extra preselected. onCreate starts a GroupLoadTask with that name. In the
 * background the task reads the titles of non-deleted groups, sorts them by display title and
 * records the row that matches. On the UI thread it builds the dialog from the sorted display
 * titles. groupNames keeps the raw title for each dialog row, and onDestroy cancels the task so
 * that a late result opens no dialog.
 */
package com.htc.android.mail;

import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;

import com.htc.android.mail.activity.TranslucentActivity;
import com.htc.lib1.popup.widget.SelectionDialog;
import com.htc.lib1.d.a.ContactsUris;
import com.htc.lib1.contacts.group.GroupTitles;

import java.util.Arrays;

public class ContactGroupDialogPicker extends TranslucentActivity {

    static boolean debugLog = DebugFlags.debugLog;

    int selectedIndex = 0;
    CharSequence[] groupNames;
    private GroupLoadTask loadTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        ColorDrawable cd = new ColorDrawable(0x00000000);
        getWindow().setBackgroundDrawable(cd);

        String group = getIntent().getStringExtra("contactGroup");
        loadTask = new GroupLoadTask();
        loadTask.execute(group);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        loadTask.cancel(true);
    }

    class GroupLoadTask extends AsyncTask<String, Void, CharSequence[]> {
        final ContactGroupDialogPicker owner = ContactGroupDialogPicker.this;

        @Override
        protected CharSequence[] doInBackground(String... params) {
            return loadGroups(params);
        }

        @Override
        protected void onPostExecute(CharSequence[] groups) {
            showGroupDialog(groups);
        }

        protected CharSequence[] loadGroups(String... params) {
            CharSequence[] groups = null;
            String[] Projection = {
                android.provider.ContactsContract.Groups.TITLE,
                android.provider.ContactsContract.Groups.GROUP_IS_READ_ONLY
            };
            Uri uriQuery = ContactsUris.GroupUris.groupsNameListUri;
            // Only rows whose deleted column is 0 come back. If the query returns null, groups
            // stays null and no dialog is shown.
            Cursor cursor = getContentResolver().query(uriQuery, Projection, "deleted = 0", null,
                    null);
            SortableEntry[] sortGroup = null;
            int n = 0;
            String strGroup = null;
            CharSequence[] groupBuilder = null;

            if (cursor != null) {
                // Both arrays are sized to the row count. n counts the rows actually read, so n
                // equals getCount after the loop.
                sortGroup = new SortableEntry[cursor.getCount()];
                groupBuilder = new CharSequence[cursor.getCount()];
                while (cursor.moveToNext()) {
                    final String nn = cursor.getString(cursor
                            .getColumnIndexOrThrow(android.provider.ContactsContract.Groups.TITLE));
                    groupBuilder[n] = nn;

                    int isReadOnly = cursor.getInt(cursor
                            .getColumnIndexOrThrow(android.provider.ContactsContract.Groups.GROUP_IS_READ_ONLY));
                    // The raw title goes into groupBuilder, and the display title, derived from
                    // the title and the read-only flag, goes into the sort entry. Rank n records
                    // which raw row that entry came from.
                    strGroup = GroupTitles.getDisplayTitle(getApplicationContext(), nn,
                            isReadOnly);
                    sortGroup[n] = new com.htc.android.mail.SortableEntry(strGroup, n);
                    n++;

                    if (DebugFlags.verboseLog) {
                        Logger.debug("ContactGroupDialogPicker", "group>" + (n - 1) + "," + isReadOnly + ","
                                + groupBuilder[n - 1] + "," + sortGroup[n - 1].name);
                    }
                }
                // The order comes from SortableEntry's own comparison; after sorting, rank is the
                // only link back to the raw title.
                Arrays.sort(sortGroup);
                groups = new CharSequence[cursor.getCount()];
                groupNames = new CharSequence[cursor.getCount()];
                for (int i = 0; i < n; i++) {
                    groups[i] = sortGroup[i].name;
                    // If sorting puts the entry with rank 1 first, groups[0] is its display title
                    // and groupNames[0] is groupBuilder[1], so both arrays stay aligned by dialog
                    // row.
                    groupNames[i] = groupBuilder[sortGroup[i].rank];
                    // A null name, or a name that matches no raw title, leaves selectedIndex at 0,
                    // so the first sorted group is preselected.
                    if (params[0] != null && params[0].equals(groupNames[i]))
                        selectedIndex = i;
                    if (DebugFlags.verboseLog) {
                        Logger.debug("ContactGroupDialogPicker", "sort groups>" + i + ","
                                + groupNames[i] + "," + groups[i]);
                    }
                }
                cursor.close();
                if (debugLog) {
                    Logger.debug("ContactGroupDialogPicker", "mSelectedGroupIndex>" + selectedIndex);
                }
            }
            return groups;
        }

        protected void showGroupDialog(CharSequence[] groups) {
            // A null result from a failed query opens no dialog at all.
            if (groups != null) {
                SelectionDialog.Builder builder = new SelectionDialog.Builder(ContactGroupDialogPicker.this);
                builder.setTitle(getText(R.string.text_view_group_dialog_title));

                if (DebugFlags.verboseLog) {
                    Logger.debug("ContactGroupDialogPicker",
                            "onPostExecute,mSelectedGroupIndex>" + groups + "," + selectedIndex);
                }
                // selectedIndex counts in sorted order, the same order as the groups array passed
                // here.
                builder.setSingleChoiceItems(groups, selectedIndex, new GroupPickListener(this));
                builder.setOnCancelListener(new GroupPickCancelListener(this));
                builder.show();
            }
        }

    }

}
