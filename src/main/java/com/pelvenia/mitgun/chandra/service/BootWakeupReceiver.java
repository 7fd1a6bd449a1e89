package com.pelvenia.mitgun.chandra.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.util.Log;
import android.widget.Toast;

/**
 * <P>
 * Boot wake up receiver. This class is responsible for starting up the service when the device boots up.
 * </P>
 */
public class BootWakeupReceiver extends BroadcastReceiver {

    /**
     * GPS must be enabled in settings; otherwise the service is not started here and a toast is
     * shown instead.
     */
    @Override
    public void onReceive(Context ctx, Intent intent) {

        boolean gpsIsEnabled = false;

        final LocationManager manager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);

        gpsIsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        // Only GPS based location is used; without it the service is not started.

        if (!gpsIsEnabled) {
            Log.i("BootWakeupReceiver.onReceive", "Unable to start service, GPS is turned off in settings");
            Toast.makeText(ctx, "DriverLocationService failed to start. GPS is disabled!", Toast.LENGTH_LONG).show();
            return;
        }

        // Any failure while starting the service is caught and reported as a toast, so the
        // receiver never throws back to the system.
        try {
            Intent startIntent = new Intent(ctx, DriverLocationService.class);
            ctx.startService(startIntent);
            Toast.makeText(ctx, "DriverLocationService starting. BootWakeupReceiver", Toast.LENGTH_LONG).show();
        } catch (Throwable t) {
            Toast.makeText(ctx, "DriverLocationService failed to start", Toast.LENGTH_LONG).show();
        }
    }
}
