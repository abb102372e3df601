package com.htc.android.mail.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.os.Bundle;
import android.widget.CompoundButton;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.Logger;
import com.htc.android.mail.MailSettings;
import com.htc.android.mail.R;
import com.htc.android.mail.util.DialogUtil.AppDialogFragment.DialogHook;
import com.htc.lib1.cc.app.j;
import com.htc.lib1.popup.widget.ac;

/**
 * DialogUtil uses DialogFragment to manage our dialogs, so a dialog can be recreated on config change. <br>
 * 1. Show a dialog with showDialogFragment(fm, dialogId, args, dialogHook, ...). <br>
 *    The returned AppDialogFragment makes it possible to listen to the callbacks. <br>
 *    Listeners are not kept when the host activity is destroyed, so a recreated dialog does nothing on click
 *    until they are set again. <br>
 * 2. Implement DialogHook to create/customize the dialog manually: <br>
 *    createDialog(int dialogId, Bundle arguments) returns null to use the default dialog for the id; <br>
 *    customizeDialog(int id, Dialog dialog, Bundle arguments) is called for every created dialog. <br>
 * 3. To dismiss, use dismissDialogs(fm) or dismissDialog(fm, tag). <br>
 */

public class DialogUtil {
    /** Dialog IDs that callers name instead of a number. */
    public static final class DialogId {
        public static final class Unique {
            public static final int HUX_SERVICE_UNAVAILABLE = 1025;
        }
    }

    /**
     * DialogFragment that creates its dialog from the dialog ID.
     * Override the onCreateDialog to decide to use align to google ui or not
     *
     */
    public static class AppDialogFragment extends DialogFragment {
        public interface DialogHook {
            /**
             * Implement this callback if you want to create a dialog yourself. return null to use default dialog.
             * @param id dialog ID
             * @param arguments the argument you set when show() the dialog.
             * @return the created dialog. It might with align to google UI or not.
             */
            public Dialog createDialog(int id, Bundle arguments);

            /**
             * Implement this callback if you want to customize the created dialog yourself. this callback will called even if you create your own dialog.
             * @param id dialog ID
             * @param dialog the Dialog, it might with align to google UI or not.
             * @param arguments the argument you set when show() the dialog.
             */
            public void customizeDialog(int id, Dialog dialog, Bundle arguments);
        }

        // called when the fragment resumes
        public interface ResumeCallback {
            public void onResumed();
        }

        private static String dialogIdKey = "dialogId";
        private OnClickListener positiveListener = null;
        private OnClickListener negativeListener = null;
        private OnCancelListener cancelListener = null;
        private OnDismissListener dismissListener = null;
        private OnClickListener extraListener = null;

        private DialogHook dialogHook = null;

        private ResumeCallback resumeCallback = null;

        /**
         * create an AppDialogFragment and show it
         *
         * @param fm the FragmentManager, usually you should  us the onclick listener to call this API
         * @param dialogId the dialog ID.
         * @param args arguments the arguments passed to callbacks.
         * @param dialogHook to create/customize the dialog with customized code.
         * @param positiveListener the listener for positive button.
         * @param negativeListener  the listener for negative button.
         * @param cancelListener the listener called on cancel.
         * @param dismissListener the listener called on dismiss.
         * @param extraListener the listener usually controlled by dialog type. e.g. item select listener for a list dialog
         * @param tag unique ID for this fragment. used to avoid duplicate create. if null, it will be "dialog_tag".
         * @param cancelable whether cancelable or not
         * @return the AppDialogFragment
         *
         * @see also DialogFragment.show(FragmentManager, String)
         */
        public static AppDialogFragment show(FragmentManager fm, int dialogId, Bundle args,
                DialogHook dialogHook, OnClickListener positiveListener, OnClickListener negativeListener,
                OnCancelListener cancelListener, OnDismissListener dismissListener, OnClickListener extraListener,
                String tag, boolean cancelable) {
            // The dialog ID travels inside the arguments bundle so that a fragment recreated by
            // the system after a config change can rebuild the same dialog; the listeners and hook
            // are plain fields and come back null.
            AppDialogFragment dialogFragment = new AppDialogFragment();
            if (args == null) args = new Bundle();
            // Every show() without a tag shares "dialog_tag", so dismissDialog(fm, null) and
            // isDialogShowing(fm) find the most recent of them.
            if (tag == null) tag = "dialog_tag";
            // This overwrites any "dialogId" entry the caller put in args, and mutates the
            // caller's bundle rather than a copy.
            args.putInt(dialogIdKey, dialogId);

            dialogFragment.setArguments(args);
            dialogFragment.setDialogHook(dialogHook);
            dialogFragment.setPositiveListener(positiveListener);
            dialogFragment.setNegativeListener(negativeListener);
            dialogFragment.setCancelListener(cancelListener);
            dialogFragment.setDismissListener(dismissListener);
            dialogFragment.setExtraListener(extraListener);
            // Set before show() so the dialog is created with the right cancelable state.
            dialogFragment.setCancelable(cancelable);
            dialogFragment.show(fm, tag);
            return dialogFragment;
        }
        @Override
        public void show(FragmentManager fm, String tag) {
        	// Showing after the host saved its state throws IllegalStateException; it is logged
        	// and dropped, so in that case no dialog appears and the returned fragment is never
        	// added.
        	try	{
        		super.show(fm, tag);	
        	} catch(IllegalStateException e) {	
        		Logger.error("TAG", "Dialog ShowFragment after onSaveInstanceState(), we catch this exception because we don't care about the state", e);
        	}        	
        }
 
