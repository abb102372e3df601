// Stand-in for the device maker's action bar kit under its shrunk name (com.htc.lib1.cc.widget.l): puts a custom view in
// the window's ActionBar that holds a main bar (h) and a search bar (g); getting one shows it in place of the other.
package com.htc.lib1.cc.widget;

import android.app.ActionBar;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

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
