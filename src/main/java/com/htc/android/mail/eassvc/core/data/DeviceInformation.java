package com.htc.android.mail.eassvc.core.data;

/**
 * The device as Settings/DeviceInformation describes it.
 */
public class DeviceInformation {
    /**
     * All fields are public and stay null until a caller fills them.
     */
    public String model;
    public String imei;
    public String friendlyName;
    public String os;
    public String phoneNumber;
}
