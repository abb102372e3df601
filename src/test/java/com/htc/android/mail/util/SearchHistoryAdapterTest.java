package com.htc.android.mail.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Recent searches of the mail list's search field: kept in the "Search_History" preferences,
 * newest first, at most ten, and offered by what is typed.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchHistoryAdapterTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // the util keeps opened preferences for the process; each test starts with its own
        SharedPreferencesUtil.removeSharedPreferences("Search_History");
    }

    private SearchHistoryAdapter<String> adapter() {
        // The limit of 10 and the divider text "Recent" are what both tests check against.
        return new SearchHistoryAdapter<String>(context, android.R.layout.simple_list_item_1, "Recent", 10);
    }

    @Test
    public void savedSearchesComeBackAndTheDropDownFollowsTheTypedText() throws Exception {
        // Saved as one comma-joined string with a trailing comma, which must load as three items
        // and not an empty fourth.
        SharedPreferencesUtil.putStringValue(context, "Search_History", "Search_History_Key", "Meeting,lunch,memo,");
        SearchHistoryAdapter<String> history = adapter();

        assertEquals(3, history.getHistorySize());
        assertEquals("Meeting", history.getHistoryItem(0));
        // Loading saved searches alone does not count as a change.
        assertFalse(history.hasChanges());
        // the divider row leads and cannot be picked
        assertEquals(4, history.size());
        assertEquals("Recent", history.getItem(0));
        assertFalse(history.isEnabled(0));
        // A row's position is its history position plus one for the divider, so history item 1 is
        // row 2.
        assertEquals("lunch", history.getItem(2));

        history.getFilter().filter("ME");
        // the filter works on its own thread and hands the rows back on the main one
        for (int i = 0; i < 200 && history.size() == 4; i++) {
            // At most 200 rounds of 10 ms, about two seconds, before the checks below fail.
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // "ME" matches "Meeting" and "memo" whatever their case, but not "lunch"; the divider
        // still leads.
        assertEquals(3, history.size());
        assertEquals("Meeting", history.getItem(1));
        assertEquals("memo", history.getItem(2));
    }

    @Test
    public void aRepeatedSearchMovesToTheTopAndTheOldestFallsOffAtTen() {
        SearchHistoryAdapter<String> history = adapter();
        assertEquals(0, history.size());
        // Each insert at 0 pushes the rest down, so q9 ends first and q0 last.
        for (int i = 0; i < 10; i++) {
            history.insertItem("q" + i, 0);
        }
        // what MultipleActivitiesMain.addSearchHistory does for a query
        history.removeItem("q3");
        history.insertItem("q3", 0);
        assertEquals(10, history.getHistorySize());
        assertEquals("q3", history.getHistoryItem(0));

        // An eleventh item drops the last one, q0, which leaves q1 last.
        history.insertItem("new", 0);
        assertEquals(10, history.getHistorySize());
        assertEquals("new", history.getHistoryItem(0));
        assertEquals("q1", history.getHistoryItem(9));
        assertTrue(history.hasChanges());
    }
}
