// Stand-in for the device maker's carousel fragment under its shrunk name (com.htc.lib1.cc.view.viewpager.b_2): a
// Fragment with a tab bar over an HtcViewPager of the tabs' pages and a footer below; the adapter comes from a(Context).
package com.htc.lib1.cc.view.viewpager;

import android.app.Fragment;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public abstract class b_2 extends Fragment {

    private a_2 adapter;
    private HtcViewPager pager;
    private com.htc.lib1.cc.view.a.b_2 tabBar;
    private FrameLayout footer;
    private String selectedTag;

    /** Makes the carousel's adapter. */
    protected abstract a_2 a(Context context);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        tabBar = new com.htc.lib1.cc.view.a.b_2(context);
        root.addView(tabBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        pager = new HtcViewPager(context);
        root.addView(pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        footer = new FrameLayout(context);
        footer.setVisibility(View.GONE);
        root.addView(footer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        adapter = a(context);
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                buildTabs();
            }
        });
        pager.setOnPageChangeListener(new HtcViewPager.h() {
            @Override
            public void a(int position) {
                select(position);
            }

            @Override
            public void a(int position, float offset, int offsetPixels) {
            }

            @Override
            public void b(int state) {
            }
        });
        pager.setAdapter(adapter);
        buildTabs();
        return root;
    }

    private void buildTabs() {
        tabBar.removeAllViews();
        for (int k = 0; k < adapter.getCount(); k++) {
            final int position = k;
            TextView tab = new TextView(tabBar.getContext());
            tab.setText(adapter.getTitle(k));
            tab.setGravity(Gravity.CENTER);
            int pad = (int) (12 * tab.getResources().getDisplayMetrics().density);
            tab.setPadding(pad, pad, pad, pad);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            tabBar.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        if (selectedTag == null && adapter.getCount() > 0) select(pager.getCurrentItem());
        else markSelected(pager.getCurrentItem());
    }

    private void select(int position) {
        String tag = adapter.a(position);
        String old = selectedTag;
        selectedTag = tag;
        markSelected(position);
        adapter.a(old, tag);
    }

    private void markSelected(int position) {
        for (int k = 0; k < tabBar.getChildCount(); k++) {
            TextView tab = (TextView) tabBar.getChildAt(k);
            tab.setTypeface(null, k == position ? Typeface.BOLD : Typeface.NORMAL);
            tab.setSelected(k == position);
        }
    }

    /** The adapter of the tabs. */
    public a_2 l() {
        return adapter;
    }

    /** The pager of the tabs' pages. */
    public HtcViewPager n() {
        return pager;
    }

    /** The window of the hosting activity, weakly held. */
    public WeakReference<Window> m() {
        return new WeakReference<Window>(getActivity().getWindow());
    }

    /** Puts the footer view below the pages. */
    public void a(View footerView) {
        footer.removeAllViews();
        footer.addView(footerView);
    }

    /** Shows the footer. */
    public void o() {
        footer.setVisibility(View.VISIBLE);
    }

    /** Hides the footer. */
    public void p() {
        footer.setVisibility(View.GONE);
    }
}
