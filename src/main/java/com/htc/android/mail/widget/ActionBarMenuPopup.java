/*
 * Pairs a menu button view with the cc object kept in popupWindow, which is anchored to the button
 * itself. The adapter and item-click listener go straight to that object, and showMenu and
 * hideMenu call its show and dismiss.
 */
package com.htc.android.mail.widget;

import android.app.Activity;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.htc.lib1.popup.widget.cc;

public class ActionBarMenuPopup extends com.htc.lib1.cc.widget.o
{
    private cc popupWindow;

    public ActionBarMenuPopup(Activity activity)
    {
        super(activity);
        // setUpPopup must run after super(activity), because it passes this view as the anchor.
        setUpPopup(activity);
    }

    private void setUpPopup(Activity activity)
    {
        popupWindow = new cc(activity);
        popupWindow.setAnchorView(this);
    }

    public void setAdapter(ListAdapter adapter)
    {
        popupWindow.setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onitemclicklistener)
    {
        popupWindow.setOnItemClickListener(onitemclicklistener);
    }

    public void showMenu()
    {
        popupWindow.show();
    }

    public void hideMenu()
    {
        popupWindow.dismiss();
    }
}