        /**
         * override function to create dialog
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Arguments are never null here because show() always sets a bundle; a fragment built
            // another way without arguments would fail on the next line.
            Bundle arguments = getArguments();
            int id = arguments.getInt(dialogIdKey);
            // Only IDs 2019 and 2023 have a platform version; any other ID with this flag set gets
            // a null dialog unless the hook supplies one.
            boolean alignToGoogle = arguments.getBoolean("align_ui_to_google", false);
            Dialog dialog = null;
            if (dialogHook != null) {
                // A non-null dialog from the hook wins; the default builders run only when it
                // returns null.
                dialog = dialogHook.createDialog(id, arguments);
            }

            if (dialog == null) {
                if(alignToGoogle) {
                    dialog = DialogUtil.createPlatformDialog(getActivity(), id, arguments, positiveListener, negativeListener, extraListener);
                } else {
                    // The default builders return null for IDs below 2000, IDs with no case, and
                    // cases that need args when args is null.
                    dialog = (Dialog) DialogUtil.createHtcAlertDialog(getActivity(), id, arguments, positiveListener, negativeListener, extraListener);
                }
            }
            // Called after both the hook and default paths, so the hook may receive a null dialog.
            if (dialogHook != null) dialogHook.customizeDialog(id, dialog, arguments);
            // Runs last, so its title and message changes override anything the hook set for IDs
            // 2006, 2008, 2009, 2010 and 2012.
            DialogUtil.decorateDialog(getActivity().getApplicationContext(), id, dialog, arguments);
            return dialog;
        }

        @Override
        public void onResume() {
            // Runs before super.onResume(), so the callback sees the fragment before the framework
            // resume work.
            if (resumeCallback != null) {
                resumeCallback.onResumed();
            }

            super.onResume();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // The caller's listener runs before the framework removes the fragment.
            if(dismissListener!=null) dismissListener.onDismiss(dialog);
            super.onDismiss(dialog);
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Cancel is reported first; the dialog will also be dismissed, so a dismiss listener
            // fires after this.
            if(cancelListener!=null) cancelListener.onCancel(dialog);
            super.onCancel(dialog);
        }

        public void setDialogHook(DialogHook dialogHook) {
            this.dialogHook = dialogHook;
        }

        public void setResumeCallback(ResumeCallback resumeCallback) {
            this.resumeCallback = resumeCallback;
        }
        public void setPositiveListener(OnClickListener mPositiveListener) {
            this.positiveListener = mPositiveListener;
        }

        public void setNegativeListener(OnClickListener mNegativeListener) {
            this.negativeListener = mNegativeListener;
        }

        public void setCancelListener(OnCancelListener mCancelListener) {
            this.cancelListener = mCancelListener;
        }

        public void setDismissListener(OnDismissListener mDismissListener) {
            this.dismissListener = mDismissListener;
        }
        
        public void setExtraListener(OnClickListener mExtraListener) {
            this.extraListener = mExtraListener;
        }
    }

    /**
     * create a HTC style dialog using default parameter
     *
     * @param activity the activity
     * @param id the dialog ID.
     * @param argument the arguments passed to callbacks.
     * @return the created dialog, or null if the ID is not handled
     */
    public static ac createHtcAlertDialog(Activity activity, int id, Bundle argument) {
        return createHtcAlertDialog(activity, id, argument, null, null, null);
    }
    public static ac createHtcAlertDialog(Activity activity, int id, Bundle argument, OnClickListener positiveListener) {
        return createHtcAlertDialog(activity, id, argument, positiveListener, null, null);
    }

