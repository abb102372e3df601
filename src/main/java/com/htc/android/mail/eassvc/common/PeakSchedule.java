package com.htc.android.mail.eassvc.common;

import com.htc.android.mail.eassvc.account.ContactSyncTags;

/**
 * Peak time of the sync schedule.
 */
public class PeakSchedule {
    /** The peak days, as the schedule stores them. */
    public static class WeekDays extends ContactSyncTags.WeekDays {
        public WeekDays(int days) {
            super(days);
        }

        /**
         * Returns the same answer as the inherited isEveryDay.
         */
        public boolean isEveryday() {
            return isEveryDay();
        }
    }
}
