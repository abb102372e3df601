/*
 * Builds the four out-of-office picker dialogs by id. Ids 1031 and 1032 give date pickers seeded
 * from startTime and endTime, and 1033 and 1034 give time pickers seeded from the same fields.
 * Each dialog reports back through the matching listener held by OutOfOffice, and customizeDialog
 * changes nothing.
 */
package com.htc.android.mail.easclient;

import android.app.Dialog;
import android.os.Bundle;
import android.text.format.DateFormat;

import com.htc.android.mail.util.DialogUtil;
import com.htc.lib1.popup.widget.HtcDatePickerDialog;
import com.htc.lib1.popup.widget.HtcTimePickerDialog;

class OofDialogFactory implements DialogUtil.AppDialogFragment.DialogHook {
	final OutOfOffice office;

	OofDialogFactory(final OutOfOffice office) {
		this.office = office;
	}

	@Override
	public Dialog createDialog(int dialogId, Bundle arg1) {
		Dialog dialog = null;
		switch (dialogId) {
		case 1031:
			// Selectable years are bounded by 1991 and 2030, and the picker opens on the current
			// start date.
			dialog = new HtcDatePickerDialog(office, office.startDatePickerListener, 1991,
					2030, office.startTime.year,
					office.startTime.month, office.startTime.monthDay, true);
			break;
		case 1032:
			dialog = new HtcDatePickerDialog(office, office.endDatePickerListener, 1991, 2030,
					office.endTime.year, office.endTime.month,
					office.endTime.monthDay, true);
			break;
		case 1033:
			dialog = new HtcTimePickerDialog(office, office.startTimePickerListener,
					office.startTime.hour, office.startTime.minute,
					DateFormat.is24HourFormat(office));
			break;
		case 1034:
			dialog = new HtcTimePickerDialog(office, office.endTimePickerListener,
					office.endTime.hour, office.endTime.minute,
					DateFormat.is24HourFormat(office));
			break;
		default:
			break;
		}
		// Any other id returns null.
		return dialog;
	}

	@Override
	public void customizeDialog(int dialogId, Dialog dlg, Bundle args) {
	}
}
