// Stand-in for Google Play services' exception (com.google.android.gms.common.GooglePlayServicesNotAvailableException):
// Play services are not on the device.
package com.google.android.gms.common;

/**
 * Play services' class is built from an error code and keeps it in errorCode; this one holds only
 * a message.
 */
public class GooglePlayServicesNotAvailableException extends Exception {

    public GooglePlayServicesNotAvailableException(String message) {
        super(message);
    }
}
