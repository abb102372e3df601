/*
 * Recolors picker cells. Every child of the group gets the unselected color, then the given view
 * gets the selected color, so the selected cell stands out even when it is one of those children.
 */
package com.htc.lib1.popup.widget;

import android.view.View;
import android.view.ViewGroup;

import com.htc.lib1.cc.view.table.TableLayoutHost;

class PickerColorUpdater implements TableLayoutHost.ColorApplier {
       PickerColorUpdater(HtcNumberPicker picker) {
            this.picker = picker;
       }
       @Override
       public void applyColor(ViewGroup group, View view) {
       // A null group skips everything, including coloring the selected view.
       if (group != null) {
           for (int i = 0; i < group.getChildCount(); i++) {
               // Each child is cast to PickerTextView, so the group must hold only that type.
               PickerTextView child = (PickerTextView)group.getChildAt(i) ;
               if (child != null)
                   child.setTextColor(picker.unselectedTextColor);
           }
           PickerTextView textView = (PickerTextView)view ;
           if (textView != null)
               textView.setTextColor(picker.selectedTextColor);
       }
       }

       private final HtcNumberPicker picker;
   }
