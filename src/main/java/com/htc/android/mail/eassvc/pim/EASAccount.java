package com.htc.android.mail.eassvc.pim;

import android.os.Parcel;

/**
 * The account settings parcel under the name its creator uses; it carries what EASAccountInfo
 * carries.
 */
public class EASAccount extends EASAccountInfo {
    /**
     * Package-private: only code in this package can build one from a parcel.
     */
    EASAccount(Parcel in) {
        super(in);
    }
}
