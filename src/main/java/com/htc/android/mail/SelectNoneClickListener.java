/*
 * Responds to a select-none press by walking the main activity's weakly held event listeners and
 * calling onDestroy2 on each live one that implements ActivityCallbacks. Collected listeners and
 * other types are skipped, and a null list makes the press a no-op.
 */
package com.htc.android.mail;

import android.view.View;

import com.htc.android.mail.util.ActivityCallbacks;
import com.htc.android.mail.util.ActivityEventListener;

import java.lang.ref.WeakReference;
import java.util.Iterator;

class SelectNoneClickListener implements View.OnClickListener {
	    final MultipleActivitiesMain outer;

    SelectNoneClickListener(MultipleActivitiesMain multipleActivitiesMain) {
        this.outer = multipleActivitiesMain;
    }

    @Override
    public void onClick(View view) {
        if (DebugFlags.debugLog)
            Logger.debug(MultipleActivitiesMain.TAG, "press SelectNone");
        
        if(null != outer.listeners) {
            // get on a weak reference returns null after collection; such stale entries are
            // skipped but stay in outer.listeners.
            for (Iterator<WeakReference<ActivityEventListener>> iter = outer.listeners.iterator(); iter.hasNext();) {
                WeakReference<ActivityEventListener> weakRef = iter.next();
                ActivityEventListener listener = weakRef.get();
                if (null != listener) {
                    if(listener instanceof ActivityCallbacks) {
                        ActivityCallbacks itemListener = (ActivityCallbacks)listener;
                        // Each matching listener is called in list order on the thread that
                        // delivered the click.
                        itemListener.onDestroy2();
                    }
                }
            }
        }
    }
}
