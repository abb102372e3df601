/*
 * Handles a tap on a row of the move-mail list by closing the open dialogs and calling
 * MailOperation.moveMail once for each selected message id. The inherited fields carry the
 * selection: selectedId is used as the account id, selectedPosition as the mailbox id, and
 * selectedIds as the messages. The tapped row index i, activity.listenerHolder and activity.group
 * go with every call.
 */
package com.htc.android.mail.activity;

import android.view.View;
import android.widget.AdapterView;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.util.DialogUtil;
import com.htc.android.mail.util.MailOperation;
import com.htc.android.mail.util.ReadScreenUtil;

class MoveMailItemClickListener extends ReadScreenUtil.ChoiceClickListener {
    final ReadThreadActivity activity;

    MoveMailItemClickListener(ReadThreadActivity readthreadactivity) {
        activity = readthreadactivity;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterview, View view, int i, long l) {
        if(DebugFlags.debugLog)
            Logger.debug("ReadThreadActivity", "click onMoveMailItem");
        DialogUtil.dismissDialogs(activity.getFragmentManager());
        // With a null selection nothing is moved, but the dialogs have already been dismissed
        // above.
        if(selectedIds != null) {
            long ids[] = selectedIds;
            int j = ids.length;
            for(int k = 0; k < j; k++) {
                long id = ids[k];
                long accountId = selectedId;
                long mailboxId = selectedPosition;
                MailOperation.moveMail(activity.appContext, accountId, id, mailboxId, activity.listenerHolder, i, activity.group);
            }

        }
    }
}