    /**
     * Builds the library-styled dialog for a known ID; returns null when the ID is below 2000 or
     * has no case here, including 2017, 2020 and 2022.
     */
    public static ac createHtcAlertDialog(Activity activity, int dialogId, Bundle args,
                                OnClickListener positiveListener, OnClickListener negativeListener, OnClickListener extraListener){
        ac f = null;
        // dialog IDs handled here start at 2000
        if (dialogId < 2000) return null;
        // Texts are loaded from the application context, while the builder itself needs the
        // activity for its window.
        final Context context = activity.getApplicationContext();

        switch (dialogId){
            case 2001:
                f = new ac.a_2(activity)
                        .a(context.getText(R.string.account_no_network_access_title))
                        .b(context.getString(R.string.account_no_network_access))
                        .a(R.string.settings_label, new SettingsClickListener(activity))
                        .b(R.string.cancel_string, null).a(true).b();
                break;

            case 2002:
                f= new ac.a_2(activity)
                        .a(context.getText(R.string.common_st_warning))
                        .b(context.getString(R.string.ReadOnlySD))
                        .a(R.string.ok_button, null).a(true).b();
                break;

            case 2003:
                f = new ac.a_2(activity)
                        .a(context.getText(R.string.common_st_warning))
                        .b(context.getString(R.string.share_sdcard))
                        .a(R.string.ok_button, null).a(true).b();
                break;

            case 2004:
                f = new ac.a_2(activity)
                                    .a(context.getText(R.string.common_st_warning))
                                    .b(context.getString(R.string.InsertSD))
                                    .a(R.string.ok_button, null)
                                    .a(true).b();
                break;

            case 2005:
                f = new ac.a_2(activity)
                                    .a(context.getText(R.string.InsertSDForZip))
                                    .b(context.getString(R.string.open_zip_no_sd_warning_message))
                                    .a(R.string.ok_button, null)
                                    .a(true).b();
                break;

            case 2006:
                // Cases that read from args leave the result null when args is null.
                if(null!=args){
                    String fileName = args.getString("attachName");
                    f= new ac.a_2(activity).a(fileName).b(R.string.file_corrupted)
                                .a(R.string.ok_button, null).a(true).b();
                }
                break;

            case 2007:
                f = new ac.a_2(activity)
                                    .a(context.getText(R.string.common_st_warning))
                                    .b(context.getText(R.string.storage_not_enough))
                                    .a(R.string.ok_button, null)
                                    .a(true).b();
                break;
            case 2008: {
                f = new ac.a_2(activity).a(R.string.ok_button, positiveListener)
                                    .b(R.string.cancel_string, null)
                                    .a(R.string.common_st_warning)
                                    .b(R.string.attach_missing).a(true).b();
                break;
            }
            case 2009: {
                if (null != args) {
                    String fileName = args.getString("attachName");
                    f = new ac.a_2(activity).a(R.string.ok_button, positiveListener)
                                        .b(R.string.cancel_string, null)
                                        .a(fileName)
                                        .b(R.string.attachs_missing_remove)
                                        .a(true).b();
                }
                break;
            }

            case 2010:
                if(null!=args){
                    String fileName = args.getString("fileName");
                    String msg = context.getString(R.string.Import) + " " + fileName + " " + context.getString(R.string.IsToContact);
                    f= new ac.a_2(activity).a(context.getText(R.string.dlg_info)).b(msg)
                                .a(R.string.ok_button, positiveListener).b(R.string.cancel_string, null)
                                .a(true).b();
                }
                break;

            case 2011:{
                f= new ac.a_2(activity).a(context.getText(R.string.dlg_info))
                                .b(R.string.EmailAddrExist).b(R.string.cancel_string, negativeListener)
                                .a(R.string.ok_button, positiveListener)
                                .a(true).b();
                }
                break;

            case 2012: {
                if (null != args) {
                    String subjectText = args.getString("subjectText");
                    // A missing "account_id" falls back to -1 and the result is passed unchecked
                    // to AccountCheckedListener, which skips accounts that are null.
                    long accountId = args.getLong("account_id", -1);
                    final Account account = AccountPool.AccountPoolInstance.getAccountById(
                            context, Long.valueOf(accountId));
                    // Ticking the box changes the notify flag of the account, or of every account
                    // for the combined one.
                    final CompoundButton.OnCheckedChangeListener checkedListener = new AccountCheckedListener(
                            account, context);

                    f= new ac.a_2(activity).a(subjectText)
                                .b(context.getString(R.string.DelMail))
                                .a(context.getString(R.string.deleteMailConfirmCheckBox),
                                        account != null && account.getDeleteFromServer() == 0, checkedListener, true)
                                .a(R.string.ok_button, positiveListener)
                                .b(R.string.cancel_string, null)
                                .a(true).b();
                }
                break;
            }
            case 2013:
                f= new ac.a_2(activity).a(context.getText(R.string.common_st_warning))
                            .b(context.getString(R.string.htc_search_svr_mail_not_support_operation))
                            .a(R.string.ok_button, null).a(true).b();
                break;
            case 2014:
                f= new ac.a_2(activity).a(R.string.htc_mail_app)
                                .b(R.string.htc_search_svr_mail_empty_desc)
                                .a(R.string.ok_button, positiveListener)
                                .b();
                break;
            case 2015: {
                if (null != args) {
                    String subjectText = args.getString("subjectText");
                    long accountId = args.getLong("account_id",-1);
                    final Account account = AccountPool.AccountPoolInstance.getAccountById(context,
                            Long.valueOf(accountId));
                    // Same as 2012 but with AccountSwitchListener as the checkbox handler.
                    final CompoundButton.OnCheckedChangeListener checkedListener = new AccountSwitchListener(account,
                            context);

                    f= new ac.a_2(activity).a(subjectText)
                                    .b(context.getString(R.string.deleteMailConfirm))
                                    .a(context.getString(R.string.deleteMailConfirmCheckBox),
                                        account != null && account.getDeleteFromServer() == 0, checkedListener, true)
                                    .a(R.string.ok_button, positiveListener)
                                    .b(R.string.cancel_string, null)
                                    .a(true).b();
                }
                break;
            }

            case 2016:
                f= new ac.a_2(activity)
                                .a(R.string.application)
                                .b(R.string.application_not_available)
                                .a(R.string.ok_button, null).b();
                break;

            case 2018:
                f= new ac.a_2(activity).a(R.string.ok_button, null)
                                .a(R.string.compose_stop_sending_mail)
                                .b(R.string.compose_network_service_unavailable)
                                .a(true).b();
                break;


            case 2019: {
                f= new ac.a_2(activity).a(R.string.Delete)
                            .b(context.getString(R.string.delelAccount))
                            .b(R.string.cancel_string, null)
                            .a(R.string.ok_button, positiveListener)
                            .a(true).b();
                break;
            }

            case 2021: {
                // The progress dialog is returned as ac only because j is assignable to it; it is
                // made non-cancelable so verification cannot be aborted by the user.
                j progressDialog = new j(activity);
                f = progressDialog;
                progressDialog.a(activity
                        .getString(R.string.account_detail_verify_account));
                progressDialog.b(true);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                break;
            }

            case 2023:
                if (null != args) {
                    String title = args.getString("title");
                    CharSequence[] texts = args.getCharSequenceArray("item_text_array");
                    int defaultItem 	 = 	args.getInt("default_item_index", 0);
                    f= new ac.a_2(activity).a(title)
                                .a(texts,defaultItem,extraListener)
                                .b(R.string.cancel_string, null)
                                .a(true).b();
                }
                break;

            case 2024: {
                if (null != args) {
                    String tile = args.getString("title");
                    String message = args.getString("message");
                    String positiveButtonText = args.getString("POSITIVE_BUTTON_TEXT");
                    ac.a_2 dialogBuilder = new ac.a_2(
                            activity);
                    // A null title falls back to the generic warning string, and a null button
                    // text falls back to OK.
                    if (null == tile) {
                        dialogBuilder.a(R.string.common_st_warning);
                    } else {
                        dialogBuilder.a(tile);
                    }
                    dialogBuilder.b(message);
                    if (null == positiveButtonText) {
                        dialogBuilder.a(R.string.ok_button,positiveListener);
                    } else {
                        dialogBuilder.a(positiveButtonText,positiveListener);
                    }
                    f = dialogBuilder.b();
                }
                break;
            }

            case 2025: {
                if (null != args) {
                    String tile = args.getString("title");
                    String message = args.getString("message");
                    String positiveButtonText = args.getString("POSITIVE_BUTTON_TEXT");
                    String negativeButtonText = args.getString("NEGATIVE_BUTTON_TEXT");
                    ac.a_2 dialogBuilder = new ac.a_2(
                            activity);
                    if (null == tile) {
                        dialogBuilder.a(R.string.common_st_warning);
                    } else {
                        dialogBuilder.a(tile);
                    }
                    dialogBuilder.b(message);
                    if (null == positiveButtonText) {
                        dialogBuilder.a(R.string.ok_button,positiveListener);
                    } else {
                        dialogBuilder.a(positiveButtonText,positiveListener);
                    }
                    if (null == negativeButtonText) {
                        dialogBuilder.b(R.string.cancel_string, negativeListener);
                    } else {
                        dialogBuilder.b(negativeButtonText, negativeListener);
                    }
                    f = dialogBuilder.b();
                }
                break;
            }

            case 2026: {
                if (null != args) {
                    String tile = args.getString("title");
                    String message = args.getString("message");
                    String positiveButtonText = args.getString("POSITIVE_BUTTON_TEXT");
                    String negativeButtonText = args.getString("NEGATIVE_BUTTON_TEXT");

                    // Unlike 2024 and 2025, null title or button text is passed straight to the
                    // builder with no fallback.
                    f = new ac.a_2(activity)
                                        .a(tile)
                                        .b(message)
                                        .a(positiveButtonText, positiveListener)
                                        .b(negativeButtonText, negativeListener)
                                        .b();
                    // Keeps the dialog open on outside taps, so only the two buttons close it.
                    f.setCanceledOnTouchOutside(false);
                }
                break;
            }

            case 2027:{
                if(null!=args){
                    String message = args.getString("message");
                    j progressDialog = new j(activity);
                    f=progressDialog;

                    progressDialog.a(message);
                    progressDialog.setCanceledOnTouchOutside(false);
                }
                break;
            }

            case 2028: {
                f = new ac.a_2(activity)
                                    .a(context.getText(R.string.common_st_warning))
                                    .b(context.getString(R.string.open_apk_no_sd_warning_message))
                                    .a(R.string.ok_button, null).a(true).b();
                break;
            }

            case 2029: {
                if (null != args) {
                    String message = args.getString("message");
                    f= new ac.a_2(activity)
                                    .a(R.string.storage_full).b(message)
                                    .a(R.string.settings_label, positiveListener)
                                    .b(R.string.cancel_string, negativeListener).b();
                }
                break;
            }

            case 2030: {
                if (null != args) {
                    String message = args.getString("message");
                    // Read but unused by this case; 2031 shows it instead.
                    String serverMessage = args.getString("server_message");
                    ac.a_2 dialogBuilder = new ac.a_2(
                            activity);
                    dialogBuilder.a(R.string.authentication_fail_title);

                    dialogBuilder.b(message);
                    // OK is wired to the negative listener; the positive slot holds the detail
                    // button, added only when positiveListener is set.
                    dialogBuilder.b(R.string.ok_button, negativeListener);
                    if (positiveListener != null) {
                        dialogBuilder.a(R.string.view_detail_button, positiveListener);
                    }
                    f = dialogBuilder.b();
                }
                break;
            }

            case 2031: {
                if (null != args) {
                    String serverMessage = args.getString("server_message");
                    f= new ac.a_2(activity)
                                        .a(context.getText(R.string.error_message_details))
                                        .b(serverMessage).a(R.string.ok_button, positiveListener)
                                        .b();
                }
                break;
            }

            case 2032:
                f= new ac.a_2(activity)
                            .a(R.string.ok_button, null)
                            .a(R.string.auth_two_step_title)
                            .b(R.string.auth_two_step_content)
                            .a(true)
                            .b();
                break;

            case 2033: {
                if (null != args) {
                    String[] permissions = args.getStringArray("permission_desired");
                    ac.a_2 b = new ac.a_2(
                            activity);
                    b.a(R.string.htc_mail_app);
                    b.b(PermissionUtils.generateInformationDialogBody(activity, permissions));
                    b.a(R.string.va_ok, positiveListener);
                    f = b.b();
                }
                break;
            }
            case 2034: {
                if (null != args) {
                    String[] permissions = args.getStringArray("permission_desired");
                    ac.a_2 b = new ac.a_2(
                            activity);
                    b.a(R.string.htc_mail_app);
                    b.b(PermissionUtils.generateGotoSettingRationalBody(activity, permissions));
                    b.a(R.string.settings_label, positiveListener);
                    b.b(R.string.dialog_close, negativeListener);
                    f = b.b();
                }
                break;
            }
        }
        return f;
    }

