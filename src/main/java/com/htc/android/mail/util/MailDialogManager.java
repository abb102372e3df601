/*
 * Keeps a map from each shown dialog to an optional caller-chosen id, so a dialog with a given id
 * is shown at most once and groups of dialogs can be dismissed later. showDialogUnique shows
 * through createAndShow, which attaches a DialogDismissListener holding this manager and records
 * the dialog before show(). The dismiss methods walk the map's key set and remove each dismissed
 * entry through the iterator. Ids are either Integer codes or "tag:accountId" strings, the latter
 * matched by isLoginFailedDialogFor.
 */
package com.htc.android.mail.util;

import android.content.DialogInterface;

import com.htc.android.mail.Logger;
import com.htc.android.mail.MailSettings;
import com.htc.lib1.popup.widget.ac;

import java.util.HashMap;
import java.util.Iterator;

public class MailDialogManager {
    private HashMap<DialogInterface, Object> dialogs = new HashMap<DialogInterface, Object>();

    public static ac showDialog(MailDialogManager dialogMgr, ac.a_2 builder) {
        return showDialogUnique(dialogMgr, builder, null);
    }
    /**
     * Returns null without showing anything when diagId is already tracked. A null diagId skips
     * the check, so several id-less dialogs can be open at once. With no manager, the dialog comes
     * from builder.c() and is neither tracked nor given the dismiss listener.
     */
    public static ac showDialogUnique(MailDialogManager dialogMgr, ac.a_2 builder, Object diagId) {
        ac dialog = null;
        if (dialogMgr != null) {
            if (diagId != null && dialogMgr.isTracked(diagId)) {
                return null;
            }
            dialog = dialogMgr.createAndShow(builder, diagId);
        } else {
            dialog = builder.c();
        }
        return dialog;
    }
    
    public ac createAndShow(ac.a_2 builder, Object id) {
        // The dialog is tracked before show() is called, so isTracked already reports its id once
        // this method returns.
        ac dialog = builder.b();
        dialog.setOnDismissListener(new DialogDismissListener(this));
        trackDialog(dialog, id);
        dialog.show();
        return dialog;
    }

    public void trackDialog(DialogInterface dialog, Object id) {
        if (dialogs != null)
            dialogs.put(dialog, id);
    }

    /**
     * containsValue compares ids with equals across all entries, so Integer 201 and String "201"
     * count as different ids.
     */
    public boolean isTracked(Object id) {
        return dialogs != null ? dialogs.containsValue(id) : false;
    }
    
    public void untrackDialog(DialogInterface dialog) {
        if (dialogs != null)
            dialogs.remove(dialog);
    }

    public void dismissAll() {
        if (dialogs != null) {
            Iterator<DialogInterface> iterator = dialogs.keySet().iterator();
            DialogInterface di;

            while (iterator.hasNext()) {
                di = iterator.next();
                if (di != null) {
                    di.dismiss();
                    // Removing through the iterator rather than the map lets the loop shrink the
                    // map while walking it.
                    iterator.remove();
                }
            }
        }
    }

    public void dismissNoneNeededDialogs(long accountId) {
        if (MailSettings.debugLog) {
            Logger.log("MailDialogManager", "dismissNoneNeedDialog accountId=" + accountId);
        }
        if (dialogs != null) {
            Iterator<DialogInterface> iterator = dialogs.keySet().iterator();
            DialogInterface di;
            Object id;
            boolean remove;
            while (iterator.hasNext()) {
                di = iterator.next();
                if (di != null) {
                    id = dialogs.get(di);
                    
                    remove = false;
                    // Integer ids 200, 201, 202 and 215 are dismissed whatever accountId is. Any
                    // other id falls through to the login-failed check, so "dialog_login_failed:7"
                    // goes for accountId 7 but stays for 8.
                    if (id instanceof Integer) {
                        int dialogId = (Integer)id;
                        // numeric dialog ids that are always dismissed
                        if (dialogId == 200
                                || dialogId == 201
                                || dialogId == 202
                                || dialogId == 215) {
                            remove = true;
                        }
                    }
                    if (!remove) {
                        remove = isLoginFailedDialogFor(id, accountId);
                    }
                    
                    if (remove) {
                        di.dismiss();
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * Dismiss Login-failed related dialogs for specified account
     * @param accountId Targeted accountId
     */
    public void dismissLoginFailedDialogs(long accountId) {
        if (MailSettings.debugLog) {
            Logger.log("MailDialogManager", "dismissLoginFailedDialog accountId=" + accountId);
        }

        if (dialogs != null) {
            Iterator<DialogInterface> iterator = dialogs.keySet().iterator();
            DialogInterface di;
            while (iterator.hasNext()) {
                di = iterator.next();
                if (di != null && isLoginFailedDialogFor(dialogs.get(di), accountId)) {
                    di.dismiss();
                    iterator.remove();
                }
            }
        }
    }
    
    private boolean isLoginFailedDialogFor(Object oId, long accountId) {
        boolean remove = false;
        
        if (MailSettings.debugLog)
            Logger.log("MailDialogManager" , "removeLoginFailedDialog dialogId=" 
                           + oId + " accountId= " + accountId);
        // string ids have the form "<tag>:<accountId>"
        if (oId instanceof String) {
            // split(":") on "dialog_login_failed_detail:42" yields the tag and "42", while an id
            // without a colon gives one part and never matches. For a matching tag the second part
            // must parse as a long, or Long.parseLong throws NumberFormatException.
            String[] parts = ((String)oId).split(":");
            if (parts.length >= 2) {
                boolean match = parts[0].equals("dialog_login_failed")
                        || parts[0].equals("dialog_login_failed_detail");
                                    
                if (match && Long.parseLong(parts[1]) == accountId) {
                    remove = true;
                }
            }
        }
        return remove;
    }
}
