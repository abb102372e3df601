/*
 * Routes taps on search result rows by item id. Id 0 is only logged, -1 is the load-more row, and
 * any other id opens that message through the helper.
 */
package com.htc.android.mail.search;

import android.view.View;
import android.widget.AdapterView;

import com.htc.android.mail.DeviceUtils;
import com.htc.android.mail.Logger;
import com.htc.android.mail.util.DialogUtil;

class ResultItemClickListener implements AdapterView.OnItemClickListener
{
	final ServerSearchHelper owner;
    ResultItemClickListener (ServerSearchHelper owner)
    {
        this.owner = owner;
    }

    @Override
    public void onItemClick (AdapterView<?> parent, View view, int position, long id)
    {
        if (ServerSearchHelper.debug) {
            Logger.debug ("ServerSearchHelper", "onItemClick: " + id);
        }

        if (id == 0) {
            if (ServerSearchHelper.debug) {
                Logger.debug ("ServerSearchHelper", "onItemClick id = 0");
            }
        } else if (id == -1) {
            if (owner.listStatus == null) {
                if (ServerSearchHelper.debug) {
                    Logger.debug ("ServerSearchHelper", "footerManager is null");
                }
            } else if (owner.listStatus.getCurrentIndex () != 0) {
                if (!DeviceUtils.isNetworkAvailable (owner.activity)) {
                    DialogUtil.showDialogFragment (owner.activity.getFragmentManager (), 2001, null, owner.dialogHook);
                } else {
                    owner.requestServerSearch (false);
                }
            }
        } else {
			owner.openMessage (id);
		}
    }
}
