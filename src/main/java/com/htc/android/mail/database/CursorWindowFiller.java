/*
 * Copies rows of any Cursor into a CursorWindow, starting at a given row. It clears the window and
 * sets its start row and column count. It then walks forward, allocating one window row per cursor
 * row and storing each column by its reported type. At the end it puts the cursor back where it
 * was.
 */
package com.htc.android.mail.database;

import android.database.Cursor;
import android.database.CursorWindow;

public class CursorWindowFiller {
    public static void fillCursorWindow(Cursor cursor, int startingPosition, CursorWindow w) {
        // An out-of-range start leaves both the window and the cursor untouched. With an empty
        // cursor (count 0), every start returns here.
        if (startingPosition < 0 || startingPosition >= cursor.getCount()) {
            return;
        }
        // Saved so the final moveToPosition can restore the caller's position.
        int startPos = cursor.getPosition();
        int columnNum = cursor.getColumnCount();
        
        w.clear();
        w.setStartPosition(startingPosition);
        w.setNumColumns(columnNum);
        
        int columnType;
        if (cursor.moveToPosition(startingPosition)) {
            do {
               // allocRow fails when the window has no room. The copy then stops, and rows already
               // stored stay in the window.
               if (!w.allocRow()) break;
                
               boolean success = true;
               for (int i = 0; i < columnNum; i++) {
                  columnType = cursor.getType(i);
                  switch (columnType) {
                     case Cursor.FIELD_TYPE_NULL:
                        // startingPosition is used as the absolute row number for each put. It
                        // grows by one per row, so with start 5 the third copied row is written as
                        // row 7.
                        success = w.putNull(startingPosition, i);
                        break;
                        
                     case Cursor.FIELD_TYPE_INTEGER:
                        success = w.putLong(cursor.getLong(i), startingPosition, i);
                        break;
                     
                     case Cursor.FIELD_TYPE_FLOAT:
                        success = w.putDouble(cursor.getDouble(i), startingPosition, i);
                        break;
                        
                     case Cursor.FIELD_TYPE_BLOB:
                        byte[] blob = cursor.getBlob(i);
                        if (blob != null) {
                           success = w.putBlob(blob, startingPosition, i);
                        } else {
                           success = w.putNull(startingPosition, i);
                        }
                        break;
                        
                     case Cursor.FIELD_TYPE_STRING:
                     // Any type not matched above is stored as a string, or as null when the value
                     // is null.
                     default:
                        String string = cursor.getString(i);
                        if (string != null) {
                           success = w.putString(string, startingPosition, i);
                        } else {
                           success = w.putNull(startingPosition, i);
                        }
                        break;
                  }
                  
                  if (!success) {
                     // Drops the half-written row so the window holds no partially filled rows.
                     w.freeLastRow();
                     break;
                  }
               }
               
               startingPosition += 1;
            } while (cursor.moveToNext());
        }
        cursor.moveToPosition(startPos);
    }
}
