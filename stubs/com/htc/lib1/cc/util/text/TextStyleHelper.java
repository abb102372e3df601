// Stand-in for the text style helper of the device maker's widget library (com.htc.lib1.cc.util.text.TextStyleHelper):
// puts the text appearance a theme attribute names on a paint.
package com.htc.lib1.cc.util.text;

import android.content.Context;
import android.text.TextPaint;
import android.util.TypedValue;

public final class TextStyleHelper {

    private TextStyleHelper() {
    }

    /** Applies the style that the theme attribute attr names; unless keepColor, its colour too. */
    public static void applyStyle(Context context, int attr, TextPaint paint, boolean keepColor) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true) && value.resourceId != 0) {
            TextAppearance.apply(context, value.resourceId, paint, keepColor);
        }
    }
}
