/*
 * Tests the app update with the stub as update server. Before each test it offers version 2 with a
 * temporary apk file, builds the activity, gives the installed package a signature made of the
 * same bytes, and waits for the "Upgrade" dialog. The shadow package manager takes an archive's
 * raw bytes as its signature, so rewriting the served file decides whether the signatures match.
 * Each test answers yes and checks the install intent, the deleted download or the error toast.
 */
package com.pelvenia.mitgun.chandra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ApplicationPackageManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;

import com.pelvenia.mitgun.chandra.service.DriverLocationService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowToast;

/** Job 5: the app update, with the stub as the update server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdateTest.ArchiveReadingPackageManager.class)
public class UpdateTest {
    @Rule
    public final Stub stub = new Stub();
    private DriverLocationActivity activity;

    /**
     * The host's part that Robolectric can't play: reading an archive's signature. Here an archive's
     * bytes stand for its signature.
     */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class ArchiveReadingPackageManager extends ShadowApplicationPackageManager {
        /**
         * Reads the whole file as the one signature, so "signed by us" in the archive compares
         * equal to the installed package's signature set in offerVersion2. An unreadable path
         * returns null.
         */
        @Override
        protected PackageInfo getShadowPackageArchiveInfo(String path, int flags) {
            try {
                PackageInfo info = new PackageInfo();
                info.packageName = "com.pelvenia.mitgun.chandra";
                info.signatures = new Signature[] {new Signature(Files.readAllBytes(new File(path).toPath()))};
                return info;
            } catch (IOException e) {
                return null;
            }
        }
    }

    @Before
    public void offerVersion2() throws Exception {
        stub.server.version = 2;
        stub.server.apk = File.createTempFile("driverLocation", ".apk");
        Files.write(stub.server.apk.toPath(), "signed by us".getBytes(StandardCharsets.UTF_8));
        activity = Robolectric.buildActivity(DriverLocationActivity.class).setup().get();
        // Set before the dialog is awaited; the comparison only matters after answerYes, once the
        // download exists.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[] {new Signature("signed by us".getBytes(StandardCharsets.UTF_8))};
        // Awaited because the version offer comes from the stub over the network. Null is checked
        // first, since no dialog may exist yet.
        Stub.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Upgrade".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
    }

    @After
    public void deleteApk() {
        stub.server.apk.delete();
    }

    private static void answerYes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String[] downloads() {
        // list() gives null when the download folder doesn't exist, and that counts as no
        // downloads.
        String[] names = new File(Environment.getExternalStorageDirectory(), "download").list();
        return names == null ? new String[0] : names;
    }

    @Test
    public void matchingUpdateStopsTheServiceAndStartsTheInstall() throws Exception {
        answerYes();
        // peek leaves the queued start in place, so getNextStartedActivity below can still take
        // it.
        Stub.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        // The download lands in external storage's download folder, byte for byte as served.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "download"), apk.getParentFile());
        assertArrayEquals(Files.readAllBytes(stub.server.apk.toPath()), Files.readAllBytes(apk.toPath()));
        // The tracking service is stopped as part of starting the install.
        assertEquals(DriverLocationService.class.getName(),
                shadowOf(activity).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void otherSignatureDeletesTheDownload() throws Exception {
        // Rewritten after the offer but before the yes, so only the downloaded bytes differ and
        // the signature check fails.
        Files.write(stub.server.apk.toPath(), "signed by someone else".getBytes(StandardCharsets.UTF_8));
        answerYes();
        Stub.waitFor(() -> "Update error: package signature does not match".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, downloads().length);
    }

    @Test
    public void failedDownloadShowsTheError() throws Exception {
        // Without the file, the stub answers the apk URL it offered with 404. The expected toast
        // is "Update error: " followed by that URL, which the stub built from the request's Host
        // header and the file name.
        assertTrue(stub.server.apk.delete());
        answerYes();
        Stub.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Update error: http://apps.example/apk/" + stub.server.apk.getName(), ShadowToast.getTextOfLatestToast());
    }
}