    /**
     * create a platform style dialog using default parameter
     *
     * @param activity the activity
     * @param dialogId the dialog ID.
     * @param args the arguments passed to callbacks.
     * @return the created dialog, or null if the ID is not handled
     */
    public static AlertDialog createPlatformDialog(Activity activity, int dialogId, Bundle args,
            android.content.DialogInterface.OnClickListener positiveListener, android.content.DialogInterface.OnClickListener negativeListener,
            android.content.DialogInterface.OnClickListener extraListener) {

        // Returns null below 2000 and for every ID except 2019 and 2023.
        if (dialogId < 2000) return null;
        AlertDialog f = null;
        final Context context = activity.getApplicationContext();
        switch (dialogId) {
            case 2019:
                // The themed wrapper applies the Preference style to the platform dialog.
                f = new AlertDialog.Builder(new android.view.ContextThemeWrapper(activity, R.style.Preference))
                            .setTitle(context.getString(R.string.Delete))
                            .setMessage(context.getString(R.string.delelAccount))
                            .setNegativeButton(R.string.cancel_string, null)
                            .setPositiveButton(R.string.ok_button, positiveListener)
                            .setCancelable(true).create();
                break;

            case 2023:
                if (null != args) {
                    String title = args.getString("title");
                    CharSequence[] texts = args.getCharSequenceArray("item_text_array");
                    int defaultItem 	 = 	args.getInt("default_item_index", 0);
                    f= new AlertDialog.Builder(new android.view.ContextThemeWrapper(activity, R.style.Preference))
                                .setTitle(title)
                                .setSingleChoiceItems(texts,defaultItem,extraListener)
                                .setNegativeButton(R.string.cancel_string, null)
                                .setCancelable(true).create();
                }
                break;
        }
        return f;
    }
    /**
     * Decorate the dialog created by default method.
     *
     * @param context the context
     * @param id the dialog ID.
     * @param dialog the dialog created. it may be platform dialog or our dialog.
     * @param argument the arguments passed to callbacks.
     */
    public static void decorateDialog(Context context, int id, Dialog dialog, Bundle argument){
        // A null dialog from the builders is tolerated; every case below casts to ac, so a
        // platform or hook dialog for these IDs would throw ClassCastException.
        if (null == dialog) return;
        switch (id){
            case 2010: {
                // Recomputes the same message 2010 was built with, so the text matches current
                // args after recreation; argument must not be null here.
                String fileName = argument.getString("fileName");
                String msg = context.getString(R.string.Import) + " " + fileName + " " + context.getString(R.string.IsToContact);
                ((ac)dialog).a(msg);
                break;
            }

            case 2008:{
                String fileName;
                int msgResId;
                // A batch download shows a generic "all files" title and message instead of one
                // file name.
                if(!argument.getBoolean("isBatchDownloadAttach", false)) {
                    fileName = argument.getString("attachName");
                    msgResId  = R.string.attach_missing;
                } else {
                    fileName = context.getString(R.string.all_attached_files);
                    msgResId = R.string.all_attached_missing;
                }
                String msg = (String)context.getText(msgResId);
                ((ac)dialog).setTitle(fileName);
                ((ac)dialog).a(msg);
                break;
            }
            case 2006:
            case 2009:
                String fileName = argument.getString("attachName");
                ((ac)dialog).setTitle(fileName);
                break;

            case 2012:{
                String subjectText = argument.getString("subjectText");
                ((ac)dialog).setTitle(subjectText);

            }
            break;
        }
    }

