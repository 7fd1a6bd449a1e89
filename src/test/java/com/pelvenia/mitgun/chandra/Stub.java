package com.pelvenia.mitgun.chandra;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelvenia.mitgun.chandra.prefs.DriverLocationPrefs;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import stubserver.DispatchServer;

/** Test helper: the dispatch and update stub behind the JVM's http proxy setting. */
public final class Stub {
    public static final String URL = "http://gps.example/service.ashx";

    private Stub() {
    }

    /** Starts the stub with one driver, 1001 / 42 / secret, and points the http proxy at it. */
    public static DispatchServer start() throws IOException {
        DispatchServer stub = new DispatchServer();
        stub.drivers.add("1001 42 secret");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(stub.start(0)));
        return stub;
    }

    public static void savePrefs(String driverPassword) {
        new DriverLocationPrefs(URL, "1001", "42", driverPassword, 1, 16).save(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
