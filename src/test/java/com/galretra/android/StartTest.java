package com.galretra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private GameServerStandIn server;
    private final AndroidHost host = new AndroidHost();

    @Before
    public void startServer() throws Exception {
        server = GameServerStandIn.start(new File("stubs/android-config.json"), new File("stubs/grf"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startAppliesTheServerConfigAndReportsTheDevice() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("v1.0.20 · runtime 4.1.70", text(activity, R.id.galretraVersionBadge));
        host.waitFor("config", () -> text(activity, R.id.preparingStatus).equals("Server config loaded"), 10_000);
        assertEquals(View.GONE, activity.findViewById(R.id.startupSplashOverlay).getVisibility());
        assertTrue(text(activity, R.id.preparingCurrent).startsWith("GalreTraVersion 4170 · ports 6900/6121/5121"));
        host.waitFor("device report", () -> server.posted.stream().anyMatch(p -> p.startsWith("/device-diagnostic.php")), 10_000);
        assertTrue(server.posted.stream().anyMatch(p -> p.startsWith("/android-config.php")
                && p.contains("\"license_key\":\"PUT-CUSTOMER-LICENSE-KEY-HERE\"") && p.contains("\"package_name\":\"com.kairosro.android\"")));
    }
}
