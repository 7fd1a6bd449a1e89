package com.pelvenia.mitgun.chandra.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/**
 * <P>
 * Keeps the battery charge, in percent, from Intent.ACTION_BATTERY_CHANGED broadcasts.
 * </P>
 */
public class BatteryInfoReceiver extends BroadcastReceiver {

    // Until the first broadcast arrives the level is not known, and that must not stop tracking.
    private static int batteryLevel = 100;

    @Override
    public void onReceive(Context ctx, Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level >= 0 && scale > 0) {
            batteryLevel = level * 100 / scale;
        }
    }

    public static int getBatteryLevel() {
        return batteryLevel;
    }
}
