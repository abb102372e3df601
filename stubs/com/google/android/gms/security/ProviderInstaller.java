// Stand-in for Google Play services' security provider installer (com.google.android.gms.security.ProviderInstaller):
// Play services cannot be had here, so it reports them as not available and leaves the platform's security provider in
// place.
package com.google.android.gms.security;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

public final class ProviderInstaller {

    private ProviderInstaller() {
    }

    public static void installIfNeeded(Context context)
            throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
        throw new GooglePlayServicesNotAvailableException("Google Play services are not available");
    }
}
