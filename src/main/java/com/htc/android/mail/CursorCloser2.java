/*
 * Runnable that closes the given MatrixCursor when run. A null or already closed cursor is
 * skipped, so a second run does nothing.
 */
package com.htc.android.mail;

import android.database.MatrixCursor;

class CursorCloser2 implements Runnable {

    final MultipleActivitiesMain.LoadDropListTask owner;
final MatrixCursor cursor;
    CursorCloser2(MultipleActivitiesMain.LoadDropListTask loaddroplisttask, MatrixCursor matrixcursor) {
        super();
        owner = loaddroplisttask;
        cursor = matrixcursor;
    }

    @Override
    public void run() {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

}
