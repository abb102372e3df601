package com.htc.android.mail.easclient;

import android.view.View;
import android.widget.AdapterView;

/**
 * A click on a schedule row picks that schedule: its value becomes the wizard's schedule, and the
 * rows are redrawn so only its radio button is on.
 */
class ScheduleItemClickListener implements AdapterView.OnItemClickListener {
	final SynchronizationSetting setting;
	final SynchronizationSetting.ScheduleAdapter adapter;

	ScheduleItemClickListener(final SynchronizationSetting setting,
			final SynchronizationSetting.ScheduleAdapter adapter) {
		this.setting = setting;
		this.adapter = adapter;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter reads schedule to set the radio buttons, so it has to be stored before the
		// redraw.
		setting.schedule = ((SynchronizationSetting.ScheduleItem) adapter.getItem(position)).value;
		adapter.notifyDataSetChanged();
	}
}
