// Stand-in for the device maker's older search box (com.htc.widget.SearchBoxView): a LinearLayout whose first child is a
// RelativeLayout holding the text field.
package com.htc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class SearchBoxView extends LinearLayout {

    private final EditText textField;

    public SearchBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        RelativeLayout box = new RelativeLayout(context);
        textField = new EditText(context);
        textField.setSingleLine(true);
        box.addView(textField, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(box, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    }

    public EditText getTextField() {
        return textField;
    }
}
