package com.htc.android.mail;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * The operator's customization of the mail app. The device's customization data can't be had
 * here, so the bundles are empty: every caller then keeps its defaults.
 */
public class CustomizationProvider {

    /** The customization of all mail settings, by section ("eas_sync_option", ...). */
    public Bundle getCustomizationBundle(Context context) {
        return new Bundle();
    }

    public Bundle getMailCustomizationData(Context context) {
        return getCustomizationBundle(context);
    }

    /** A drawable of the app by name, 0 if there is none. */
    public static int getDrawableResId(Context context, String name) {
        return name == null ? 0 : context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /** After the customization changed the mail service restarts with it. */
    public static void onCustomizationChanged(Context context) {
        new Handler(Looper.getMainLooper()).post(new ServiceStarter(new CustomizationProvider(), context));
    }
}
