/*
 * Each test gets a new server through StandIns with no replacements, and @After stops it so the
 * next test can bind the same fixed ports. The test launches MainActivity and idles the main
 * looper until the status text reports the config. It then checks the visible result: the splash
 * is gone and the summary line is set. It also checks the recorded GrfDownloadService start intent
 * and the bodies the server recorded for the config and device-report POSTs.
 */
package com.galretra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import gameserver.GameServerStandIn;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private GameServerStandIn server;
    /**
     * JUnit creates a new test instance for each test method, so every test gets its own host; it
     * is used only for waitFor.
     */
    private final AndroidHost host = new AndroidHost();

    @Before
    public void startServer() throws Exception {
        server = StandIns.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startAppliesTheServerConfigAndReportsTheDevice() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("v1.0.20 · runtime 4.1.70", text(activity, R.id.galretraVersionBadge));
        // Only the main looper runs here, so the download that the config starts stays a recorded start.
        for (long end = System.currentTimeMillis() + 10_000; !text(activity, R.id.preparingStatus).equals("Server config loaded"); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("No server config");
            // Runs the tasks queued on the main looper, which lets results posted back to the main
            // thread update the status text before the next check.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.GONE, activity.findViewById(R.id.startupSplashOverlay).getVisibility());
        assertEquals("GalreTraVersion 4170 · ports 6900/6121/5121 · 1 GRF", text(activity, R.id.preparingCurrent));
        // peek leaves the intent in the recorded queue instead of removing it.
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals(GrfDownloadService.class.getName(), download.getComponent().getClassName());
        // The hash is computed here from the same file the server serves, so the spec extra has to
        // carry that file's exact SHA-256.
        assertTrue(download.getStringExtra(GrfDownloadService.EXTRA_SPECS).contains(GrfFixtures.sha256(new File("stubs/grf/sample.grf"))));
        // The device report arrives asynchronously, so it is polled for. The config POST after it
        // needs no wait, because the server records a body before it sends the response the status
        // text depends on.
        host.waitFor("device report", () -> server.posted.stream().anyMatch(p -> p.startsWith("/device-diagnostic.php")), 10_000);
        assertTrue(server.posted.stream().anyMatch(p -> p.startsWith("/android-config.php")
                && p.contains("\"license_key\":\"PUT-CUSTOMER-LICENSE-KEY-HERE\"") && p.contains("\"package_name\":\"com.kairosro.android\"")));
    }
}
