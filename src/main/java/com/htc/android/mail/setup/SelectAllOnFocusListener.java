/*
 * Focus listener that selects the whole description text whenever that field gains focus, reaching
 * the field through the FooterStateUpdater that created it.
 */
package com.htc.android.mail.setup;

import android.view.View;

class SelectAllOnFocusListener
implements View.OnFocusChangeListener
{
	final FooterStateUpdater parent;
	
    SelectAllOnFocusListener (FooterStateUpdater parent)
	{
        this.parent= parent;
    }
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus )
		{
		      parent.settingsView.descField.selectAll();
		}
	  }	  
	  
}
