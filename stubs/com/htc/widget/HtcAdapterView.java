// Stand-in for the device maker's older adapter view type (com.htc.widget.HtcAdapterView): what its selection listener
// is told about; HtcSpinner is one. The listener is an android AdapterView.OnItemSelectedListener that hands the calls on.
package com.htc.widget;

import android.view.View;
import android.widget.AdapterView;

public interface HtcAdapterView {

    int getSelectedItemPosition();

    /** Told when an item is selected, or when the selection is gone. */
    interface OnItemSelectedListener extends AdapterView.OnItemSelectedListener {
        void onItemSelected(HtcAdapterView parent, View view, int position, long id);

        void onNothingSelected(HtcAdapterView parent);

        @Override
        default void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            onItemSelected((HtcAdapterView) parent, view, position, id);
        }

        @Override
        default void onNothingSelected(AdapterView<?> parent) {
            onNothingSelected((HtcAdapterView) parent);
        }
    }
}
