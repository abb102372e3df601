/*
 * Supplies the dialogs the peak time screen asks for through the shared dialog fragment hook. Each
 * time picker opens at the stored peak start or end, which comes from easOptions for Exchange
 * accounts and from the account otherwise, and passes the chosen time to the setting's start or
 * end listener. The day picker changes only tempSchedule, and its Cancel button copies
 * currentSchedule back.
 */
package com.htc.android.mail.easclient;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import com.htc.android.mail.R;
import com.htc.android.mail.eassvc.account.schedule.WeekDays;
import com.htc.lib1.popup.widget.AlertDialog;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * Builds the pickers of the peak time screen (dialog 1024, "arg.dialog.id" 1 for the days, 3 and 4
 * for the start and end times). The day picker edits tempSchedule, where day d of
 * java.util.Calendar is bit d - 1.
 */
class PeakTimeDialogHook implements com.htc.android.mail.util.DialogUtil.AppDialogFragment.DialogHook {
	final PeakTimeSetting setting;

	PeakTimeDialogHook(final PeakTimeSetting setting) {
		this.setting = setting;
	}

	@Override
	public Dialog createDialog(int dialogId, Bundle args) {
		// Any other fragment id, or a request without arguments, gets no dialog.
		if (dialogId != 1024 || args == null) {
			return null;
		}
		switch (args.getInt("arg.dialog.id")) {
		case 1:
			return createDaysDialog();
		case 3:
			return createTimeDialog(setting.startTimePickerListener,
					setting.isExchange ? setting.easOptions.peakTimeStart : setting.account.getPeakTimeStart(setting));
		case 4:
			return createTimeDialog(setting.endTimePickerListener,
					setting.isExchange ? setting.easOptions.peakTimeEnd : setting.account.getPeakTimeEnd(setting));
		default:
			return null;
		}
	}

	private Dialog createDaysDialog() {
		// The day names are built once and kept in a static field shared by every instance.
		// getWeekdays is indexed by Calendar day and leaves index 0 unused, so Sunday (1) lands in
		// names[0].
		if (PeakTimeSetting.dayNames == null) {
			String[] weekdays = new DateFormatSymbols().getWeekdays();
			String[] names = new String[7];
			for (int d = Calendar.SUNDAY; d <= Calendar.SATURDAY; d++) {
				names[d - 1] = weekdays[d];
			}
			PeakTimeSetting.dayNames = names;
		}
		boolean[] checked = new boolean[7];
		// Row i is checked when bit i is set; for example, a value of 62 (bits 1 to 5) checks
		// Monday to Friday.
		for (int i = 0; i < 7; i++) {
			checked[i] = (setting.tempSchedule.getValue() & (1 << i)) != 0;
		}
		return new AlertDialog.Builder(setting)
				.setTitle(R.string.eas_peak_days)
				.setMultiChoiceItems(PeakTimeSetting.dayNames, checked, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						// Each tap updates tempSchedule at once; for example, 62 with Monday
						// (which 1) unchecked gives 62 & ~2 = 60.
						int days = setting.tempSchedule.getValue();
						days = isChecked ? days | (1 << which) : days & ~(1 << which);
						setting.tempSchedule.set(new WeekDays(days));
					}
				})
				.setPositiveButton(R.string.ok_button, null)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel discards the taps by restoring currentSchedule, while OK has no
						// listener and leaves the edits in tempSchedule.
						setting.tempSchedule.set(setting.currentSchedule);
					}
				})
				.create();
	}

	private Dialog createTimeDialog(final com.htc.lib1.cc.widget.bt.a_2 listener, int minutesOfDay) {
		// Opens at the stored minute of the day split into hour and minute, so 510 gives 8:30,
		// shown in the device's 12 or 24 hour style.
		return new TimePickerDialog(setting, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				listener.a(view, hourOfDay, minute);
			}
		}, minutesOfDay / 60, minutesOfDay % 60, DateFormat.is24HourFormat(setting));
	}

	@Override
	public void customizeDialog(int dialogId, Dialog dialog, Bundle args) {
	}
}
