/*
 * Keeps the list host's attached flag in step with its view: it is set true on attach to a window
 * and false on detach.
 */
package com.htc.lib1.popup.widget;

import android.view.View;

class AttachStateListener implements View.OnAttachStateChangeListener {
    final ListHost holder;

    AttachStateListener(ListHost holder) {
        this.holder = holder;
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        this.holder.attached = true;
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        this.holder.attached = false;
    }
}
