/*
 * Builds and refreshes the compose screen's dialogs by numeric id, acting as the DialogHook for
 * DialogUtil's dialog fragment. createDialog constructs one dialog per known id from the
 * activity's strings, adapters and listeners and returns null for any other id. customizeDialog
 * then rewrites text on a dialog it is given, such as a subject-based title or an address error,
 * so text that depends on changing state stays current. Button and list actions go either to
 * listeners held by the activity or to small listener classes that keep this factory and reach the
 * activity through it.
 */
package com.htc.android.mail;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.htc.android.mail.compose.ComposeUtil;
import com.htc.android.mail.util.DialogUtil;
import com.htc.lib1.cc.app.j;
import com.htc.lib1.popup.widget.ac;
import com.htc.lib1.popup.widget.ai;
import com.htc.lib1.popup.widget.bt;
import com.htc.lib1.cc.widget.recipientblock.ReceiverList;

class ComposeDialogFactory implements DialogUtil.AppDialogFragment.DialogHook {
    /**
     * Compose screen that every dialog reads its state, strings and listeners from; listener
     * classes built here reach it as owner.activity.
     */
    final ComposeActivity activity;

    ComposeDialogFactory(ComposeActivity act) {
        this.activity = act;
    }

    /**
     * Returns a new dialog for id, or null when no case matches. fileName is empty when there is
     * no current attachment. A null args is replaced by an empty Bundle so that the cases which
     * put values into it have a bundle to write into.
     */
    @Override
    public Dialog createDialog(final int id, Bundle args) {
        String fileName = "";
        if (activity.attachment != null) fileName = activity.attachment.fileName;
        if (args == null) args = new Bundle();

        final ac dialog;
        switch (id) {
        // A cancelable dialog built from the downloading and waiting strings; its key events go to
        // the activity's dialogKeyListener.
        case 1005: {
            j progressDialog = new j(activity);
            dialog = progressDialog;
            progressDialog.setTitle(activity.getString(R.string.DLing));
            progressDialog.a(activity.getString(R.string.Waiting));
            progressDialog.b(true);
            progressDialog.setCancelable(true);
            progressDialog.setOnKeyListener(activity.dialogKeyListener);
            break;
        }
        // 1012 and 1013 differ only in their message string, and both pair ok_button with a null
        // listener.
        case 1012:
            dialog = new ac.a_2(activity)
				.a(R.string.common_st_warning)
				.b(activity.getText(R.string.compose_mail_address_invalid_msg).toString())
		        .a(R.string.ok_button, null)
				.b();
            break;
        case 1013: {
            dialog = new ac.a_2(activity)
				.a(R.string.common_st_warning)
				.b(activity.getText(R.string.mail_too_large).toString())
		        .a(R.string.ok_button, null)
				.b();
            break;
		}
        // ok_button is paired with attachMissingDialogClick and cancel_string with null, so only
        // the first choice reaches the activity.
        case 1014: {
            dialog = new ac.a_2(activity)
				.a(R.string.error)
				.b(R.string.attachs_missing_continue)
		        .b(R.string.cancel_string, null)
		        .a(R.string.ok_button, activity.attachMissingDialogClick)
				.a(true)
				.b();
            break;
        }
        // The title falls back to compose_discard_title when the subject is empty; customizeDialog
        // repeats this because the subject can change after the dialog exists.
        case 1015: {
            String title = activity.subjectText.getText().toString();
            if (title.equals("")) {
                title = activity.getText(R.string.compose_discard_title).toString();
            }
            dialog = new ac.a_2(activity)
	            .a(title)
	            .b(activity.getText(R.string.compose_discard_dialog).toString())
	            .c(R.string.ok_button, new DiscardOkClickListener(this))
	            .b(R.string.cancel_string,new DiscardCancelListener(this) )
	            .a(true)
	            .b();
            break;
        }
        // Save goes to SaveDraftOkClickListener, cancel to the no-op SaveDraftCancelListener, and
        // compose_resend to ResendClickListener; the title uses the same empty-subject fallback as
        // 1015.
        case 1016: {
            String titleSave = activity.subjectText.getText().toString();
            if (titleSave.equals("")) titleSave = activity.getText(R.string.compose_discard_title).toString();
            dialog = new ac.a_2(activity)
	            .a(titleSave)
	            .b( activity.getText(R.string.compose_save_draft_after_send_fail).toString())
	            .c(R.string.save, new SaveDraftOkClickListener(this))
	            .b(R.string.cancel_string, new SaveDraftCancelListener(this))
	            .a(R.string.compose_resend, new ResendClickListener(this))
	            .a(true)
	            .b();
            break;
        }
        case 1017: {
            // Importance maps to a list position in reverse: 0 gives index 2, 1 gives 1, and 2
            // gives 0. An out-of-range value, such as 5 giving -3, resets importance to 1 and the
            // index to 1, so the preselected index always stays between 0 and 2.
            int index = 2 - activity.importance;
            if (activity.importance < 0 || activity.importance > 2) {
                activity.importance = 1;
                index = 1;
            }
            if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "set priority: " + index);
            // The set_mail_priority array is passed with the preselected index and
            // confirmDialogClick.
            final String[] importanceMenu = activity.resources.getStringArray(R.array.set_mail_priority);
            dialog = new ac.a_2(activity)
				.a(R.string.set_priority)
				.a(importanceMenu, index, activity.confirmDialogClick)
				.b();
            break;
        }
        case 1018: {
            dialog = new ac.a_2(activity)
				.a(activity.getText(R.string.dlg_info))
				.b(R.string.original_msg_will_be_attached)
		        .a(R.string.ok_button, null)
				.a(true)
				.b();
            break;
        }
        // The message starts empty here; customizeDialog fills it with the invalid-address text.
        case 1019: {
            dialog = new ac.a_2(activity)
				.a(R.string.common_st_warning)
				.b("")
		        .a(R.string.ok_button, activity.retryDialogClick)
		        .b(R.string.cancel_string, null)
				.a(true)
				.b();
            break;
        }
        // Built from the note-share add-attendee strings; ok_button goes to discardDialogClick.
        case 1020: {
        	dialog =  new ac.a_2(activity)
				.a(activity.getText(R.string.note_share_add_attendee_dlg_title))
				.b(R.string.note_share_add_attendee_dlg_desc)
				.a(R.string.ok_button, activity.discardDialogClick )
				.b(R.string.cancel_string, null)
				.a(true)
				.b();
        	break;
        }
        case 1022: {
            j progressDialog = new j(activity);
            dialog = progressDialog;
            progressDialog.a(activity.getText(R.string.wait_progressing).toString());
            progressDialog.b(true);
            progressDialog.setCancelable(true);
            break;
        }
        // Unlike 1013, this too-large notice routes its button to choiceDialogClick.
        case 1028:
            dialog = new ac.a_2(activity)
				.a(R.string.smtp_mail_too_large_title)
				.b(activity.getText(R.string.smtp_mail_too_large_vzw).toString())
		        .a(R.string.ok_button, activity.choiceDialogClick)
				.b();
            break;
        case 1029: {
        	// Builds a fresh MenuListAdapter from the insert-image items and stores it in
        	// activity.addressPicker, replacing any earlier adapter there, before using it as the
        	// list with warnDialogClick.
        	activity.addressPicker = activity.new MenuListAdapter(activity,
	    		activity.loadMenuItems(R.array.set_mail_insert_image));
	    	
	        dialog =  new ac.a_2(activity)
				.a(R.string.insert_image)
				.a(activity.addressPicker, activity.warnDialogClick)
				.b();
	    	
	        break;
		}
        // yes goes to overwriteDialogClick and no goes to exitDialogClick.
        case 1030: {
            dialog = new ac.a_2(activity)
					.a(R.string.compose_save_as_draft_title)
					.b(activity.getText(R.string.compose_save_as_draft_content_before_exist).toString())
					.a(R.string.yes, activity.overwriteDialogClick)
					.b(R.string.no, activity.exitDialogClick)
					.b();
            break;
        }
        // Cases 1051 to 1055 each pair one of the activity's menu adapters with a listener class
        // that holds this factory and turns the clicked row into an activity call.
        case 1051: {
            ac.a_2 builder = new ac.a_2(activity);
			builder.a(R.string.compose_attach);
			builder.a(activity.attachmentMenuAdapter, new AttachSourceClickListener(this));
			dialog = builder.b();
			break;
        }
        case 1052: {
        	ac.a_2 builder = new ac.a_2(activity);
			builder.a(R.string.compose_attach_from);
			builder.a(activity.pictureMenuAdapter, new AttachMenuClickListener(this));
			dialog = builder.b();
			break;
        }
        case 1053: {
        	ac.a_2 builder = new ac.a_2(activity);
			builder.a(R.string.compose_attach_from);
			builder.a(activity.videoMenuAdapter, new VideoAttachClickListener(this));
			dialog = builder.b();
			break;
        }
        case 1054: {
        	ac.a_2 builder = new ac.a_2(activity);
			builder.a(R.string.compose_attach_from);
			builder.a(activity.audioMenuAdapter, new AudioAttachClickListener(this));
			dialog = builder.b();
			break;
        }
        case 1055: {
        	ac.a_2 builder = new ac.a_2(activity);
			builder.a(R.string.compose_attach_from);
			builder.a(activity.documentMenuAdapter, new AttachPickerClickListener(this));
			dialog = builder.b();
			break;
        }
        case 1056: {
			// A null attachment or a null field gives null, which is why each later test of ext
			// and mimeType is null-guarded.
			String fileN = (activity.attachment == null || activity.attachment.fileName == null) ? null
					: activity.attachment.fileName;
			String filePath = (activity.attachment == null || activity.attachment.filePath == null) ? null
					: activity.attachment.filePath;

			String mimeType = (activity.attachment == null || activity.attachment.mimeType == null) ? null
					: activity.attachment.mimeType;
			if (DebugFlags.debugFlagB)
				Logger.debug("ComposeActivity",
						"showAttacOption>" + filePath + ", " + fileN + ", " + mimeType);

			// get file ext
			String ext = DeviceUtils.getFileExtension(fileN);
			// The checker built from the file path is consulted only if no earlier rule matches.
			DeviceUtils.AttachmentChecker checker = new DeviceUtils.AttachmentChecker(filePath, activity);

			ac.a_2 builder = new ac.a_2(activity);
			builder.a(fileN);
			// Rules are tried in order and the first match sets the items. A forwarded or replied
			// attachment with no local path gets only Remove. Calendar, contact, SMS-backup and
			// openable files get an action plus Remove, and everything else gets only Remove. For
			// example, a reply attachment named invite.vcs with an empty path matches the first
			// rule, so it gets only Remove despite its calendar extension.
			if (("forward".equals(activity.action)
					|| "reply".equals(activity.action)
					|| "replyall".equals(activity.action))
					&& TextUtils.isEmpty(filePath)) {
				builder.a(new String[] { activity.getString(R.string.attachActionTextRemove) },
						activity.photoDialogClick);
			} else // vCal
			if ((ext != null && ext.equalsIgnoreCase("vcs")) || mimeType != null
					&& mimeType.equalsIgnoreCase("text/calendar")
					|| (mimeType != null && mimeType.equalsIgnoreCase("text/x-vcalendar"))) {
				Logger.info("ComposeActivity", "vCalendar>");

				builder.a(new String[] {
						(String) activity.getText(R.string.add_calendar),
						activity.getString(R.string.attachActionTextRemove) }, activity.mNegativeListener);
			} else // vCard
			if ((ext != null && ext.equalsIgnoreCase("vcf")) || mimeType != null
					&& mimeType.equalsIgnoreCase("text/x-vcard")) {
				// vcard
				builder.a(new String[] { (String) activity.getText(R.string.add_contact),
						activity.getString(R.string.attachActionTextRemove) }, activity.removeDialogClick);
			} else
			if ((ext != null && ext.equalsIgnoreCase("hbk"))
					&& DeviceUtils.isIntentAvailable(activity.appContext, "com.htc.mms.RESTORE_SMS")) {
				// sms backup
				builder.a(
						new String[] { (String) activity.getText(R.string.restore_sms),
								activity.getString(R.string.attachActionTextRemove)
						}, activity.mNegativeListener);
			} else
			if (checker.canOpen()
					|| DeviceUtils.canHandleIntent(activity, Intent.ACTION_VIEW, filePath, mimeType)
					|| ComposeUtil.getOpenIntent(activity, filePath) != null) {
				builder.a(new String[] { (String) activity.getText(R.string.attachActionTextOpen),
						activity.getString(R.string.attachActionTextRemove) }, activity.mNegativeListener);
			} else {
				builder.a(new String[] { activity.getString(R.string.attachActionTextRemove) },
						activity.photoDialogClick);
			}

			dialog = builder.b();
			break;
        }    
        // 1057 and 1058 are one-button notices about attachment count and size that have no
        // listener.
        case 1057:
            dialog = new ac.a_2(activity)
    				.a(R.string.text_too_many_attachments)
    				.b(R.string.text_too_many_attachments_message)
    		        .a(R.string.ok_button, null)
    				.a(true)
    				.b();
            break;
        case 1058: {
        	dialog = new ac.a_2(activity)
                    .a(R.string.compose_attachment_switch_label1)
                    .b(R.string.text_attachment_size_exceed)
                    .a(R.string.ok_button, null)
                    .a(true)
                    .b();
            break;
        }
        case 1059: {
    		ac.a_2 builder = new ac.a_2(activity);
            // Callers must supply a ReceiverList under recipientMenuReceiver and the options under
            // recipientMenuOptions. The title joins two of its fields with a newline when the
            // first is not null.
            ReceiverList receiverList = (ReceiverList) args.getParcelable("recipientMenuReceiver");

            if (receiverList.f != null)
        		builder.a(receiverList.f + "\n" + receiverList.e);
            else
        		builder.a(receiverList.e);

            builder.a(args.getCharSequenceArray("recipientMenuOptions"), activity.dialogClickListener);
			dialog = builder.b();
            break;
        }
        case 1060:
        	// 1060 and 1061 pass the year, month and day of mStartTime or mTime respectively, each
        	// with its own activity listener.
        	dialog = new ai(activity, activity.dialogBuilderA, activity.mStartTime.year, activity.mStartTime.month, activity.mStartTime.monthDay);
            break;
        case 1061:
            dialog = new ai(activity, activity.dialogBuilderB, activity.mTime.year, activity.mTime.month, activity.mTime.monthDay);
            break;
    	case 1062:
    		// 1062 and 1063 pass the hour and minute of the same two times, plus whether the
    		// device uses 24-hour format.
    		dialog = new bt(activity, activity.menuBuilderA, activity.mStartTime.hour, activity.mStartTime.minute, DateFormat.is24HourFormat(activity));
    		break;
    	case 1063:
    		dialog = new bt(activity, activity.menuBuilderB, activity.mTime.hour, activity.mTime.minute, DateFormat.is24HourFormat(activity));
    		break;
        case 1067: {
        	// The compress_image option array is passed with attachDialogClick as the click
        	// target.
        	String[] menuOptions = activity.resources.getStringArray(R.array.compose_compress_image);	            
			dialog = new ac.a_2(activity)
					.a(R.string.compose_compress_image_title)
					.a(menuOptions, activity.attachDialogClick)
					.b();
			break;
        }
        case 2001: {
            // The casts pick the createHtcAlertDialog overload that takes an explicit null bundle
            // and a null listener.
            dialog = DialogUtil.createHtcAlertDialog((Activity) activity, id, (Bundle) null, (DialogInterface.OnClickListener) null);
            break;
        }
        case 2006: {
            // 2006 and 2009 store the name under attachName, while 2010 stores it under fileName;
            // customizeDialog repeats these puts.
            args.putString("attachName", fileName);
            dialog = DialogUtil.createHtcAlertDialog(activity, id, args);
            break;
        }
        case 2009: {
            args.putString("attachName", fileName);
            dialog = DialogUtil.createHtcAlertDialog(activity, id, args, activity.cancelDialogClick);
            break;
        }
        case 2010: {
            args.putString("fileName", fileName);
            dialog = DialogUtil.createHtcAlertDialog(activity, id, args, activity.optionDialogClick);
            break;
        }
        case 2011: {
            dialog = DialogUtil.createHtcAlertDialog(activity, id, args, activity.cameraDialogClick);
            break;
        }
        case 2012: {
            args.putString("subjectText", activity.getText(R.string.no_subject).toString());
            dialog = DialogUtil.createHtcAlertDialog(activity, id, args, activity.noSubjectDialogClick);
            break;
        }
        case 2016: {
            dialog = DialogUtil.createHtcAlertDialog(activity, id, args);
            break;
        }
        case 2018: {
            dialog = DialogUtil.createHtcAlertDialog(activity, id, args);
            break;
        }
		default:
			dialog = null;
			break;
		}
        return dialog;
    }

    /**
     * Rewrites text on a dialog for ids whose content depends on state that can change after
     * creation; other ids are left untouched. Like createDialog, it swaps a null args for an empty
     * Bundle, but here it writes into whatever bundle it receives.
     */
    @Override
    public void customizeDialog(int id, Dialog dialog, Bundle args) {
        if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "onPrepareDialog>" + id);
        String fileName = "";
        if (activity.attachment != null) fileName = activity.attachment.fileName;
        if (args == null) args = new Bundle();
        switch (id) {
        case 1015:
        case 1016: {
            String title = activity.subjectText.getText().toString();
            if (title.equals("")) {
                title = activity.getText(R.string.compose_discard_title).toString();
            }
            // The cast relies on createDialog having built these ids through the same builder
            // type.
            ac mDialog= (ac) dialog;
            mDialog.setTitle(title);
            break;
        }
        case 1019: {
        	String err= activity.getString(R.string.compose_mail_address_invalid_and_ask_msg);
        	// args can no longer be null at this point, so the message is always prefixed. For
        	// example, an emailAddress of x@y gives "x@y " followed by the invalid-address text.
        	if(args!=null){
        		err= args.getString("emailAddress")+" "+err;
        	}
            ac mDialog= (ac) dialog;
            mDialog.a(err);
        	break; 
        }
        case 2006:
        case 2009:
            // These use the same keys as createDialog, so the dialog shows the attachment that is
            // current at this call.
            args.putString("attachName", fileName);
            DialogUtil.decorateDialog(activity.appContext, id, dialog, args);
            break;
        case 2010:
            args.putString("fileName", fileName);
            DialogUtil.decorateDialog(activity.appContext, id, dialog, args);
            break;
        case 2012: {
            // createDialog always put the no_subject text for 2012; here the real subject is used
            // whenever it is not empty.
            final String title = activity.subjectText.getText().toString();
            args.putString("subjectText", title.equals("") ? activity.getText(R.string.no_subject).toString() : title);
            DialogUtil.decorateDialog(activity.appContext, id, dialog, args);
            break;
        }
        default:
            break;
        }
    }
}
