// Stand-in for the device maker's carousel fragment adapter under its shrunk name (com.htc.lib1.cc.view.viewpager.i): the
// tabs of a carousel, each a Fragment made by a(tag) and shown in its page through the carousel's child fragment manager.
package com.htc.lib1.cc.view.viewpager;

import android.app.Fragment;
import android.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class i extends a_2 {

    /** What a tab is: its tag, and whether the user may move it. */
    public static class c_2 {
        final String tag;
        boolean movable = true;

        public c_2(String tag) {
            this.tag = tag;
        }

        /** Whether the user may move the tab. */
        public void a(boolean movable) {
            this.movable = movable;
        }
    }

    private final Fragment owner;
    private final List<c_2> tabs = new ArrayList<c_2>();
    private final Map<String, CharSequence> titles = new HashMap<String, CharSequence>();
    private final Map<String, FrameLayout> pages = new HashMap<String, FrameLayout>();

    public i(Fragment owner) {
        this.owner = owner;
    }

    /** Makes the fragment of a tab. */
    public abstract Fragment a(String tag);

    /** Adds a tab at the end. */
    public void a(String tag, c_2 info) {
        tabs.add(info);
        notifyDataSetChanged();
    }

    /** Sets the title of a tab. */
    public void c(String tag, String title) {
        titles.put(tag, title);
        notifyDataSetChanged();
    }

    /** The position of a tab, or -1. */
    public int b(String tag) {
        for (int k = 0; k < tabs.size(); k++) {
            if (tabs.get(k).tag.equals(tag)) return k;
        }
        return -1;
    }

    @Override
    public String a(int position) {
        return position >= 0 && position < tabs.size() ? tabs.get(position).tag : null;
    }

    @Override
    public CharSequence getTitle(int position) {
        CharSequence title = titles.get(a(position));
        return title != null ? title : a(position);
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    /** The page of a tab: a frame holding the tab's fragment, made once and kept. */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String tag = a(position);
        FrameLayout page = pages.get(tag);
        if (page == null) {
            page = new FrameLayout(parent.getContext());
            page.setId(View.generateViewId());
            pages.put(tag, page);
            FragmentManager fm = owner.getChildFragmentManager();
            Fragment fragment = fm.findFragmentByTag(tag);
            if (fragment != null) {
                fm.beginTransaction().remove(fragment).commit();
            }
            fm.beginTransaction().add(page.getId(), a(tag), tag).commit();
        }
        return page;
    }
}
