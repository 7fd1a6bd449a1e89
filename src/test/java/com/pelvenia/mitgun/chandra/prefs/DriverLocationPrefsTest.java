/*
 * Checks that DriverLocationPrefs loads defaults for missing or unparsable rows, and that save
 * writes values that load back unchanged, both on a first save and on a second save over existing
 * rows. The unparsable case is set up by writing a row straight into the preferences table through
 * PreferencesSerializer.
 */
package com.pelvenia.mitgun.chandra.prefs;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 11: the preference store. */
@RunWith(RobolectricTestRunner.class)
public class DriverLocationPrefsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void missingRowsAndUnparsableNumbersLoadDefaults() {
        SQLiteDatabase db = new PreferencesSerializer(ctx).getWritableDatabase();
        // Only an 'interval' row holding a non-number exists. Loading gives 1 for it and defaults
        // for every missing row, such as the gps.example URL and font size 12.
        db.execSQL("insert into preferences (preferencename, preferencevalue) values ('interval', 'abc')");
        db.close();

        DriverLocationPrefs prefs = DriverLocationPrefs.getPreferences(ctx);
        assertEquals("http://gps.example/service.ashx", prefs.getServerURL());
        assertEquals("", prefs.getAccountNumber());
        assertEquals("", prefs.getDriverPassword());
        assertEquals(1, prefs.getTimerInterval());
        assertEquals(12, prefs.getFontSize());
    }

    @Test
    public void saveInsertsThenUpdatesWithBoundValues() {
        // The apostrophe in the password checks that values are bound rather than spliced into SQL
        // text. The second save checks that existing rows are updated.
        new DriverLocationPrefs("http://a.example/s", "1001", "42", "it's", 5, 14).save(ctx);
        DriverLocationPrefs prefs = DriverLocationPrefs.getPreferences(ctx);
        assertEquals("http://a.example/s", prefs.getServerURL());
        assertEquals("it's", prefs.getDriverPassword());
        assertEquals(5, prefs.getTimerInterval());
        assertEquals(14, prefs.getFontSize());

        new DriverLocationPrefs("http://b.example/s", "2002", "7", "new", 2, 16).save(ctx);
        prefs = DriverLocationPrefs.getPreferences(ctx);
        assertEquals("http://b.example/s", prefs.getServerURL());
        assertEquals("2002", prefs.getAccountNumber());
        assertEquals("7", prefs.getDriverNumber());
        assertEquals("new", prefs.getDriverPassword());
        assertEquals(2, prefs.getTimerInterval());
    }
}
