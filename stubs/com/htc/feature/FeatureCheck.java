// Stand-in for the device maker's feature check (com.htc.feature.FeatureCheck): the contact-group feature needs a
// contacts provider on the device, the phone feature needs telephony.
package com.htc.feature;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.ContactsContract;

public final class FeatureCheck {

    private FeatureCheck() {
    }

    /** Whether the device has a contacts provider, whose groups the feature reads. */
    public static boolean isEnabled(Context context) {
        return context.getPackageManager().resolveContentProvider(ContactsContract.AUTHORITY, 0) != null;
    }

    public static boolean isPhoneSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }
}
