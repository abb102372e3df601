// Stand-in for the device maker's action bar kit under its shrunk name (com.htc.lib1.cc.widget.l): puts a custom view in
// the window's ActionBar that holds a main bar (h) and a search bar (g); getting one shows it in place of the other.
// The window's action items, whose icons are placeholders for missing art, show their titles under them.
package com.htc.lib1.cc.widget;

import android.app.ActionBar;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ActionMenuView;
import android.widget.FrameLayout;
import android.widget.TextView;

public class l {

    private final Window window;
    private final FrameLayout container;
    private g mainBar;
    private g searchBar;

    public l(Window window, ActionBar actionBar) {
        this.window = window;
        container = new FrameLayout(window.getContext());
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(container, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            container.getViewTreeObserver().addOnGlobalLayoutListener(this::labelActionItems);
        }
    }

    /**
     * An action item that shows only its icon is given its title, which the platform keeps as its content
     * description; the platform puts the icon back and clears the text whenever it binds the item again.
     */
    private void labelActionItems() {
        if (!(container.getParent() instanceof ViewGroup)) return;
        ViewGroup bar = (ViewGroup) container.getParent();
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (!(bar.getChildAt(i) instanceof ActionMenuView)) continue;
            ViewGroup menu = (ViewGroup) bar.getChildAt(i);
            for (int j = 0; j < menu.getChildCount(); j++) {
                if (!(menu.getChildAt(j) instanceof TextView)) continue;
                TextView item = (TextView) menu.getChildAt(j);
                Drawable icon = item.getCompoundDrawables()[0];
                if (item.length() == 0 && icon != null && !TextUtils.isEmpty(item.getContentDescription())) {
                    // The word goes under the icon, in small type, so that the bar keeps room for its title.
                    item.setCompoundDrawables(null, icon, null, null);
                    item.setAllCaps(false);
                    item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    int pad = (int) (4 * item.getResources().getDisplayMetrics().density);
                    item.setPadding(pad, 0, pad, 0);
                    item.setText(item.getContentDescription());
                }
            }
        }
    }

    /** The main bar, shown from now on. */
    public g h() {
        if (mainBar == null) {
            mainBar = new g(window.getContext());
            container.addView(mainBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        show(mainBar, searchBar);
        return mainBar;
    }

    /** The search bar, shown from now on. */
    public g g() {
        if (searchBar == null) {
            searchBar = new g(window.getContext());
            container.addView(searchBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        show(searchBar, mainBar);
        return searchBar;
    }

    private static void show(g shown, g hidden) {
        shown.setVisibility(g.VISIBLE);
        if (hidden != null) hidden.setVisibility(g.GONE);
    }
}
