// Stand-in for the device maker's sliding-menu activity (com.htc.lib1.cc.app.SlidingMenuActivity): an Activity whose
// window holds a SlidingMenu, with the content set by setContentView and the menu by setBehindLayout.
package com.htc.lib1.cc.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.htc.lib1.popup.widget.SlidingMenu;

public class SlidingMenuActivity extends Activity {

    private SlidingMenu slidingMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ensureSlidingMenu();
    }

    private SlidingMenu ensureSlidingMenu() {
        if (slidingMenu == null) {
            slidingMenu = new SlidingMenu(this);
            slidingMenu.setStateListener(new SlidingMenu.StateListener() {
                @Override
                public void onMenuStateChanged(boolean open) {
                    if (open) onSlidingMenuOpened();
                    else onSlidingMenuClosed();
                }
            });
            super.setContentView(slidingMenu);
        }
        return slidingMenu;
    }

    @Override
    public void setContentView(int layoutResID) {
        ViewGroup frame = ensureSlidingMenu().getContentFrame();
        frame.removeAllViews();
        getLayoutInflater().inflate(layoutResID, frame, true);
    }

    @Override
    public void setContentView(View view) {
        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        ViewGroup frame = ensureSlidingMenu().getContentFrame();
        frame.removeAllViews();
        frame.addView(view, params);
    }

    /** Inflates the menu that lies behind the content. */
    public void setBehindLayout(int layoutResID) {
        SlidingMenu menu = ensureSlidingMenu();
        menu.setMenu(getLayoutInflater().inflate(layoutResID, menu, false));
    }

    public SlidingMenu obtainSlidingMenu() {
        return ensureSlidingMenu();
    }

    protected void onSlidingMenuOpened() {
    }

    protected void onSlidingMenuClosed() {
    }
}
