/*
 * Drives DriverLocationActivity under Robolectric against the Stub rule's dispatch server. It
 * checks which fields load from saved preferences, which dialogs appear at start, how the options
 * menu follows whether DriverLocationService is reported running, and how the status line reflects
 * each location post. The running state comes from the shadow ActivityManager's service list,
 * which serviceRuns sets. Tests that need stored credentials call Stub.savePrefs before the
 * activity is built, because the fields are filled during setup.
 */
package com.pelvenia.mitgun.chandra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.pelvenia.mitgun.chandra.service.DriverLocationService;
import com.pelvenia.mitgun.chandra.utils.DriverLocationUtility;

import java.time.Duration;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 1, 3 and 4: the main screen, its options menu and its live status line. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Context app = RuntimeEnvironment.getApplication();
    @Rule
    public final Stub stub = new Stub();

    private static String text(DriverLocationActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Replaces the running-service list with one DriverLocationService entry or with none.
     * DriverLocationUtility.isServiceRunningNEW and the menu follow this list, as the asserts
     * around serviceRuns(true) show.
     */
    private void serviceRuns(boolean running) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, DriverLocationService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(running ? Collections.singletonList(info) : Collections.emptyList());
    }

    @Test
    public void opensWithSavedPreferencesAndChecksPlayServicesAndGps() {
        // Saved before setup so that the three fields read 1001, 42 and secret as soon as the
        // activity is created.
        Stub.savePrefs("secret");
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With GPS off, the activity opens a "GPS disabled" dialog on start, after the Play
        // services dialog.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);

        DriverLocationActivity activity = Robolectric.buildActivity(DriverLocationActivity.class).setup().get();

        assertEquals("1001", text(activity, R.id.prefsScreenAccountNumberField));
        assertEquals("42", text(activity, R.id.prefsScreenDriverNumberField));
        assertEquals("secret", text(activity, R.id.prefsScreenDriverPasswordField));
        assertEquals("Tracking Service Stopped", text(activity, R.id.statusText));
        assertEquals(View.GONE, activity.findViewById(R.id.prefsScreenURLField).getVisibility());
        // The Play services dialog is shown first and the GPS dialog last, so index 0 and the
        // latest dialog tell them apart.
        AlertDialog playServices = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        assertTrue(shadowOf(playServices).getMessage().toString().contains("Google Play services"));
        AlertDialog gps = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("GPS disabled", shadowOf(gps).getTitle().toString());
        gps.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog button's click is handled through the main looper, so the looper is idled
        // before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void menuFollowsTheServiceAndSendsItsIntents() {
        DriverLocationActivity activity = Robolectric.buildActivity(DriverLocationActivity.class).setup().get();
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.preferencesScreenStartServiceMenu).isEnabled());
        assertFalse(menu.findItem(R.id.preferencesScreenStopServiceMenu).isEnabled());
        // With an empty service list, the start item is enabled and the stop item disabled.
        assertFalse(DriverLocationUtility.isServiceRunningNEW(activity));
        serviceRuns(true);
        assertTrue(DriverLocationUtility.isServiceRunningNEW(activity));
        // The enabled states are set in onPrepareOptionsMenu, so it is called again after the
        // service list changes.
        activity.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.preferencesScreenStartServiceMenu).isEnabled());
        assertTrue(menu.findItem(R.id.preferencesScreenStopServiceMenu).isEnabled());

        // Each getNextStartedService or getNextStoppedService call takes one entry off
        // Robolectric's queue, so each click is checked right after it.
        shadowOf(activity).clickMenuItem(R.id.preferencesScreenStartServiceMenu);
        assertEquals(DriverLocationService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.preferencesScreenStopServiceMenu);
        assertEquals(DriverLocationService.class.getName(),
                shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.preferencesScreenGPSSettingsMenuItem);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(activity).clickMenuItem(R.id.preferencesScreenExitMenu);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void statusLineShowsEachPostAndAppendsErrors() throws Exception {
        Stub.savePrefs("secret");
        // Reported as running before setup, while the controller below creates the actual service
        // so that it registers for GPS updates.
        serviceRuns(true);
        DriverLocationActivity activity = Robolectric.buildActivity(DriverLocationActivity.class).setup().get();
        Robolectric.buildService(DriverLocationService.class).create();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The request is polled for with waitFor rather than asserted at once.
        Stub.waitFor(() -> !shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

        shadowOf(lm).simulateLocation(new Location(LocationManager.GPS_PROVIDER));
        Stub.waitFor(() -> text(activity, R.id.statusText).startsWith("Location posted to server successfully at "));
        String posted = text(activity, R.id.statusText);

        // With no drivers left, the stub answers the next setlocation with "Unknown driver 1001
        // 42". The activity appends that error after a blank line under the previous success text.
        stub.server.drivers.clear();
        Location moved = new Location(LocationManager.GPS_PROVIDER);
        moved.setLatitude(1);
        // The clock moves four minutes before the moved fix is stamped with it. The second fix
        // therefore lies past the 180000 ms request interval the service starts with, and one
        // degree of latitude away from the first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        moved.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(moved);
        Stub.waitFor(() -> text(activity, R.id.statusText).equals(posted + "\n\nUnknown driver 1001 42"));
    }
}
