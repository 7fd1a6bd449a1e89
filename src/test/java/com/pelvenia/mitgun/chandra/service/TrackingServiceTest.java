/*
 * Runs DriverLocationService, the boot broadcast and the repeating alarm under Robolectric against
 * the Stub server. Before each test a sticky battery broadcast reports 50 percent, so the battery
 * rule does not block requests. requests() idles the main looper and returns the GPS location
 * requests, whose count, interval and distance show what the service registered. Stored
 * preferences, battery level, GPS provider state and the server's settings reply are varied to
 * drive the service.
 */
package com.pelvenia.mitgun.chandra.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.BatteryManager;
import android.os.Looper;

import com.pelvenia.mitgun.chandra.Stub;
import com.pelvenia.mitgun.chandra.prefs.DriverLocationPrefs;

import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/** Jobs 7 to 10: the tracking service, its battery rule, the start at boot and the alarm. */
@RunWith(RobolectricTestRunner.class)
public class TrackingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    @Rule
    public final Stub stub = new Stub();

    @Before
    public void chargeTheBattery() {
        battery(50, 100);
    }

    /**
     * Sticky, so a receiver registered later still gets this latest level.
     */
    private void battery(int level, int scale) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale));
    }

    private List<LocationRequest> requests() {
        // Idles first so that pending main-thread work settles before the requests are read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER);
    }

    @Test
    public void servicePostsEachFixAndFollowsTheServersSettings() throws Exception {
        Stub.savePrefs("secret");
        stub.server.gpsmins = "5";
        stub.server.gpsmeters = "200";
        ServiceController<DriverLocationService> service = Robolectric.buildService(DriverLocationService.class).create();
        assertEquals(1, requests().size());
        // With a timer interval of 1 and no server settings yet, the first request asks for 180000
        // ms and 500 m.
        assertEquals(180000, requests().get(0).getIntervalMillis());
        assertEquals(500, requests().get(0).getMinUpdateDistanceMeters(), 0);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(43.65);
        fix.setLongitude(-79.38);
        fix.setSpeed(12.5f);
        shadowOf(lm).simulateLocation(fix);
        // The stub replies gpsmins 5 and gpsmeters 200. After the post, the single request is
        // replaced by one at 5 × 60000 = 300000 ms and 200 m.
        Stub.waitFor(() -> requests().size() == 1 && requests().get(0).getIntervalMillis() == 300000);
        assertEquals(200, requests().get(0).getMinUpdateDistanceMeters(), 0);
        // The post carries the fix's latitude, longitude and speed; for a fix with no bearing set,
        // the bearing sent is 361.0.
        assertEquals("action=setlocation&accountnumber=1001&drivernumber=42&latitude=43.65&longitude=-79.38"
                + "&speed=12.5&bearing=361.0", stub.server.positions.get(0));

        service.destroy();
        // Destroying the service leaves no GPS request and no scheduled alarm.
        assertTrue(requests().isEmpty());
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void blankPreferenceRequestsNoLocation() {
        // A password of one space counts as blank, so the service registers nothing.
        Stub.savePrefs(" ");
        Robolectric.buildService(DriverLocationService.class).create();
        assertTrue(requests().isEmpty());
    }

    @Test
    public void batteryAtTenPercentRequestsNoLocation() {
        Stub.savePrefs("secret");
        // 20 of 200 is 10 percent, and no request is made. 22 of 200 is 11 percent, and the next
        // start command registers one.
        battery(20, 200);
        ServiceController<DriverLocationService> service = Robolectric.buildService(DriverLocationService.class).create();
        assertTrue(requests().isEmpty());
        battery(22, 200);
        service.startCommand(0, 1);
        assertEquals(1, requests().size());
    }

    @Test
    public void bootStartsTheServiceOnlyWithGps() {
        // With GPS on, the boot broadcast starts the service.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DriverLocationService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // With GPS off, the boot broadcast starts nothing and shows a toast instead.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("DriverLocationService failed to start. GPS is disabled!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alarmRepeatsEveryTimerIntervalAndWakesTheDispatcherWithGps() {
        // A timer interval of 7 gives an alarm repeating every 7 × 60 × 1000 = 420000 ms.
        new DriverLocationPrefs(Stub.URL, "1001", "42", "secret", 7, 16).save(app);
        Robolectric.buildService(DriverLocationService.class).create();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(7 * 60 * 1000, alarm.getIntervalMs());
        assertEquals(1, requests().size());

        // A firing with GPS on adds one request, from 1 to 2.
        alarms.fireAlarm(alarm);
        assertEquals(2, requests().size());
        // With GPS off, a firing adds no request and the count stays at 2.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        assertEquals(2, requests().size());
    }
}
