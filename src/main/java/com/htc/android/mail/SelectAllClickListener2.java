/*
 * Responds to a select-all press by walking the main activity's list of weakly held event
 * listeners and calling onPause3 on each live one that implements ActivityCallbacks. Collected
 * listeners and other types are skipped, and a null list means nothing happens.
 */
package com.htc.android.mail;

import android.view.View;

import com.htc.android.mail.util.ActivityCallbacks;
import com.htc.android.mail.util.ActivityEventListener;

import java.lang.ref.WeakReference;
import java.util.Iterator;

class SelectAllClickListener2 implements View.OnClickListener {
	    final MultipleActivitiesMain outer;

    SelectAllClickListener2(MultipleActivitiesMain multipleActivitiesMain) {
        this.outer = multipleActivitiesMain;
    }

    @Override
    public void onClick(View view) {
        if (DebugFlags.debugLog)
            Logger.debug(MultipleActivitiesMain.TAG, "press SelectAll");
    
        if(null != outer.listeners) {
            // Entries are weak references, so get returns null once a listener has been
            // garbage-collected. Cleared entries are not removed here and remain in the list.
            for (Iterator<WeakReference<ActivityEventListener>> iter = outer.listeners.iterator(); iter.hasNext();) {
                WeakReference<ActivityEventListener> weakRef = iter.next();
                ActivityEventListener listener = weakRef.get();
                if (null != listener) {
                    if(listener instanceof ActivityCallbacks) {
                        ActivityCallbacks itemListener = (ActivityCallbacks)listener;
                        // Listeners are called in list order, one at a time, on the thread that
                        // delivered the click.
                        itemListener.onPause3();
                    }
                }
            }
        }
    }
}
