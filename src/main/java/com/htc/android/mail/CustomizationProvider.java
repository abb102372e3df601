package com.htc.android.mail;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.htc.customization.reader.ConfigStore;
import com.htc.customization.reader.ConfigStoreFactory;

/**
 * The operator's customization of the mail app, read from the operator's config stores.
 */
public class CustomizationProvider {

    /** Each section, then the keys its callers read from each of its sets. */
    private static final String[][] SECTIONS = {
            { "eas_sync_option", "sync_schedule_peak", "sync_schedule_off_peak", "sync_peak_time_days",
                    "sync_peak_time_start", "sync_peak_time_end", "sync_while_roaming", "conflict_resolving",
                    "mail_truncation_size", "mail_truncation_mime_size", "mail_body_type", "mail_attachment_opt",
                    "mail_filter_type", "cal_filter_type", "cal_body_format", "syncSchedulePeakOn",
                    "syncSchedulePeakOff", "peakDays", "peakTimeStart", "peakTimeEnd", "deviceModel", "deviceName",
                    "deviceFriendName", "use_ssl" },
            { "mail_common_setting", "refreshMailWhenOpenFolder", "downloadMessageWhenScroll", "deleteNonExistMail" } };

    /**
     * The customization of all mail settings, by section ("eas_sync_option", ...). A section holds
     * its sets "plenty_set1", "plenty_set2", ..., read from the config store of the section's name
     * under "plenty_setN.key"; a section with no set is left out.
     */
    public Bundle getCustomizationBundle(Context context) {
        Bundle all = new Bundle();
        for (String[] keys : SECTIONS) {
            // keys[0] is the section's name and its store, which is why the key loop below starts
            // at 1.
            ConfigStore store = new ConfigStoreFactory().open(keys[0], 1, false);
            Bundle section = new Bundle();
            // Sets are numbered from 1 with no gaps. The first set holding none of the keys ends
            // the section, so a set after a gap is never read.
            for (int n = 1; ; n++) {
                Bundle set = new Bundle();
                for (int k = 1; k < keys.length; k++) {
                    String value = store.getString("plenty_set" + n + "." + keys[k], null);
                    // Keys the store lacks are left out of the set rather than stored as null.
                    if (value != null) {
                        set.putString(keys[k], value);
                    }
                }
                // An empty set ends the section.
                if (set.isEmpty()) {
                    break;
                }
                section.putBundle("plenty_set" + n, set);
            }
            // A section without plenty_set1 gets no entry at all, not an empty bundle.
            if (!section.isEmpty()) {
                all.putBundle(keys[0], section);
            }
        }
        return all;
    }

    public Bundle getMailCustomizationData(Context context) {
        return getCustomizationBundle(context);
    }

    /** A drawable of the app by name, 0 if there is none. */
    public static int getDrawableResId(Context context, String name) {
        // Looked up by name at run time; a null or unknown name gives 0.
        return name == null ? 0 : context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /** After the customization changed the mail service restarts with it. */
    public static void onCustomizationChanged(Context context) {
        // Posted to the main looper, so the restart runs on the UI thread even when this is called
        // from a worker.
        new Handler(Looper.getMainLooper()).post(new ServiceStarter(new CustomizationProvider(), context));
    }
}
