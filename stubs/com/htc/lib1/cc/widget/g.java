// Stand-in for the device maker's action bar view under its shrunk name (com.htc.lib1.cc.widget.g): a horizontal
// LinearLayout with a back-up button and start views, a centre (the caller's views, or while updating the account and
// updating texts), and at the end a progress spinner, a sync progress bar and the end views.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class g extends LinearLayout {

    private final LinearLayout start;
    private final FrameLayout center;
    private final LinearLayout content;
    private final LinearLayout updatingLayer;
    private final LinearLayout end;
    private final ImageButton backUp;
    private final ProgressBar spinner;
    private final ProgressBar rotation;
    /** Texts by index: 1 last updated, 2 updating, 3 account. */
    private final TextView[] texts = new TextView[4];

    public g(Context context) {
        this(context, null);
    }

    public g(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        start = new LinearLayout(context);
        start.setGravity(Gravity.CENTER_VERTICAL);
        backUp = new ImageButton(context);
        backUp.setImageResource(android.R.drawable.ic_menu_revert);
        backUp.setBackground(null);
        backUp.setVisibility(GONE);
        start.addView(backUp);
        center = new FrameLayout(context);
        content = new LinearLayout(context);
        content.setOrientation(VERTICAL);
        content.setGravity(Gravity.CENTER_VERTICAL);
        center.addView(content, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        updatingLayer = new LinearLayout(context);
        updatingLayer.setOrientation(VERTICAL);
        updatingLayer.setGravity(Gravity.CENTER_VERTICAL);
        updatingLayer.setVisibility(GONE);
        center.addView(updatingLayer, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        for (int i = 1; i <= 3; i++) {
            texts[i] = new TextView(context);
            texts[i].setSingleLine(true);
            texts[i].setEllipsize(TextUtils.TruncateAt.END);
            texts[i].setVisibility(GONE);
        }
        texts[1].setTextAppearance(android.R.style.TextAppearance_Material_Widget_ActionBar_Subtitle);
        texts[2].setTextAppearance(android.R.style.TextAppearance_Material_Widget_ActionBar_Subtitle);
        texts[3].setTextAppearance(android.R.style.TextAppearance_Material_Widget_ActionBar_Title);
        updatingLayer.addView(texts[3]);
        updatingLayer.addView(texts[2]);
        end = new LinearLayout(context);
        end.setGravity(Gravity.CENTER_VERTICAL);
        spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        spinner.setVisibility(GONE);
        end.addView(spinner);
        rotation = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        rotation.setVisibility(GONE);
        end.addView(rotation, new LayoutParams((int) (32 * context.getResources().getDisplayMetrics().density), LayoutParams.WRAP_CONTENT));
        attachSections();
    }

    private void attachSections() {
        if (start.getParent() != null) return;
        addView(start, 0, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        addView(center, 1, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        addView(end, 2, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    /** Clears the caller's views from the bar; its own parts stay. */
    @Override
    public void removeAllViews() {
        super.removeAllViews();
        while (start.getChildCount() > 1) start.removeViewAt(1);
        content.removeAllViews();
        content.addView(texts[1]);
        while (end.getChildCount() > 2) end.removeViewAt(2);
        attachSections();
    }

    /** Adds a view at the start, after the back-up button. */
    public void a(View view) {
        attachSections();
        start.addView(view);
    }

    /** Adds a view at the end. */
    public void b(View view) {
        attachSections();
        end.addView(view);
    }

    /** Adds a view to the centre, above the last-updated text. */
    public void c(View view) {
        attachSections();
        if (texts[1].getParent() == null) content.addView(texts[1]);
        content.addView(view, content.indexOfChild(texts[1]));
    }

    /** Sets a text: 1 last updated, 2 updating, 3 the account; an empty text hides it. */
    public void a(int index, String text) {
        if (index < 1 || index > 3) return;
        texts[index].setText(text);
        texts[index].setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    /** 3 shows the account and updating texts in place of the centre; 0 shows the centre again. */
    public void setUpdatingState(int state) {
        boolean updating = state == 3;
        updatingLayer.setVisibility(updating ? VISIBLE : GONE);
        content.setVisibility(updating ? INVISIBLE : VISIBLE);
    }

    public void setUpdatingViewClickListener(OnClickListener listener) {
        updatingLayer.setOnClickListener(listener);
    }

    public void setRotationMax(int max) {
        rotation.setMax(max);
        updateRotation();
    }

    public int getRotationMax() {
        return rotation.getMax();
    }

    /** The sync progress; the bar shows while it is between 0 and the maximum. */
    public void setRotationProgress(int progress) {
        rotation.setProgress(progress);
        updateRotation();
    }

    public int getRotationProgress() {
        return rotation.getProgress();
    }

    private void updateRotation() {
        int p = rotation.getProgress();
        rotation.setVisibility(p > 0 && p < rotation.getMax() ? VISIBLE : GONE);
    }

    public void setBackUpEnabled(boolean enabled) {
        attachSections();
        backUp.setVisibility(enabled ? VISIBLE : GONE);
    }

    public void setBackUpOnClickListener(OnClickListener listener) {
        backUp.setOnClickListener(listener);
    }

    public void setProgressVisibility(int visibility) {
        spinner.setVisibility(visibility);
    }
}
