/*
 * Makes the BubblePopupWindow's drop-down selection visible again whenever a valid list position
 * is selected.
 */
package com.htc.lib1.popup.widget;

import android.view.View;
import android.widget.AdapterView;

class BubbleItemSelectedListener implements AdapterView.OnItemSelectedListener {
	final BubblePopupWindow bubble;

	BubbleItemSelectedListener(BubblePopupWindow bp) {
		bubble = bp;
	}

	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int i,
			long l) {
		// Only a real position clears selectionHidden; nothing-selected events leave it unchanged.
		if( i != AdapterView.INVALID_POSITION )
    	{
	        if(bubble.dropDownList != null)
	            bubble.dropDownList.selectionHidden = false;
    	}
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {
	}

}
