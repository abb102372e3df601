// Stand-in for the device maker's contacts contract (android.provider.HtcContactsContract): its authority is that of the
// contacts provider.
package android.provider;

import android.net.Uri;

public final class HtcContactsContract {

    public static final Uri AUTHORITY_URI = ContactsContract.AUTHORITY_URI;

    private HtcContactsContract() {
    }
}