    /**
     * show DialogFragment
     *
     * @param fm the FragmentManager, usually you should  us the onclick listener to call this API
     * @param dialogId the dialog ID.
     * @param args arguments the arguments passed to callbacks.
     * @param dialogHook to create/customize the dialog with customized code.
     * @param positiveListener the listener for positive button.
     * @param negativeListener  the listener for negative button.
     * @param cancelListener the listener called on cancel.
     * @param dissmissListener the listener called on dissmiss.
     * @param cancelable whether cancelable or not
     * @return the AppDialogFragment
     */
	public static AppDialogFragment showDialogFragment(FragmentManager fm,
			int dialogId, Bundle args, DialogHook dialogHook,
			OnClickListener positiveListener, OnClickListener nagativeListener,
			OnCancelListener cancelListener, OnDismissListener dissmissListener,
			boolean cancelable) {
		// The nine-argument form always uses "dialog_tag" and no extra listener.
		return AppDialogFragment.show(fm, dialogId, args, dialogHook,
                positiveListener, nagativeListener, cancelListener, dissmissListener, null, "dialog_tag", cancelable);
	}

    /**
     * show DialogFragment
     *
     * @param fm the FragmentManager, usually you should  us the onclick listener to call this API
     * @param dialogId the dialog ID.
     * @param args arguments the arguments passed to callbacks.
     * @param dialogHook to create/customize the dialog with customized code.
     * @param positiveListener the listener for positive button.
     * @param negativeListener  the listener for negative button.
     * @param cancelListener the listener called on cancel.
     * @param dissmissListener the listener called on dissmiss.
     * @return the AppDialogFragment
     */
	public static AppDialogFragment showDialogFragment(FragmentManager fm,
			int dialogId, Bundle args, DialogHook dialogHook,
			OnClickListener positiveListener, OnClickListener nagativeListener,
			OnCancelListener cancelListener, OnDismissListener dissmissListener) {
		return showDialogFragment(fm, dialogId, args, dialogHook,
                positiveListener, nagativeListener, cancelListener, dissmissListener, true);
	}

