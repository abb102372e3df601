/*
 * Loads the PhoneAddressDetect native library on class load and exposes two native text-detection
 * functions.
 */
package com.htc.android.mail.read;

public class PhoneAddressDetectUtil {

    static {
        System.loadLibrary("PhoneAddressDetect");
    }

    // Native methods
    public static native String nativeFindPhone(String data);
    public static native String nativeFindPhoneAddress(String data);
}
