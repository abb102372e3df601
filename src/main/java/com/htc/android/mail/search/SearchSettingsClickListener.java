/*
 * View click handler that shows dialog 1006, the search settings dialog, as a dialog fragment on
 * the helper's activity. It passes the helper's dialog hook along with it.
 */
package com.htc.android.mail.search;

import android.view.View;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.util.DialogUtil;

class SearchSettingsClickListener implements View.OnClickListener
{
	final ServerSearchHelper owner;
    SearchSettingsClickListener (ServerSearchHelper owner)
    {
        this.owner = owner;
    }

    @Override
    public void onClick (View v)
    {
        if (DebugFlags.DEBUG) {
        	Logger.debug ("ServerSearchHelper", "press search settings>");
        }
        DialogUtil.showDialogFragment (owner.activity.getFragmentManager (), 1006, null, owner.dialogHook);
    }
}
