/*
 * A list preference whose widget row also carries a checkbox with its own checked value.
 * setChecked2 stores the value and calls notifyChanged when it changes, and onBindView copies it
 * onto the checkbox. Clicks on the control area go to CheckboxAreaClickListener, which hands the
 * stored value to the registered OnCheckedChangeListener.
 */
package com.htc.android.mail.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.htc.android.mail.R;
import com.htc.lib1.cc.widget.preference.HtcListPreference;

public class CheckboxPreference extends HtcListPreference {
	private Object tag;
    /**
     * Package-private so that CheckboxAreaClickListener can read it along with
     * onCheckedChangeListener.
     */
    boolean checked;

    private boolean checkedSet;

    OnCheckedChangeListener onCheckedChangeListener;

    public interface OnCheckedChangeListener {
        void onCheckedChanged(CheckboxPreference preference, boolean nowChecked);
    }

    public CheckboxPreference(Context context) {
        super(context);
        setWidgetLayoutResource(R.layout.specific_checkbox_preference);
    }

    @Override
	protected View onCreateView(ViewGroup parent) {

        View view = super.onCreateView(parent);

        final LinearLayout controlLayout = (LinearLayout) view.findViewById(R.id.control_layout);
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);

        // The listener gets this preference and the checkbox found in this same view.
        controlLayout.setOnClickListener(new CheckboxAreaClickListener(this, checkBox));
        return view;
    }

    @Override
	protected void onBindView(View view) {

        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
        // Set before super.onBindView, so each bind shows the stored value.
        checkBox.setChecked(this.checked);

        super.onBindView(view);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener) {
        this.onCheckedChangeListener = onCheckedChangeListener;
    }

    /**
     * Example: on a fresh preference, setChecked2(false) stores false and marks it set without
     * notifyChanged; a later setChecked2(true) stores true and calls notifyChanged; calling
     * setChecked2(true) again does nothing.
     */
    public void setChecked2(boolean checked) {
        boolean change = this.checked != checked;
        if (change || !checkedSet) {
            this.checked = checked;
            checkedSet = true;

            if (change) {
                notifyChanged();
            }

        }
    }

    public void setTag(Object tag) {
		this.tag = tag;
	}

	public Object getTag() {
		return tag;
	}
}
