// Stand-in for the device maker's Exchange mail contract (com.htc.android.pim.eas.EASMail): its accounts table is the
// accounts table of this program's `mail` provider, where Exchange accounts have _provider 'Exchange'.
package com.htc.android.pim.eas;

import android.net.Uri;

public final class EASMail {

    public static final Uri EASACCOUNTS_URI = Uri.parse("content://mail/accounts");

    private EASMail() {
    }
}