    /**
     * show DialogFragment
     *
     * @param fm the FragmentManager, usually you should  us the onclick listener to call this API
     * @param dialogId the dialog ID.
     * @param args arguments the arguments passed to callbacks.
     * @param dialogHook to create/customize the dialog with customized code.
     * @param positiveListener the listener for positive button.
     * @param negativeListener  the listener for negative button.
     * @param cancelListener the listener called on cancel.
     * @return the AppDialogFragment
     */
	public static AppDialogFragment showDialogFragment(FragmentManager fm,
			int dialogId, Bundle args, DialogHook dialogHook,
			OnClickListener positiveListener, OnClickListener nagativeListener,
			OnCancelListener cancelListener) {
		return showDialogFragment(fm, dialogId, args, dialogHook,
                positiveListener, nagativeListener, cancelListener, null, true);
	}

    /**
     * show DialogFragment
     *
     * @param fm the FragmentManager, usually you should  us the onclick listener to call this API
     * @param dialogId the dialog ID.
     * @param args arguments the arguments passed to callbacks.
     * @param dialogHook to create/customize the dialog with customized code.
     * @param positiveListener the listener for positive button.
     * @param negativeListener  the listener for negative button.
     * @return the AppDialogFragment
     */
	public static AppDialogFragment showDialogFragment(FragmentManager fm,
			int dialogId, Bundle args, DialogHook dialogHook,
			OnClickListener positiveListener, OnClickListener nagativeListener) {
		return showDialogFragment(fm, dialogId, args, dialogHook,
                positiveListener, nagativeListener, null, null, true);
	}

