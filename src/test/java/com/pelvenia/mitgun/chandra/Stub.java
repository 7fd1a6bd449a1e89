package com.pelvenia.mitgun.chandra;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelvenia.mitgun.chandra.prefs.DriverLocationPrefs;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import stubserver.DispatchServer;

/**
 * Test rule: the dispatch and update stub behind the JVM's http proxy setting, started with one
 * driver, 1001 / 42 / secret, before each test and stopped after it.
 */
public final class Stub extends ExternalResource {
    public static final String URL = "http://gps.example/service.ashx";

    public final DispatchServer server = new DispatchServer();

    @Override
    protected void before() throws IOException {
        server.drivers.add("1001 42 secret");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.start(0)));
    }

    @Override
    protected void after() {
        server.stop();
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
