package com.htc.android.mail.easclient;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.htc.android.mail.R;

/**
 * A click on a sync source row: the list has already toggled the row, and its check box follows,
 * which through the adapter also records the choice for the wizard.
 */
class SyncSourceItemClickListener implements AdapterView.OnItemClickListener {
	final SynchronizationSetting setting;
	final SynchronizationSetting.SyncSourceAdapter adapter;

	SyncSourceItemClickListener(final SynchronizationSetting setting,
			final SynchronizationSetting.SyncSourceAdapter adapter) {
		this.setting = setting;
		this.adapter = adapter;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		boolean checked = ((ListView) parent).isItemChecked(position);
		CompoundButton box = (CompoundButton) view.findViewById(R.id.checkBox);
		// A row without a check box is left as it is.
		if (box == null) {
			return;
		}
		// setChecked reports only a real change; when the box already matches the list, the
		// adapter is called directly so the choice is still recorded.
		if (box.isChecked() != checked) {
			box.setChecked(checked);
		} else {
			adapter.onCheckedChanged(box, checked);
		}
	}
}
