// Stand-in for the font helper of the device maker's widget library under its shrunk name (com.htc.lib1.cc.d.a.a_2):
// the pixel sizes of the five font size levels around a reference size, and a label in the case the theme shows.
package com.htc.lib1.cc.d.a;

import android.content.Context;

import com.htc.lib1.cc.util.theme.ThemeUtils;

import java.util.Locale;

public final class a_2 {

    /** Small, medium, large, extra large and huge, relative to the reference size. */
    private static final float[] LEVEL_SCALES = { 0.85f, 1.0f, 1.15f, 1.3f, 1.5f };

    private a_2() {
    }

    /** The sizes in pixels of the font size levels, the reference dimension being the medium one. */
    public static int[] a(Context context, int referenceDimen) {
        float base = context.getResources().getDimension(referenceDimen);
        int[] sizes = new int[LEVEL_SCALES.length];
        for (int i = 0; i < sizes.length; i++) sizes[i] = Math.round(base * LEVEL_SCALES[i]);
        return sizes;
    }

    /** The label in upper case when the context is themed, else unchanged. */
    public static String a(Context context, String label) {
        if (label == null || !ThemeUtils.isThemed(context)) return label;
        return label.toUpperCase(Locale.getDefault());
    }
}
