/*
 * Tests of the peak-time settings screen over a registered mail provider. setUp inserts one
 * account with peak days Monday to Friday, drops any cached copy of it and opens the screen on the
 * account's URI. Helpers click a preference to open its dialog, tap day rows by their Calendar
 * constant and press dialog buttons. After each action they idle the main looper so the dialog's
 * callbacks have run before the asserts. Peak days form a bit mask in which bit (Calendar day - 1)
 * stands for a day: Sunday is 0x01, Monday 0x02 and Saturday 0x40, so 0x3E covers Monday to
 * Friday.
 */
package com.htc.android.mail.easclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import com.htc.android.mail.AccountPool;
import com.htc.android.mail.provider.MailProvider;
import com.htc.android.mail.provider.MailProviderContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/**
 * Peak days and peak hours of a mail account: the pickers edit a copy that is saved when the
 * picker closes, and a week without peak days is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class PeakTimeSettingTest {
    private PeakTimeSetting setting;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(MailProvider.class, "mail");
        ContentValues v = new ContentValues();
        v.put("_protocol", 2);
        v.put("_desc", "Home");
        v.put("_emailaddress", "bob@example.org");
        // Monday to Friday
        v.put("_peakdays", 0x3E);
        v.put("_del", -1);
        // The id parsed from the returned URI is used both to evict the cached account and to
        // build the screen's intent.
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(MailProviderContract.accounts, v);
        // the account cache outlives a test
        AccountPool.getInstance(RuntimeEnvironment.getApplication()).removeAccount(ContentUris.parseId(uri));
        Intent intent = new Intent(Intent.ACTION_MAIN, ContentUris.withAppendedId(MailProviderContract.accounts,
                ContentUris.parseId(uri)));
        setting = Robolectric.buildActivity(PeakTimeSetting.class, intent).setup().get();
    }

    private Dialog openPicker(android.preference.Preference pref) {
        // The dialog shown before the click is recorded, so assertNotSame proves the click opened
        // a new dialog and the latest one is not left over from earlier.
        Dialog before = ShadowDialog.getLatestDialog();
        pref.getOnPreferenceClickListener().onPreferenceClick(pref);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        assertNotSame(before, picker);
        assertTrue(picker.isShowing());
        return picker;
    }

    private static void toggleDay(AlertDialog days, int calendarDay) {
        ListView list = days.getListView();
        // The rows are in Calendar order starting at position 0: Sunday (1) is at position 0 and
        // Saturday (7) at position 6. The position is also passed as the row id.
        list.performItemClick(null, calendarDay - 1, calendarDay - 1);
    }

    private static void press(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        // Idling runs the work the button click posts, such as the save or the dismiss, before the
        // caller asserts.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pickedDaysAreSavedWhenThePickerCloses() {
        AlertDialog days = (AlertDialog) openPicker(setting.peakDaysPref);
        toggleDay(days, java.util.Calendar.SATURDAY);
        toggleDay(days, java.util.Calendar.MONDAY);
        press(days, DialogInterface.BUTTON_POSITIVE);
        // Saturday is added and Monday removed: 0x3E (62) + 0x40 (64) - 0x02 (2) = 0x7C (124).
        assertEquals(0x3E + 0x40 - 0x02, setting.account.getPeakDays(setting));
    }

    @Test
    public void cancelledPickerKeepsTheDays() {
        AlertDialog days = (AlertDialog) openPicker(setting.peakDaysPref);
        toggleDay(days, java.util.Calendar.SUNDAY);
        // Negative throws away the edited copy, so Sunday is not added to the saved days.
        press(days, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0x3E, setting.account.getPeakDays(setting));
    }

    @Test
    public void pickerClosedWithBackKeepsTheDays() {
        AlertDialog days = (AlertDialog) openPicker(setting.peakDaysPref);
        toggleDay(days, java.util.Calendar.SUNDAY);
        // Cancelling the dialog, as Back does, discards the edit in the same way Negative does.
        days.cancel();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0x3E, setting.account.getPeakDays(setting));
    }

    @Test
    public void weekWithoutPeakDaysIsRefused() {
        AlertDialog days = (AlertDialog) openPicker(setting.peakDaysPref);
        // Monday (2) to Friday (6) clears all five saved days, leaving a mask of 0, which the
        // screen refuses.
        for (int day = java.util.Calendar.MONDAY; day <= java.util.Calendar.FRIDAY; day++) {
            toggleDay(days, day);
        }
        press(days, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0x3E, setting.account.getPeakDays(setting));
        // the error's OK opens the picker again, on the saved days
        Dialog error = ShadowDialog.getLatestDialog();
        assertNotSame(days, error);
        press(error, DialogInterface.BUTTON_POSITIVE);
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        // Monday's row (position 1) is checked again, so the reopened picker shows the saved 0x3E
        // and not the emptied copy.
        assertTrue(again.getListView().isItemChecked(java.util.Calendar.MONDAY - 1));
    }

    @Test
    public void peakStartIsSavedInMinutesOfTheDay() {
        TimePickerDialog start = (TimePickerDialog) openPicker(setting.peakTimeStartPref);
        start.updateTime(9, 30);
        press(start, DialogInterface.BUTTON_POSITIVE);
        // The start is stored as minutes after midnight: 9 * 60 + 30 = 570.
        assertEquals(9 * 60 + 30, setting.account.getPeakTimeStart(setting));
        // The summary is checked against the screen's own formatter, so the test does not depend
        // on the locale's time format.
        assertEquals(setting.formatTimeOfDay(9, 30), setting.peakTimeStartPref.getSummary().toString());
    }
}
