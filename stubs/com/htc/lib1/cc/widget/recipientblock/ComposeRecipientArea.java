// Stand-in for the device maker's recipient chips field (com.htc.lib1.cc.widget.recipientblock.ComposeRecipientArea): a
// ViewGroup that lays out one button per recipient in wrapping rows, tells its callback of clicks, additions and
// removals, and shows at most the set number of rows.
package com.htc.lib1.cc.widget.recipientblock;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;

public class ComposeRecipientArea extends ViewGroup {

    /** Told of the changes and clicks in an area. */
    public interface a_2 {
        /** A recipient's button was clicked. */
        void a(ComposeRecipientArea area, ReceiverList receiver);

        /** A recipient was removed. */
        void b(ComposeRecipientArea area, ReceiverList receiver, boolean isRemoved);

        /** Recipients were added. */
        void a(ComposeRecipientArea area, ArrayList<ReceiverList> receivers, boolean forwardFailRecipients);

        /** A recipient was added. */
        void a(ComposeRecipientArea area, ReceiverList receiver, boolean switchForMultiple);
    }

    private final ArrayList<ReceiverList> receivers = new ArrayList<ReceiverList>();
    /** Action buttons, laid out after the recipients. */
    private final ArrayList<Button> actions = new ArrayList<Button>();
    private a_2 callback;
    private int previewLines;
    private final int gap;

    public ComposeRecipientArea(Context context) {
        this(context, null);
    }

    public ComposeRecipientArea(Context context, AttributeSet attrs) {
        super(context, attrs);
        gap = (int) (4 * context.getResources().getDisplayMetrics().density);
    }

    public void setComposeRecipientCallBack(a_2 callback) {
        this.callback = callback;
    }

    /** Rows shown at most; 0 shows all. */
    public void setShowAllPreviewLinesNum(int lines) {
        previewLines = lines;
        requestLayout();
    }

    public ArrayList<ReceiverList> getReceivers() {
        return new ArrayList<ReceiverList>(receivers);
    }

    /** Adds recipients; notify tells the callback. */
    public void a(ArrayList<ReceiverList> added, boolean notify) {
        for (ReceiverList r : added) addChip(r);
        if (notify && callback != null) callback.a(this, added, false);
    }

    /** Adds a recipient; notify tells the callback. */
    public void a(ReceiverList added, boolean notify) {
        addChip(added);
        if (notify && callback != null) callback.a(this, added, false);
    }

    /** Removes a recipient; notify tells the callback. */
    public void b(ReceiverList removed, boolean notify) {
        int index = receivers.indexOf(removed);
        if (index < 0) return;
        receivers.remove(index);
        removeViewAt(index);
        if (notify && callback != null) callback.b(this, removed, true);
    }

    /** Replaces all recipients. */
    public void a(ArrayList<ReceiverList> all) {
        while (!receivers.isEmpty()) {
            receivers.remove(0);
            removeViewAt(0);
        }
        for (ReceiverList r : all) addChip(r);
    }

    /** Adds an action button after the recipients (such as "Edit" or "Show Cc/Bcc"). */
    public void a(String label, boolean visible, OnClickListener listener) {
        Button action = new Button(getContext());
        action.setAllCaps(false);
        action.setText(label);
        action.setOnClickListener(listener);
        action.setVisibility(visible ? VISIBLE : GONE);
        actions.add(action);
        addView(action);
    }

    /** Shows the recipients again after their names or contacts changed. */
    public void b(ArrayList<ReceiverList> changed) {
        for (int k = 0; k < receivers.size(); k++) {
            ((Button) getChildAt(k)).setText(label(receivers.get(k)));
        }
    }

    private static CharSequence label(ReceiverList r) {
        return TextUtils.isEmpty(r.f) ? r.e : r.f;
    }

    private void addChip(final ReceiverList r) {
        receivers.add(r);
        Button chip = new Button(getContext());
        chip.setAllCaps(false);
        chip.setSingleLine(true);
        chip.setEllipsize(TextUtils.TruncateAt.END);
        chip.setText(label(r));
        addView(chip, receivers.size() - 1);
        chip.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) callback.a(ComposeRecipientArea.this, r);
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int available = width - getPaddingLeft() - getPaddingRight();
        int x = 0, rowHeight = 0, height = 0, rows = 0;
        for (int k = 0; k < getChildCount(); k++) {
            View child = getChildAt(k);
            child.measure(MeasureSpec.makeMeasureSpec(available, MeasureSpec.AT_MOST), MeasureSpec.UNSPECIFIED);
            if (x > 0 && x + child.getMeasuredWidth() > available) {
                height += rowHeight + gap;
                x = 0;
                rowHeight = 0;
                rows++;
            }
            if (previewLines > 0 && rows >= previewLines) break;
            x += child.getMeasuredWidth() + gap;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        height += rowHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int available = r - l - getPaddingLeft() - getPaddingRight();
        int x = 0, y = getPaddingTop(), rowHeight = 0, rows = 0;
        for (int k = 0; k < getChildCount(); k++) {
            View child = getChildAt(k);
            if (x > 0 && x + child.getMeasuredWidth() > available) {
                y += rowHeight + gap;
                x = 0;
                rowHeight = 0;
                rows++;
            }
            boolean shown = previewLines <= 0 || rows < previewLines;
            if (k < receivers.size()) child.setVisibility(shown ? VISIBLE : INVISIBLE);
            child.layout(getPaddingLeft() + x, y, getPaddingLeft() + x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            x += child.getMeasuredWidth() + gap;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
    }
}
