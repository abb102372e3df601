// Stand-in for the device maker's drawable helper (com.htc.lib1.cc.DrawableUtils): RoundedFactory makes circular
// RoundedBitmapDrawables of the support library.
package com.htc.lib1.cc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;

public final class DrawableUtils {

    private DrawableUtils() {
    }

    public static final class RoundedFactory {
        private RoundedFactory() {
        }

        public static RoundedBitmapDrawable createFromBitmap(Context context, Bitmap bitmap) {
            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
            drawable.setCircular(true);
            return drawable;
        }

        public static RoundedBitmapDrawable createFromResource(Context context, int resId) {
            return createFromBitmap(context, BitmapFactory.decodeResource(context.getResources(), resId));
        }
    }
}
