/*
 * Translucent, untitled activity that shows a single-choice dialog of tags. onCreate reads the
 * preselected tag id from the "tagId" extra (default -1) and starts LoadTagsTask. The task builds
 * parallel id and name lists in doInBackground, then shows the dialog in onPostExecute with the
 * matching row checked. Choice and cancel handling go to separate listener classes that receive
 * the task.
 */
package com.htc.android.mail;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.Window;

import com.htc.android.mail.activity.TranslucentActivity;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.lib1.popup.widget.AlertDialog;

import java.util.ArrayList;

public class TagDialogPicker extends TranslucentActivity {
     private LoadTagsTask loadTask = null;
     /**
      * Parallel to tagNames: index i in both lists is the same dialog row.
      */
     ArrayList<Long> tagIds = new ArrayList<Long>();
     ArrayList<CharSequence> tagNames = new ArrayList<CharSequence>();
     private long selectedTagId = -1L;
     /**
      * Row checked in the dialog. It stays 0, the -1 entry, when the selected id is not found.
      */
     int selectedIndex = 0;

     class LoadTagsTask extends AsyncTask<Void, Void, Void> {
          final TagDialogPicker dialogPicker = TagDialogPicker.this;

          private LoadTagsTask() {
          }

          @Override
          protected Void doInBackground(Void... params) {
               return loadTags(params);
          }

        @Override
        protected void onPostExecute(Void result) {
            showTagDialog(result);
        }

          protected Void loadTags(Void... params) {
               // Each load starts with two fixed rows: id -1 at index 0 with the string-resource
               // label, and id 1000 at index 1 labelled Starred.
               tagIds.add(new Long(-1L));
               tagNames.add(getString(R.string.fetch_mail_by_day_0));
               if(selectedTagId == -1L) {
                    selectedIndex = 0;
               }
               tagIds.add(new Long(1000L));
               SpannableString starredString = new SpannableString("Starred");
               tagNames.add(starredString);
               if(selectedTagId == 1000L) {
                    selectedIndex = 1;
               }

               String[] projection = new String[] { "_id", "_tagName" };
               Uri uri = MailProviderContract.tags;
               // Id 1000 is left out of the query since it already has its fixed row; names are
               // sorted case-insensitively.
               String selection = "_id <> ?";
               String[] selectionArgs =  new String[]{"1000"};
               String orderBy = "_tagName collate nocase asc"; //sort case insensitive
               ContentResolver cResolver = getContentResolver();
               Cursor cursor = cResolver.query(uri, projection, selection, selectionArgs, orderBy);

               // A null cursor leaves only the two fixed rows.
               if(cursor != null) {
                    while(cursor.moveToNext()) {
                         long tagId = cursor.getLong(0);
                         String tagName = cursor.getString(1);
                         // Taken before the add, so it equals this row's position: after the two
                         // fixed rows, the first cursor row is index 2.
                         if(selectedTagId == tagId) {
                              selectedIndex = tagIds.size();
                         }
                         tagIds.add(new Long(tagId));
                         tagNames.add(tagName);
                    }
                    cursor.close();
               }
               return null;
          }

          protected void showTagDialog(Void result) {
               AlertDialog.Builder adb = new AlertDialog.Builder(TagDialogPicker.this);
               adb.setTitle(TagDialogPicker.this.getText(R.string.text_view_tag_dialog_title));

               adb.setSingleChoiceItems(tagNames.toArray(new CharSequence[tagNames.size()]), selectedIndex, new TagDialogPickerClickListener(this));

               adb.setOnCancelListener(new TagDialogPickerCancelListener(this));
               adb.show();
          }
     }

     @Override
     protected void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          getWindow().requestFeature(Window.FEATURE_NO_TITLE);
          // Fully transparent window background, so only the dialog is drawn over the screen
          // behind.
          ColorDrawable cd = new ColorDrawable(0x00000000);
          getWindow().setBackgroundDrawable(cd);

          Intent startupIntent = getIntent();
          selectedTagId = startupIntent.getLongExtra("tagId", -1L);

          loadTask = new LoadTagsTask();
          loadTask.execute();

     }

     @Override
     protected void onDestroy() {
         super.onDestroy();
         // For a cancelled AsyncTask, onPostExecute is not called, so the dialog is not shown if
         // loading has not finished.
         loadTask.cancel(true);
      }
}
