package com.htc.android.mail.eassvc.pim;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The sync options of an Exchange account, kept in its eas_opt.prefs.
 * <p>
 * Schedules are the ScheduleManager codes (0 manual, 1 push, 2-9 and 11 intervals, 10 smart):
 * syncSchedule overall, peakSchedule and offPeakSchedule in and out of peak time. Peak time is
 * peakTimeStart to peakTimeEnd (minutes of the day) on peakDays (bit d-1 for Calendar day d).
 * disableAtXMode allows automatic sync while roaming. mailBodyType is the AirSyncBase body type
 * (1 text, 2 HTML, 4 MIME); mailTruncateSize and mailTruncateMimeSize are truncation options,
 * mailAttachmentOpt the attachment download option (ContactSyncTags tables); calFilter the
 * calendar lookback (FilterType) and calBodyFormat its body type; conflictResolving 0 keeps the
 * client's change, 1 the server's. schedule is the schedule applied now, accountId the account.
 */
public class EASOptions implements Parcelable {
    public static final Parcelable.Creator<EASOptions> CREATOR = new Parcelable.Creator<EASOptions>() {
        @Override
        public EASOptions createFromParcel(Parcel in) {
            return new EASOptions(in);
        }

        @Override
        public EASOptions[] newArray(int size) {
            return new EASOptions[size];
        }
    };

    /**
     * -1 until set: no account.
     */
    public int accountId = -1;
    public int syncSchedule = 4;
    public int peakSchedule = 4;
    public int offPeakSchedule = 6;
    /**
     * Bits 1 to 5 are Calendar days 2 (Monday) to 6 (Friday), so the default is weekdays.
     */
    public int peakDays = 0x3E;
    /**
     * 480 minutes is 08:00; peakTimeEnd's 1020 is 17:00.
     */
    public int peakTimeStart = 8 * 60;
    public int peakTimeEnd = 17 * 60;
    public boolean disableAtXMode = false;
    public int conflictResolving = 1;
    public int mailTruncateSize = 4;
    public int mailTruncateMimeSize = 4;
    public int mailBodyType = 1;
    public int mailAttachmentOpt = 2;
    public int calFilter = 4;
    public int calBodyFormat = 1;
    /**
     * None of the schedule codes is negative, so MIN_VALUE stands apart from all of them until a
     * schedule is applied.
     */
    public int schedule = Integer.MIN_VALUE;
    /** The tasks lookback (FilterType) the backup keeps; 0 is all tasks. */
    public int taskFilterType = 0;

    /**
     * Defaults for a server of that protocol version: from 12.0 mail comes as HTML and push is
     * the schedule; before, as text on a 15-minute schedule.
     */
    public EASOptions(double protocolVersion) {
        // Only syncSchedule and peakSchedule move to push (1); offPeakSchedule stays 6 whatever
        // the version. For example, 14.1 gives an HTML body and push, while 2.5 keeps text and
        // schedule 4.
        if (protocolVersion >= 12.0) {
            mailBodyType = 2;
            syncSchedule = 1;
            peakSchedule = 1;
        }
    }

    /**
     * Same order as writeToParcel; taskFilterType comes last in both.
     */
    EASOptions(Parcel in) {
        accountId = in.readInt();
        syncSchedule = in.readInt();
        peakSchedule = in.readInt();
        offPeakSchedule = in.readInt();
        peakDays = in.readInt();
        peakTimeStart = in.readInt();
        peakTimeEnd = in.readInt();
        // Travels as 1 or 0; any nonzero value reads as true.
        disableAtXMode = in.readInt() != 0;
        conflictResolving = in.readInt();
        mailTruncateSize = in.readInt();
        mailTruncateMimeSize = in.readInt();
        mailBodyType = in.readInt();
        mailAttachmentOpt = in.readInt();
        calFilter = in.readInt();
        calBodyFormat = in.readInt();
        schedule = in.readInt();
        taskFilterType = in.readInt();
    }

    /** Whether the stored settings are the same (the applied schedule is not a setting). */
    public boolean isSameAs(EASOptions o) {
        // accountId, schedule and taskFilterType are not compared, so two accounts with equal
        // settings count as the same. A null o gives false.
        return o != null && syncSchedule == o.syncSchedule && peakSchedule == o.peakSchedule
                && offPeakSchedule == o.offPeakSchedule && peakDays == o.peakDays
                && peakTimeStart == o.peakTimeStart && peakTimeEnd == o.peakTimeEnd
                && disableAtXMode == o.disableAtXMode && conflictResolving == o.conflictResolving
                && mailTruncateSize == o.mailTruncateSize && mailTruncateMimeSize == o.mailTruncateMimeSize
                && mailBodyType == o.mailBodyType && mailAttachmentOpt == o.mailAttachmentOpt
                && calFilter == o.calFilter && calBodyFormat == o.calBodyFormat;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(accountId);
        out.writeInt(syncSchedule);
        out.writeInt(peakSchedule);
        out.writeInt(offPeakSchedule);
        out.writeInt(peakDays);
        out.writeInt(peakTimeStart);
        out.writeInt(peakTimeEnd);
        out.writeInt(disableAtXMode ? 1 : 0);
        out.writeInt(conflictResolving);
        out.writeInt(mailTruncateSize);
        out.writeInt(mailTruncateMimeSize);
        out.writeInt(mailBodyType);
        out.writeInt(mailAttachmentOpt);
        out.writeInt(calFilter);
        out.writeInt(calBodyFormat);
        out.writeInt(schedule);
        out.writeInt(taskFilterType);
    }
}
