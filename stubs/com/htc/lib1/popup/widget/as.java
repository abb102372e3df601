// Stand-in for the device maker's two-line text with progress under its shrunk name (com.htc.lib1.popup.widget.as): an
// HtcListItem2LineText with an HtcProgressBar below its texts, hidden until shown.
package com.htc.lib1.popup.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class as extends HtcListItem2LineText {

    private final HtcProgressBar progressBar;

    public as(Context context) {
        this(context, null);
    }

    public as(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressBar = new HtcProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setVisibility(GONE);
        addView(progressBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }
}
