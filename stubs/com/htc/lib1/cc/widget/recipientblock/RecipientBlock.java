// Stand-in for the device maker's recipient block (com.htc.lib1.cc.widget.recipientblock.RecipientBlock): a vertical
// LinearLayout of the recipient chips above a row of the address input and the contact picker button.
package com.htc.lib1.cc.widget.recipientblock;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.htc.lib1.popup.widget.HtcAutoCompleteTextView;
import com.htc.lib1.popup.widget.HtcImageButton;

public class RecipientBlock extends LinearLayout {

    private final ComposeRecipientArea area;
    private final HtcAutoCompleteTextView input;
    private final HtcImageButton picker;

    public RecipientBlock(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        area = new ComposeRecipientArea(context);
        addView(area, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        input = new HtcAutoCompleteTextView(context);
        input.setSingleLine(true);
        row.addView(input, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        picker = new HtcImageButton(context);
        picker.setImageResource(android.R.drawable.ic_input_add);
        row.addView(picker, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Readies the block for an activity: showAll lets the area show every row, editable lets the
     * input take text.
     */
    public void a(android.app.Activity activity, Object style, boolean showAll, boolean editable) {
        area.setShowAllPreviewLinesNum(showAll ? 0 : 1);
        input.setEnabled(editable);
    }

    public ComposeRecipientArea getComposeRecipientArea() {
        return area;
    }

    public HtcAutoCompleteTextView getInputTextView() {
        return input;
    }

    public HtcImageButton getPickerButton() {
        return picker;
    }
}