    /**
     * show DialogFragment
     *
     * @param fm the FragmentManager, usually you should  us the onclick listener to call this API
     * @param dialogId the dialog ID.
     * @param args arguments the arguments passed to callbacks.
     * @param dialogHook to create/customize the dialog with customized code.
     * @param positiveListener the listener for positive button.
     * @return the AppDialogFragment
     */
	public static AppDialogFragment showDialogFragment(FragmentManager fm,
			int dialogId, Bundle args, DialogHook dialogHook,
			OnClickListener positiveListener) {
		return showDialogFragment(fm, dialogId, args, dialogHook,
                positiveListener, null, null, null, true);
	}

    /**
     * show DialogFragment
     *
     * @param fm the FragmentManager, usually you should  us the onclick listener to call this API
     * @param dialogId the dialog ID.
     * @param args arguments the arguments passed to callbacks.
     * @param dialogHook to create/customize the dialog with customized code.
     * @param cancelable whether cancelable or not
     * @return the AppDialogFragment
     */
	public static AppDialogFragment showDialogFragment(FragmentManager fm,
			int dialogId, Bundle args, DialogHook dialogHook, boolean cancelable) {
		return showDialogFragment(fm, dialogId, args, dialogHook,
                null, null, null, null, cancelable);
	}

    /**
     * show DialogFragment
     *
     * @param fm the FragmentManager, usually you should  us the onclick listener to call this API
     * @param dialogId the dialog ID.
     * @param args arguments the arguments passed to callbacks.
     * @param dialogHook to create/customize the dialog with customized code.
     * @return the AppDialogFragment
     */
	public static AppDialogFragment showDialogFragment(FragmentManager fm,
			int dialogId, Bundle args, DialogHook dialogHook) {
		return showDialogFragment(fm, dialogId, args, dialogHook,
                null, null, null,null,true);
	}

