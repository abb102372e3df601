/*
 * Checks that DeviceUtils.buildSearchSelection matches only the chosen fields, adds the chosen
 * filter, starts with the account clause and doubles single quotes in the search text.
 */
package com.htc.android.mail;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The selection of a mail search built from the search-in and filter choices. */
@RunWith(RobolectricTestRunner.class)
public class SearchSelectionTest {

    @Test
    public void searchSelectionFollowsTheChosenFieldsAndFilters() {
        Context context = RuntimeEnvironment.getApplication();
        // The apostrophe in "it's" must come out doubled, so the LIKE pattern stays a single SQL
        // string literal.
        String subjectOnly = DeviceUtils.buildSearchSelection(context, 0x4 | 0x8, 7, 0, false, "it's", null, null, true);
        assertTrue(subjectOnly.contains("_subject LIKE '%it''s%'"));
        assertFalse(subjectOnly.contains("_from LIKE"));
        assertTrue(subjectOnly.contains("_read = 0"));
        assertTrue(subjectOnly.startsWith("_account = 7"));
        // With 0x800 alone, the term is matched against the from, to and subject columns together.
        String all = DeviceUtils.buildSearchSelection(context, 0x800, 7, 0, false, "x", null, null, true);
        assertTrue(all.contains("_from LIKE") && all.contains("_to LIKE") && all.contains("_subject LIKE"));
    }
}
