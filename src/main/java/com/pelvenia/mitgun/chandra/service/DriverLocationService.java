/*
 * Runs in the background, scheduling a repeating wakeup alarm at the stored interval, listening
 * for battery changes and starting a LocationDispatcher that queries and posts the location. init
 * runs from both onCreate and onStartCommand, so on the first start it runs twice. Each run
 * therefore first cancels the previous alarm, unregisters the previous battery receiver and stops
 * the previous dispatcher before creating new ones. onDestroy tears down the same three pieces.
 */
package com.pelvenia.mitgun.chandra.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.pelvenia.mitgun.chandra.prefs.DriverLocationPrefs;

/**
 * <P>
 * Service that queries the driver's location and posts it.
 * </P>
 */
public class DriverLocationService extends Service {

    private AlarmManager manager = null;
    private PendingIntent intent = null;

    private BatteryInfoReceiver battInfoReceiver = null;
    private LocationDispatcher locDisp = null;

    @Override
    public void onCreate() {
        super.onCreate();
        init();
    }

    private void init() {

        // cancel if already existed

        if (manager != null && intent != null) {
            manager.cancel(intent);
        }

        // Fires WakeupReceiver every timer interval, in minutes.
        long interval = DriverLocationPrefs.getPreferences(this).getTimerInterval() * 60 * 1000L;
        manager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Request code 0 and the same target class give the same PendingIntent on each init, which
        // the cancel above relies on.
        intent = PendingIntent.getBroadcast(this, 0, new Intent(this, WakeupReceiver.class), 0);
        // Example: an interval of 5 gives 300000 ms, so the first broadcast fires five minutes
        // from now and then repeats every five minutes, waking the device if needed.
        manager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, interval, intent);

        // On the first run no receiver is registered yet, and the exception that
        // unregisterReceiver throws in that case is ignored.
        try {
            unregisterReceiver(battInfoReceiver);
        } catch (Throwable t) {
        }

        battInfoReceiver = new BatteryInfoReceiver();

        registerReceiver(battInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        // The dispatcher it replaces stops its updates first.
        if (locDisp != null) {
            locDisp.stopFetch();
        }
        locDisp = new LocationDispatcher(this);
        // The first location query is sent right away, without waiting for the first alarm.
        locDisp.queryLocationAndPost();

        Toast.makeText(this, "DriverLocationService starting. Service Init", Toast.LENGTH_LONG).show();

    }

    /**
     * Overrides Service.onStartCommand method.
     * onStartCommand will be called if the service is started by calling startService method.
     * @param intent intent object
     * @param flags flags
     * @param startId startId
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("DriverLocationService.onStartCommand", "Service.onStartCommand method called");
        init();
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {

        if (manager != null && intent != null) {
            manager.cancel(intent);
        }

        if (battInfoReceiver != null) {
            unregisterReceiver(battInfoReceiver);
        }

        if (locDisp != null) {
            locDisp.stopFetch();
            locDisp = null;
        }

        manager = null;
        intent = null;
        battInfoReceiver = null;

        Log.d("DriverLocationService.onDestroy", "DriverLocationService destroyed");

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Binder binder = new Binder() {
            public DriverLocationService getService() {
                return DriverLocationService.this;
            }
        };

        return binder;
    }
}
