// Stand-in for the device maker's named value reader (com.htc.lib1.popup.widget.ReflectUtil): a value by name, from the
// program's dimension or integer resource of that name, or for "HtcListItemHeight" the theme's preferred list item
// height; null when there is none.
package com.htc.lib1.popup.widget;

import android.content.Context;
import android.content.res.Resources;

public final class ReflectUtil {

    private ReflectUtil() {
    }

    public static Object getResourceValue(Context context, String name) {
        Resources res = context.getResources();
        int dimen = res.getIdentifier(name, "dimen", context.getPackageName());
        if (dimen != 0) return res.getDimensionPixelSize(dimen);
        int integer = res.getIdentifier(name, "integer", context.getPackageName());
        if (integer != 0) return res.getInteger(integer);
        return com.htc.lib1.cc.widget.bg.a(context, name);
    }

    public static Object getFieldValue(Context context, String name) {
        return getResourceValue(context, name);
    }

    public static Object getIntValueByName(Context context, String name) {
        return getResourceValue(context, name);
    }
}
