/*
 * Tracks the views sharing one place in a wrapper layout and keeps only the requested one visible;
 * subclasses report a slot type and call setActiveView from lazy getters.
 */
package com.htc.android.mail.widget.simpleListItem;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/* Holder class to manage views that share one place in the wrapper layout */
public abstract class ViewSlotHolder {

    private ViewGroup parent;
    private ArrayList<View> views = new ArrayList<View>();

    public ViewSlotHolder(ViewGroup parent) {
        this.parent = parent;
    }

    abstract protected int getSlotType();

    protected void hideAll() {
        for (View view : views) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * A new view hides the others and is added; an existing hidden view hides all, itself
     * included, then is shown; an already visible view is returned untouched.
     */
    protected View setActiveView(View view, boolean justCreated) {
        if (justCreated) {
            hideAll();
            addSlotView(view, getSlotType());
        } else {
            if (view.getVisibility() != View.VISIBLE) {
                hideAll();
                view.setVisibility(View.VISIBLE);
            }
        }
        return view;
    }

    private void addSlotView(View view, int slotType) {
        // Slot type 0 inserts at the front of the parent; any other type appends at the end.
        if (slotType == 0) {
            parent.addView(view, 0);
        } else {
            parent.addView(view);
        }
        views.add(view);
    }
}
