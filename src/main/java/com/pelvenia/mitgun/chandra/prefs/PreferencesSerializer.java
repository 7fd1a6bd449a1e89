/*
 * Opens driverlocation.db through SQLiteOpenHelper and creates the single preferences table that
 * DriverLocationPrefs reads and writes, with one row per unique name.
 */
package com.pelvenia.mitgun.chandra.prefs;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * <p>
 * SQLite based serializer for storing persistent preferences.
 * </p>
 */
final class PreferencesSerializer extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "driverlocation.db";
    /**
     * Raising this number makes the helper call onUpgrade on existing installs.
     */
    private static final int DATABASE_VERSION = 1;

    PreferencesSerializer(Context ctx) {
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The UNIQUE constraint on preferencename keeps each name to one row, which both the
        // lookup and the update in DriverLocationPrefs depend on.
        String sql = "CREATE TABLE \"preferences\" ( \"preferenceid\" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , \"preferencename\" VARCHAR(100) NOT NULL  UNIQUE , \"preferencevalue\" VARCHAR(3000))";
        db.execSQL(sql);
        Log.i("DriverLocation.PreferencesSerializer.onCreate", "Executed SQL:" + sql);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops every stored preference, so later loads fall back to the defaults.
        String sql = "DROP TABLE IF EXISTS preferences";
        db.execSQL(sql);
        onCreate(db);
        Log.i("DriverLocation.PreferencesSerializer.onUpgrade", "Exec SQL: " + sql);
    }
}
