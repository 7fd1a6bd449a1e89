/*
 * Prints the main screen for a person to read and asserts nothing. The stub offers version 2 with
 * a build resource archive as the apk. The test waits until more than one dialog has been shown,
 * then writes to standard output each listed view's resource name and text, each menu item with
 * its enabled state, and each dialog's title and message.
 */
package com.pelvenia.mitgun.chandra;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.MenuItem;
import android.widget.TextView;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command's host part (README): starts the stub, which offers version 2, opens the launcher
 * under Robolectric and prints what the screen shows. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowMainScreen {
    @Rule
    public final Stub stub = new Stub();

    @Test
    public void show() throws Exception {
        stub.server.version = 2;
        // The file is only served as the download. The stub answers /apk/ with 200 only while this
        // path is an existing file.
        stub.server.apk = new File("target/resources.ap_");
        DriverLocationActivity activity = Robolectric.buildActivity(DriverLocationActivity.class).setup().get();
        // Waiting for a second dialog makes a dialog that appears after the network reply part of
        // the printout.
        Stub.waitFor(() -> ShadowDialog.getShownDialogs().size() > 1);

        int[] views = {R.id.statusText, R.id.prefsScreenAccountNumberLabel, R.id.prefsScreenAccountNumberField,
            R.id.prefsScreenDriverNumberLabel, R.id.prefsScreenDriverNumberField, R.id.prefsScreenDriverPasswordLabel,
            R.id.prefsScreenDriverPasswordField, R.id.prefsScreenSavePreferencesButton};
        for (int id : views)
            System.out.println(activity.getResources().getResourceEntryName(id) + ": "
                    + ((TextView) activity.findViewById(id)).getText());
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            System.out.println("Menu: " + item.getTitle() + (item.isEnabled() ? "" : " (disabled)"));
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Every shown dialog is cast to AlertDialog, so a dialog of another class would fail
            // here.
            ShadowAlertDialog shown = shadowOf((AlertDialog) dialog);
            System.out.println("Dialog: " + shown.getTitle() + ": " + shown.getMessage());
        }
    }
}
