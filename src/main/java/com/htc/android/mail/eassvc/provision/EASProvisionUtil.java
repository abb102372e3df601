package com.htc.android.mail.eassvc.provision;

/**
 * The provision helpers under the name the policy dialog uses.
 */
public class EASProvisionUtil extends ProvisionUtil {
}
