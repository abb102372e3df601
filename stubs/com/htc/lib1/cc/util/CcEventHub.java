// Stand-in for the theme helper hub of the device maker's widget library (com.htc.lib1.cc.util.CcEventHub): the theme's
// colours and mode, read from the context's theme, and observers told of the hub's events by type.
package com.htc.lib1.cc.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.SparseArray;
import android.util.TypedValue;

import com.htc.lib1.cc.CcResources;

import java.util.Observable;
import java.util.Observer;

public final class CcEventHub {

    private static final SparseArray<Observable> observables = new SparseArray<Observable>();

    private CcEventHub() {
    }

    /** An observable whose observers are told of every event. */
    private static final class TypeObservable extends Observable {
        void fire(int type) {
            setChanged();
            notifyObservers(type);
        }
    }

    public static void addObserver(int type, Observer observer) {
        synchronized (observables) {
            Observable o = observables.get(type);
            if (o == null) {
                o = new TypeObservable();
                observables.put(type, o);
            }
            o.addObserver(observer);
        }
    }

    /** Tells the observers of that type; the theme hub calls it for each event it sends. */
    public static void notifyObservers(int type) {
        Observable o;
        synchronized (observables) {
            o = observables.get(type);
        }
        if (o != null) ((TypeObservable) o).fire(type);
    }

    /** 1 when the system is in night mode, else 0. */
    public static int getThemeMode(Context context) {
        int night = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return night == Configuration.UI_MODE_NIGHT_YES ? 1 : 0;
    }

    private static int themeAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            if (value.resourceId != 0) return context.getColor(value.resourceId);
            return value.data;
        }
        return 0xFF000000;
    }

    /**
     * A colour of the theme's ThemeColor set (an index of CcResources.StyleableRes.ThemeColor); when
     * the theme leaves it unset, the theme's accent colour.
     */
    public static int getThemeColor(Context context, int index) {
        TypedArray a = context.obtainStyledAttributes(CcResources.StyleableRes.ThemeColor);
        try {
            if (a.hasValue(index)) return a.getColor(index, 0);
        } finally {
            a.recycle();
        }
        return themeAttrColor(context, android.R.attr.colorAccent);
    }

    /** A common colour of the theme: 1 text selection, 6 accent, 10 highlight background, others primary. */
    public static int getCommonColor(Context context, int which) {
        switch (which) {
            case 1:
                return themeAttrColor(context, android.R.attr.textColorHighlight);
            case 6:
                return themeAttrColor(context, android.R.attr.colorAccent);
            case 10:
                return themeAttrColor(context, android.R.attr.colorControlHighlight);
            default:
                return themeAttrColor(context, android.R.attr.colorPrimary);
        }
    }
}
