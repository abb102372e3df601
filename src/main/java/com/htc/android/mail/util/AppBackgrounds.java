/*
 * Supplies the shared app background drawable id and declares a completion callback plus a
 * registrar that accepts one.
 */
package com.htc.android.mail.util;

import com.htc.android.mail.R;

public class AppBackgrounds {

    public static int getCommonAppBackground() {
        return R.drawable.common_app_bkg;
    }

    public interface Callback {

        void onComplete();
    }

    public interface CallbackRegistrar {

        void register(Callback callback);
    }
}
