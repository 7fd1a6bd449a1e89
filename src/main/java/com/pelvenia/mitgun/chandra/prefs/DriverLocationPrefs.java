/*
 * Holds the driver's server address, account number, driver number, password, update interval and
 * font size, and loads or stores them as name/value rows in the preferences table that
 * PreferencesSerializer creates. getPreferences opens a readable database, reads each name through
 * getPreferenceValue, fills in defaults for missing values and parses the two integers. save opens
 * a writable database and writes each field through savePreference, which updates an existing row
 * or inserts a new one. Both methods open their own helper and database and close them in finally
 * blocks, so no connection is kept between calls.
 */
package com.pelvenia.mitgun.chandra.prefs;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.Serializable;

/**
 * <p>
 * Driver Location Preferences.
 * </p>
 */
public final class DriverLocationPrefs implements Serializable {
    private static final long serialVersionUID = 1626167871655194894L;

    private String serverURL = null;
    private String accountNumber = null;
    private String driverNumber = null;
    private String driverPassword = null;
    /**
     * Interval in minutes: DriverLocationService multiplies it by 60 * 1000 to get the alarm
     * period in milliseconds.
     */
    private int timerInterval = 1;
    private int fontSize = 12;

    public DriverLocationPrefs(String serverURL, String accountNumber, String driverNumber, String driverPassword,
            int timerInterval, int fontSize) {
        this.serverURL = serverURL;
        this.accountNumber = accountNumber;
        this.driverNumber = driverNumber;
        this.driverPassword = driverPassword;
        this.timerInterval = timerInterval;
        this.fontSize = fontSize;
    }

    public String getServerURL() {
        return serverURL;
    }

    public void setServerURL(String serverURL) {
        this.serverURL = serverURL;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getDriverNumber() {
        return driverNumber;
    }

    public void setDriverNumber(String driverNumber) {
        this.driverNumber = driverNumber;
    }

    public String getDriverPassword() {
        return driverPassword;
    }

    public void setDriverPassword(String driverPassword) {
        this.driverPassword = driverPassword;
    }

    public int getTimerInterval() {
        return timerInterval;
    }

    public void setTimerInterval(int timerInterval) {
        this.timerInterval = timerInterval;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    /**
     * Either returns a fully built instance or lets the exception propagate after the finally
     * block has closed the database and the helper.
     */
    public static DriverLocationPrefs getPreferences(Context ctx) {
        DriverLocationPrefs prefs = null;
        SQLiteDatabase db = null;
        PreferencesSerializer serializer = null;
        try {
            serializer = new PreferencesSerializer(ctx);
            db = serializer.getReadableDatabase();
            String url = getPreferenceValue("url", db);
            String accountNumber = getPreferenceValue("accountnumber", db);
            String driverNumber = getPreferenceValue("drivernumber", db);
            String driverPassword = getPreferenceValue("driverpassword", db);
            String interval = getPreferenceValue("interval", db);
            String fontSize = getPreferenceValue("fontsize", db);

            // A name with no row, or with a NULL value, comes back as null and gets its default
            // here, so every field of the result is non-null.
            if (url == null) {
                url = "http://gps.example/service.ashx";
            }

            if (accountNumber == null) {
                accountNumber = "";
            }

            if (driverNumber == null) {
                driverNumber = "";
            }

            if (driverPassword == null) {
                driverPassword = "";
            }

            if (interval == null) {
                interval = "1";
            }

            if (fontSize == null) {
                fontSize = "12";
            }

            // Example: a stored "5" gives 5, while "abc" or an empty string throws and falls back
            // to 1.
            int timerInterval = 1;
            try {
                timerInterval = Integer.parseInt(interval);
            } catch (NumberFormatException e) {
                timerInterval = 1;
            }

            int font = 12;
            try {
                font = Integer.parseInt(fontSize);
            } catch (NumberFormatException e) {
                font = 12;
            }

            prefs = new DriverLocationPrefs(url, accountNumber, driverNumber, driverPassword, timerInterval, font);
        } finally {
            // The database is closed before the helper that opened it.
            if (db != null && db.isOpen()) {
                db.close();
            }
            if (serializer != null) {
                serializer.close();
            }
        }

        return prefs;
    }

    /**
     * Uses a bound argument for the name, and returns null both when no row matches and when the
     * matching value column is NULL.
     */
    private static String getPreferenceValue(String preference, SQLiteDatabase db) {
        Cursor cursor = null;
        String preferencevalue = null;
        try {
            String sql = "SELECT preferencevalue from preferences where preferencename = ?";
            cursor = db.rawQuery(sql, new String[] { preference });
            // Because preferencename is UNIQUE, at most one row can match, and the break stops
            // after reading the first one.
            while (cursor.moveToNext()) {
                int index = cursor.getColumnIndex("preferencevalue");
                if (!cursor.isNull(index)) {
                    preferencevalue = cursor.getString(index);
                }
                break;
            }
        } finally {
            if (cursor != null) {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return preferencevalue;
    }

    /**
     * Null strings are written as the same defaults that getPreferences applies, so a save
     * followed by a load gives back equal values; the integers are stored as decimal text.
     */
    public void save(Context ctx) {
        SQLiteDatabase db = null;
        PreferencesSerializer serializer = null;

        try {

            serializer = new PreferencesSerializer(ctx);
            db = serializer.getWritableDatabase();

            savePreference("url", serverURL != null ? serverURL : "http://gps.example/service.ashx", db);

            savePreference("accountnumber", accountNumber != null ? accountNumber : "", db);

            savePreference("drivernumber", driverNumber != null ? driverNumber : "", db);

            savePreference("driverpassword", driverPassword != null ? driverPassword : "", db);

            savePreference("interval", String.valueOf(timerInterval), db);

            savePreference("fontsize", String.valueOf(fontSize), db);

        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
            if (serializer != null) {
                serializer.close();
            }
        }
    }

    private void savePreference(String preferencename, String preferencevalue, SQLiteDatabase db) {
        // Checks whether a row exists with a non-null value: if it does, the value is updated in
        // place, otherwise a new row is inserted.
        String preference = getPreferenceValue(preferencename, db);
        boolean preferenceExists = preference != null;
        if (preferenceExists) {
            String sql = "update preferences set preferencevalue = ? where preferencename = ?";
            db.execSQL(sql, new Object[] { preferencevalue, preferencename });
            Log.i("DriverLocation.DriverLocationPrefs.savePreference", "Exec SQL: " + sql);
        } else {
            String sql = "insert into preferences ( preferencename , preferencevalue ) values ( ? , ? )";
            db.execSQL(sql, new Object[] { preferencename, preferencevalue });
            Log.i("DriverLocation.DriverLocationPrefs.savePreference", "Exec SQL: " + sql);
        }
    }
}