    /**
     * show DialogFragment
     *
     * @param fm the FragmentManager, usually you should  us the onclick listener to call this API
     * @param dialogId the dialog ID.
     * @param args arguments the arguments passed to callbacks.
     * @param dialogHook to create/customize the dialog with customized code.
     * @param positiveListener the listener passed to the dialog as its extra listener.
     * @param tag unique ID for this fragment. used to avoid duplicate create. if null, it will be "dialog_tag".
     * @return the AppDialogFragment
     */
	public static AppDialogFragment showDialogFragment(FragmentManager fm,
			int dialogId, Bundle args, DialogHook dialogHook,
			OnClickListener positiveListener, String tag) {
		// The listener given as positiveListener is passed in the extra slot, used for item clicks
		// such as list dialog 2023, not for a button.
		return AppDialogFragment.show(fm, dialogId, args, dialogHook, null,
				null, null, null, positiveListener, tag, true);
	}

    /**
     * show DialogFragment
     *
     * @param fm the FragmentManager, usually you should  us the onclick listener to call this API
     * @param dialogId the dialog ID.
     * @param args arguments the arguments passed to callbacks.
     * @param dialogHook to create/customize the dialog with customized code.
     * @param cancelListener the listener called on cancel.
     * @param tag unique ID for this fragment. used to avoid duplicate create. if null, it will be "dialog_tag".
     * @return the AppDialogFragment
     */
	public static AppDialogFragment showDialogFragment(FragmentManager fm,
			int dialogId, Bundle args, DialogHook dialogHook,
			OnCancelListener cancelListener, String tag) {
		return AppDialogFragment.show(fm, dialogId, args, dialogHook, null,
				null, cancelListener, null, null, tag, true);
	}

    /**
     * dismiss DialogFragment
     *
     * @param fm the FragmentManager
     * @return whether the dialog is dismissed.
     */
	public static boolean dismissDialogs(FragmentManager fm) {
		// Both lookups always run, so neither tag is skipped when the first dismisses something.
		boolean success1 = dismissDialog(fm, null);
		boolean success2 = dismissDialog(fm, "network_dialog_tag");
		return success1 || success2;
	}

    /**
     * dismiss DialogFragment
     *
     * @param fm the FragmentManager
     * @param tag unique ID to locate fragment on manager
     * @return whether the dialog is dismissed.
     */
	public static boolean dismissDialog(FragmentManager fm, String tag) {
		if (tag == null) {
			tag = "dialog_tag";
		}

		// The cast throws ClassCastException if another kind of fragment holds this tag.
		AppDialogFragment dialogFragment = (AppDialogFragment) fm
                .findFragmentByTag(tag);
		if (dialogFragment != null) {
			// Allows state loss so dismissal works even after the host saved its state.
			dialogFragment.dismissAllowingStateLoss();
			return true;
		} else if (MailSettings.debugLog) {
			Logger.debug("DialogUtil", "removeDialogFragment> dialogFragment is null. tag = " + tag);
		}

		return false;
	}

    /**
     * check whether the dialog is showing
     *
     * @param fm the FragmentManager
     * @return whether the dialog is showing
     */
    public static boolean isDialogShowing(FragmentManager fm) {
        return isDialogShowing(fm, null);
    }

    /**
     * check whether the dialog is showing
     *
     * @param fm the FragmentManager
     * @param tag unique ID to locate fragment on manager
     * @return whether the dialog is showing
     */
    @SuppressWarnings({ "deprecation" })
    public static boolean isDialogShowing(FragmentManager fm, String tag) {
        if (tag == null) {
            tag = "dialog_tag";
        }

        AppDialogFragment dialogFragment = (AppDialogFragment)fm.findFragmentByTag(tag);
        // isAdded() rather than the dialog's own showing state, so a fragment that is added but
        // whose window is hidden still counts.
        return dialogFragment != null ? dialogFragment.isAdded() : false;
    }
}
