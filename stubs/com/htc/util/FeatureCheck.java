// Stand-in for the device maker's contacts feature check (com.htc.util.FeatureCheck): the feature needs a contacts
// provider on the device.
package com.htc.util;

import android.content.Context;
import android.provider.ContactsContract;

public final class FeatureCheck {

    private FeatureCheck() {
    }

    public static boolean isFeatureEnabled(Context context) {
        return context.getPackageManager().resolveContentProvider(ContactsContract.AUTHORITY, 0) != null;
    }
}
