/*
 * Maps numeric event sensitivity codes to the labels PUBLIC, PRIVATE or CONFIDENTIAL, checks
 * whether a string is one of those labels, and tests scores against a fixed cut-off, all through
 * one shared instance with no state, got from getInstance.
 */
package com.htc.android.mail.meeting;

import android.text.TextUtils;

import java.util.concurrent.locks.ReentrantLock;

public class SensitivityHelper {
    private static final ReentrantLock lock = new ReentrantLock();
    private static SensitivityHelper instance = null;

    /**
     * Checks for an instance before taking the lock and again under it, so callers only contend
     * for the lock while the first instance is being built.
     */
    public static SensitivityHelper getInstance() {
        if (instance == null) {
            lock.lock();
            try {
                if (instance == null)
                    instance = new SensitivityHelper();
            } finally {
                lock.unlock();
            }
        }
        return instance;
    }

    /**
     * Null and empty strings give false; otherwise the match ignores case, so "private" passes.
     */
    public boolean isValidSensitivity(String aSensitivity) {
        return !TextUtils.isEmpty(aSensitivity) && ("PUBLIC".equalsIgnoreCase(aSensitivity)
                || "PRIVATE".equalsIgnoreCase(aSensitivity) || "CONFIDENTIAL".equalsIgnoreCase(aSensitivity));
    }

    /**
     * The same code means different things per source: 1 is PRIVATE for Exchange but CONFIDENTIAL
     * for CalendarContract. A null source returns null, any other source gives PUBLIC, and unknown
     * codes fall back to PUBLIC.
     */
    public String getSensitivityLabel(MeetingRequest.EventSource aEventSource, int aSensitivity) {
        String sensitivity = null;
        if (aEventSource != null) {
            sensitivity = "PUBLIC";
            if (aEventSource == MeetingRequest.EventSource.Exchange) {
                switch (aSensitivity) {
                case 1:
                case 2:
                    sensitivity = "PRIVATE";
                    break;
                case 3:
                    sensitivity = "CONFIDENTIAL";
                    break;
                case 0:
                default:
                    sensitivity = "PUBLIC";
                    break;
                }
            } else if (aEventSource == MeetingRequest.EventSource.CalendarContract) {
                switch (aSensitivity) {
                case 1:
                    sensitivity = "CONFIDENTIAL";
                    break;
                case 2:
                    sensitivity = "PRIVATE";
                    break;
                case 0:
                default:
                    sensitivity = "PUBLIC";
                    break;
                }
            }
        }
        return sensitivity;
    }

    /**
     * The test is strict: 2.5 itself gives false, 2.51 gives true.
     */
    public boolean isAboveThreshold(double aScore) {
        return aScore > 2.5;
    }

}
