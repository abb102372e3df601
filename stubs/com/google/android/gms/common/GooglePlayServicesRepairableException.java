// Stand-in for Google Play services' exception (com.google.android.gms.common.GooglePlayServicesRepairableException):
// Play services are present but must be updated or enabled.
package com.google.android.gms.common;

/**
 * Play services' class carries a status code and a repair intent; this one carries neither.
 */
public class GooglePlayServicesRepairableException extends Exception {
}
