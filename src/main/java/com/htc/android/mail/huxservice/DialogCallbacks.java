/*
 * Dialog factory that the owning activity hands to DialogUtil. createDialog builds each dialog
 * once from its numeric id, and customizeDialog refreshes the content from the owner's current
 * fields each time the dialog is shown. The buttons are wired to listeners held by the owner or
 * created here, so the button pressed decides which step of the account flow runs next. Ids that
 * are not handled give a null dialog or are left unchanged.
 */
package com.htc.android.mail.huxservice;

import android.app.Dialog;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.EditText;

import com.htc.android.mail.R;
import com.htc.android.mail.Logger;
import com.htc.android.mail.util.DialogUtil;
import com.htc.lib1.cc.app.HtcProgressDialog;
import com.htc.lib1.popup.widget.HtcAlertDialog;

class DialogCallbacks implements DialogUtil.AppDialogFragment.DialogHook {
    final HuxSetAccountBase owner;

    DialogCallbacks(HuxSetAccountBase owner) {
        this.owner = owner;
    }

    @Override
    public Dialog createDialog(int id, Bundle params) {
        Dialog dialog = null;

        // Id 1021 is the shared wait spinner that the listeners show while background work runs; a
        // touch outside cannot dismiss it.
        switch (id) {
            case 1021:
            {
                HtcProgressDialog progressDialog = new HtcProgressDialog(owner);
                dialog = progressDialog;
                progressDialog.setMessage(owner.getString(R.string.wait_progressing));
                progressDialog.setCanceledOnTouchOutside(false);
            }
                break;

            // The message set here is only initial text; customizeDialog replaces it with the
            // status and error details.
            case DialogUtil.DialogId.Unique.HUX_SERVICE_UNAVAILABLE:
                dialog = new HtcAlertDialog.Builder(owner)
                .setTitle(R.string.common_st_warning)
                .setMessage(R.string.hux_service_unavailable)
                .setPositiveButton(R.string.ok_button, owner.continueListener)
                .setCancelable(true)
                .create();
                break;

            // Restore leads to OpenExchangeSettingsListener and decline to RestoreCancelListener;
            // customizeDialog fills in the message.
            case 1026:
            {
                dialog = new HtcAlertDialog.Builder(owner)
                .setTitle(owner.getText(R.string.existed_exchange_setting))
                .setMessage(owner.getText(R.string.newExchangeAccount))
                .setCanceledOnTouchOutside(true)
                .setCancelable(true)
                .setPositiveButton(R.string.restore, owner.openExchangeSettingsListener)
                .setNegativeButton(R.string.do_not_restore, new RestoreCancelListener(this)).create();
            }
                break;

            case 1027:
            {
                // The restore view is reused across dialog instances, and a View may have only one
                // parent. It is detached from any earlier dialog first, or setView would throw
                // IllegalStateException.
                if (owner.formViews.restoreView.getParent() != null) {
                    ViewGroup vg = (ViewGroup) (owner.formViews.restoreView.getParent());
                    vg.removeView(owner.formViews.restoreView);
                }
                dialog = new HtcAlertDialog.Builder(owner)
                .setTitle(owner.getText(R.string.account_exists))
                .setView(owner.formViews.restoreView)
                .setCanceledOnTouchOutside(true)
                .setPositiveButton(R.string.restore, owner.submitPasswordListener)
                .setNegativeButton(R.string.do_not_restore, new HideKeyboardListener(this))
                .setCancelable(true).create();
            }
            break;

            default:
                break;
        }
        return dialog;
    }

    @Override
    public void customizeDialog(int id, Dialog dialog, Bundle params) {
        switch (id) {


            // Id 2001 has no case in createDialog; here only its message is refreshed from
            // owner.errorMessage.
            case 2001:
            {
                ((HtcAlertDialog) dialog).setMessage(owner.errorMessage);
            }
            break;

            case DialogUtil.DialogId.Unique.HUX_SERVICE_UNAVAILABLE:
            {
                Logger.d("HuxSetAccountBase","DialogUtil.DialogId.Unique.HUX_SERVICE_UNAVAILABLE");
                String dbg = "";
                // A negative status shows only the message. A 503 adds the error code, e.g. status
                // 503, code 7, message "Busy" gives "503 7: Busy", while 404 with "Not Found"
                // gives "404 Not Found".
                if (owner.status < 0) {
                    dbg = owner.errorMessage;
                } else {
                    if (owner.status==503) {
                        dbg = owner.status +" "+ owner.errorCode + ": " +owner.errorMessage;
                    } else {
                        dbg = owner.status+" "+ owner.errorMessage;
                    }
                }

                ((HtcAlertDialog) dialog).setMessage(
                        dbg);
            }
            break;

            case 1026:
            {
                // The restore prompt names the Exchange account of the profile that GetProfileTask
                // fetched before this dialog is shown.
                String note = owner.profileInfo.exchangeInfo.email;
                ((HtcAlertDialog) dialog).setMessage(note);
                ((HtcAlertDialog) dialog).setCanceledOnTouchOutside(false);
            }
            break;

            case 1027:
                // Each showing resets the form: the owner's email is filled in, the password is
                // cleared and the show-password box is unchecked, so no earlier input survives.
                owner.formViews.restoreEmailItem.setText(owner.email);

                EditText pwdItem = (EditText)owner.formViews.restoreView.findViewById(R.id.reset_pwd);
                pwdItem.setText("");
                ((HtcAlertDialog) dialog).setCanceledOnTouchOutside(false);
                ((HtcAlertDialog) dialog).setView(owner.formViews.restoreView);
                owner.formViews.showResetPwdCheckBox.setChecked(false);
                break;
        }
    }
}
