// Stand-in for the text appearance helper of the device maker's widget library (com.htc.lib1.cc.util.text.TextAppearance):
// puts the size, colour and typeface of a text appearance style on a paint.
package com.htc.lib1.cc.util.text;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextPaint;

public final class TextAppearance {

    private static final int[] ATTRS = { android.R.attr.textSize, android.R.attr.textStyle, android.R.attr.textColor };

    private TextAppearance() {
    }

    /** Applies the style to the paint; unless keepColor, its colour too. */
    public static void apply(Context context, int style, TextPaint paint, boolean keepColor) {
        TypedArray a = context.obtainStyledAttributes(style, ATTRS);
        try {
            int size = a.getDimensionPixelSize(0, 0);
            if (size > 0) paint.setTextSize(size);
            paint.setTypeface(Typeface.defaultFromStyle(a.getInt(1, Typeface.NORMAL)));
            if (!keepColor) {
                ColorStateList colors = a.getColorStateList(2);
                if (colors != null) paint.setColor(colors.getDefaultColor());
            }
        } finally {
            a.recycle();
        }
    }
}
