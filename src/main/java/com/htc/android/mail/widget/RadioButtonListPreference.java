/*
 * A list preference with a radio button widget. The checked flag and the check listener are
 * package-visible, so RadioButtonClickListener can read them. onCreateView attaches that listener
 * to the control area, and onBindView copies the checked flag into the radio button.
 */
package com.htc.android.mail.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.htc.android.mail.R;
import com.htc.lib1.cc.widget.preference.HtcListPreference;

public class RadioButtonListPreference extends HtcListPreference {

	public interface ItemCheckListener {
		public void onItemChecked(RadioButtonListPreference listPreference, boolean checked);
	}

	boolean checked;
	ItemCheckListener itemCheckListener;

	private boolean checkedSet;

	public RadioButtonListPreference(Context context) {
		super(context);
		// The widget layout must provide R.id.control_layout and R.id.radio_btn, which
		// onCreateView and onBindView look up.
		setWidgetLayoutResource(R.layout.specific_radio_button_preference);
	}


	@Override
	protected View onCreateView(ViewGroup parent) {
		View view = super.onCreateView(parent);

		LinearLayout controlArea = (LinearLayout)view.findViewById(R.id.control_layout);
		RadioButton rdBtn = (RadioButton)view.findViewById(R.id.radio_btn);
		controlArea.setOnClickListener(new RadioButtonClickListener(this, rdBtn));

		return view;
	}

	@Override
	protected void onBindView(View view) {
		RadioButton rdBtn = (RadioButton)view.findViewById(R.id.radio_btn);
		// The flag is applied before super.onBindView, so the button shows the preference's state
		// each time the view is bound.
		rdBtn.setChecked(checked);
		super.onBindView(view);
	}

	public void setItemCheckListener(ItemCheckListener listener) {
		itemCheckListener = listener;
	}

    /**
     * The first call always records the value. Only a real change triggers notifyChanged, so a
     * first call with false (the default) stores it without a refresh.
     */
    public void setCheckedState(boolean checked) {
    	boolean changed = this.checked != checked;
    	if (changed || !checkedSet) {
    		this.checked = checked;
    		this.checkedSet = true;
    		if (changed)
    			notifyChanged();
    	}
    }
}
