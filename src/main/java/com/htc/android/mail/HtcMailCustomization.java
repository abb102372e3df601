package com.htc.android.mail;

/** The older code's name of {@link CustomizationProvider}. */
public class HtcMailCustomization extends CustomizationProvider {
}
