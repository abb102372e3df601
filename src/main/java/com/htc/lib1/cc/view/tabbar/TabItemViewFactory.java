/*
 * Builds the row views for the reorder list, one new view tree per call to getView. Each row is a
 * RelativeLayout inside an HtcListItem, with a check box at the left edge, the title, an optional
 * notification count, and a rearrange icon at the right edge. Title, count, checked and enabled
 * states all come from the adapter for the given position. Check changes go to an
 * ItemCheckedListener, and a TouchDelegateListener widens the check box's touch area when the row
 * is laid out.
 */
package com.htc.lib1.cc.view.tabbar;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.htc.lib1.cc.CcResources;
import com.htc.lib1.cc.view.tabbar.TabBarResources.TabBarColors;
import com.htc.lib1.cc.view.tabbar.TabBarResources.TabBarDimens;
import com.htc.lib1.popup.widget.HtcCheckBox;
import com.htc.lib1.popup.widget.HtcListItem;

public class TabItemViewFactory {
    private Context context;
    /**
     * Source of the title, count and check state for each position.
     */
    TabReorderList.Adapter adapter;
    /**
     * Default title style; setTextAppearance affects only rows built after the call.
     */
    private int textAppearance = CcResources.StyleRes.list_primary_m;

    public TabItemViewFactory(Context context, TabReorderList.Adapter adapter) {
        this.context = context;
        this.adapter = adapter;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final CharSequence title = adapter.getTitle(position);
        final int marginM = TabBarDimens.getMarginMiddle(context);
        TextView count = null;
        LayoutParams countParams;
        final int counts = this.adapter.getNotificationCount(position);
        // A count of zero or less adds no count view at all.
        boolean hasCount = counts > 0;
        if (hasCount) {
            countParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            // Places the count immediately left of the rearrange icon, which gets the edit id
            // below.
            countParams.addRule(RelativeLayout.LEFT_OF, android.R.id.edit);
            count = new TextView(context);
            count.setId(android.R.id.message);
            // Example: 7 shows "(7)" and 150 shows "(99+)".
            if (counts < 100) {
                count.setText("(" + counts + ")");
            } else {
                count.setText("(99+)");
            }
            count.setTextAppearance(context, CcResources.StyleRes.notification_info_m);
            count.setTextColor(TabBarColors.getCategoryColor(context));
            count.setGravity(Gravity.CENTER_VERTICAL);
            count.setLayoutParams(countParams);
            count.setPadding(0, 0, marginM, 0);
        }

        LayoutParams tvParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        tvParams.addRule(RelativeLayout.RIGHT_OF, android.R.id.checkbox);
        // The title fills the space between the check box and either the count or the icon; these
        // rules match by id, which is why each sibling gets a fixed android id.
        tvParams.addRule(RelativeLayout.LEFT_OF, hasCount ? android.R.id.message : android.R.id.edit);
        TextView tv = new TextView(context);
        tv.setText(title);
        // Long titles stay on one line and end with an ellipsis.
        tv.setSingleLine();
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setTextAppearance(context, textAppearance);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setLayoutParams(tvParams);
        tv.setPadding(marginM, 0, marginM, 0);

        LayoutParams checkParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        checkParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        checkParams.addRule(RelativeLayout.CENTER_VERTICAL);
        HtcCheckBox check = new HtcCheckBox(context);
        check.setId(android.R.id.checkbox);
        check.setLayoutParams(checkParams);
        check.setChecked(this.adapter.isChecked(position));
        check.setEnabled(this.adapter.isEnabled(position));
        // Keeps the check box from taking focus away from the list row.
        check.setFocusable(false);
        // The position is fixed when the row is built.
        check.setOnCheckedChangeListener(new ItemCheckedListener(this, position));

        LayoutParams indicatorParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        indicatorParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        indicatorParams.addRule(RelativeLayout.CENTER_VERTICAL);
        ImageView indicator = new ImageView(context);
        indicator.setId(android.R.id.edit);
        indicator.setLayoutParams(indicatorParams);
        indicator.setImageResource(CcResources.DrawableRes.common_rearrange_rest);

        RelativeLayout layout = new RelativeLayout(context);
        layout.setLayoutParams(new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
        // Order matters: TouchDelegateListener expects the check box to be the first child of the
        // first child of the item.
        layout.addView(check);
        layout.addView(tv);
        if (hasCount) {
            layout.addView(count);
        }
        layout.addView(indicator);

        HtcListItem item = new HtcListItem(context);
        item.addView(layout);
        // Accessibility services read the title for the whole row.
        item.setContentDescription(title);
        item.addOnLayoutChangeListener(new TouchDelegateListener(this));
        return item;
    }

    public void setTextAppearance(int textAppearance) {
        this.textAppearance = textAppearance;
    }
}
