package com.htc.android.mail.eassvc.util;

/**
 * Whether scheduled syncs may run now.
 */
public class SchedulePolicy {
    /**
     * Returned by Cache.getSchedulingStatus; only ALLOW lets isSyncAllowed pass.
     */
    public enum SchedulingStatus {
        ALLOW,
        DISALLOW_AIRPLANE_MODE_AND_NO_NETWORK,
        DISALLOW_ROAMING_AND_POLICY_SYNCWHILEROAMING_NOT_ALLOWED
    }
}
