/*
 * Checks sign-in and saving on DriverLocationActivity and on the DriverLocation preferences screen
 * against the Stub server, which knows only driver 1001 / 42 / secret. Input errors show a dialog
 * straight after the click. Outcomes that need the server's answer are awaited with Stub.waitFor
 * until the screen finishes or the expected dialog appears. latestDialog joins title and message
 * as "Title: message", so each outcome is compared as one string.
 */
package com.pelvenia.mitgun.chandra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import com.pelvenia.mitgun.chandra.prefs.DriverLocationPrefs;
import com.pelvenia.mitgun.chandra.service.DriverLocationService;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2 and 6: sign in and save, on the main screen and on the preferences screen. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Rule
    public final Stub stub = new Stub();

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String latestDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
    }

    @Test
    public void mainScreenSignsInSavesAndRestartsTheService() throws Exception {
        DriverLocationActivity activity = Robolectric.buildActivity(DriverLocationActivity.class).setup().get();
        type(activity, R.id.prefsScreenAccountNumberField, "1001");
        type(activity, R.id.prefsScreenDriverPasswordField, "secret");
        activity.findViewById(R.id.prefsScreenSavePreferencesButton).performClick();
        // An empty driver number is rejected before any request, and focus moves to that field.
        assertEquals("Error: Please enter the driver number", latestDialog());
        assertTrue(activity.findViewById(R.id.prefsScreenDriverNumberField).hasFocus());

        type(activity, R.id.prefsScreenDriverNumberField, "42");
        activity.findViewById(R.id.prefsScreenSavePreferencesButton).performClick();
        // Once the activity finishes, the stored preferences hold the typed values, the service
        // has been started and the success toast has been shown, as checked below.
        Stub.waitFor(activity::isFinishing);
        DriverLocationPrefs saved = DriverLocationPrefs.getPreferences(activity);
        assertEquals("1001 42 secret", saved.getAccountNumber() + " " + saved.getDriverNumber() + " " + saved.getDriverPassword());
        assertEquals(DriverLocationService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertEquals("Preferences saved successfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongPasswordShowsTheServersErrorAndTheButtonTriesAgain() throws Exception {
        DriverLocationActivity activity = Robolectric.buildActivity(DriverLocationActivity.class).setup().get();
        type(activity, R.id.prefsScreenAccountNumberField, "1001");
        type(activity, R.id.prefsScreenDriverNumberField, "42");
        type(activity, R.id.prefsScreenDriverPasswordField, "wrong");
        // The save menu item leads to the same sign-in as the button.
        shadowOf(activity).clickMenuItem(R.id.preferencesScreenSaveMenu);
        Stub.waitFor(() -> latestDialog().equals("Error: Invalid account number, driver number or password"));
        // A rejected login stores nothing, so the account number still loads as its empty default.
        assertEquals("", DriverLocationPrefs.getPreferences(activity).getAccountNumber());

        type(activity, R.id.prefsScreenDriverPasswordField, "secret");
        activity.findViewById(R.id.prefsScreenSavePreferencesButton).performClick();
        Stub.waitFor(activity::isFinishing);
        assertEquals("1001", DriverLocationPrefs.getPreferences(activity).getAccountNumber());
    }

    @Test
    public void preferencesScreenNeedsTheUrlAndSavesIt() throws Exception {
        DriverLocation screen = Robolectric.buildActivity(DriverLocation.class).setup().get();
        // A single space is treated as no URL.
        type(screen, R.id.prefsScreenURLField, " ");
        screen.findViewById(R.id.prefsScreenSavePreferencesButton).performClick();
        assertEquals("Error: Please enter the server url", latestDialog());

        type(screen, R.id.prefsScreenURLField, "http://dispatch.example/service.ashx");
        type(screen, R.id.prefsScreenAccountNumberField, "1001");
        type(screen, R.id.prefsScreenDriverNumberField, "42");
        type(screen, R.id.prefsScreenDriverPasswordField, "secret");
        screen.findViewById(R.id.prefsScreenSavePreferencesButton).performClick();
        Stub.waitFor(screen::isFinishing);
        // This screen reports success with a dialog, where the main screen uses a toast.
        assertEquals("Success: Preferences saved successfully", latestDialog());
        assertEquals("http://dispatch.example/service.ashx", DriverLocationPrefs.getPreferences(screen).getServerURL());
        assertEquals(DriverLocationService.class.getName(),
                shadowOf(screen).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void preferencesScreenGivesUpOnAServerThatNeverAnswers() throws Exception {
        // The socket listens with a backlog of 1 but is never accepted, so a connection can open
        // yet no reply ever comes. Pointing http.proxyPort at it sends the save's request there.
        // Stub.savePrefs fills the fields so that the input checks pass.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
            Stub.savePrefs("secret");
            DriverLocation screen = Robolectric.buildActivity(DriverLocation.class).setup().get();
            screen.findViewById(R.id.prefsScreenSavePreferencesButton).performClick();
            // Twenty seconds covers the 20-second read timeout in XMLparser. waitFor's ten seconds
            // at most then cover the error dialog.
            Thread.sleep(20_000);
            Stub.waitFor(() -> latestDialog().equals("Error: Read timed out"));
        }
    }
}
