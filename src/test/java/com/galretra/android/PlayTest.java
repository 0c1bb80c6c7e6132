/*
 * Drives the Play screen under Robolectric. Before each test the local game server starts,
 * MainActivity is built, and Play Now is pressed once the ready screen shows. One test checks the
 * WebView page and the responses of its asset host. Another calls the JavaScript TCP bridge and
 * watches the scripts sent back to the page, through waitForDispatch, which keeps them in
 * dispatched and lastScript across calls. The last stops and restarts the activity to check the
 * background keep-alive.
 */
package com.galretra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Base64;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.galretra.android.net.NativeTcpBridge;

import gameserver.GameServerStandIn;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

/** Play: the game page and its asset host, the native TCP bridge, and the background keep-alive. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {
    private GameServerStandIn server;
    private final AndroidHost host = new AndroidHost();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;
    private final List<String> dispatched = new ArrayList<>();
    private String lastScript;

    @Before
    public void playNow() throws Exception {
        server = StandIns.start();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = activity.findViewById(R.id.web);
        host.waitFor("ready screen", () -> activity.findViewById(R.id.readyOverlay).isShown(), 20_000);
        activity.findViewById(R.id.playNowButton).performClick();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private WebResourceResponse request(String url) {
        return AndroidHost.fetch(web, url);
    }

    private static String body(WebResourceResponse response) throws Exception {
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void playLoadsTheGamePageFromTheAssetHost() throws Exception {
        assertEquals(View.GONE, activity.findViewById(R.id.readyOverlay).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.preparingOverlay).getVisibility());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        String page = "https://appassets.galretra.local/index.html";
        assertEquals(page, shadowOf(web).getLastLoadedUrl());

        WebResourceResponse index = request(page);
        assertEquals("text/html", index.getMimeType());
        assertTrue(body(index).contains("window.__galretraNativeTcpDispatch"));
        assertTrue(body(request("https://appassets.galretra.local/data/galretra/welcome.txt")).startsWith("Welcome to GalreTra."));
        // Missing paths under the asset host get a 404, while a URL on another host gets no
        // response at all.
        assertEquals(404, request("https://appassets.galretra.local/data/missing.txt").getStatusCode());
        assertEquals(404, request("https://appassets.galretra.local/missing.js").getStatusCode());
        assertEquals(null, request("https://example.org/index.html"));
    }

    /** Runs the main looper one task at a time, keeping each script that the page is sent. */
    private void waitForDispatch(String part) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Polls for up to 10 s, sleeping 20 ms between rounds, until some kept script contains
        // part.
        for (long end = System.currentTimeMillis() + 10_000; dispatched.stream().noneMatch(s -> s.contains(part)); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("No " + part + " in " + dispatched);
            while (!looper.isIdle()) {
                // One task at a time, because the shadow keeps only the last evaluated script, and
                // running the whole queue at once would lose the earlier ones.
                looper.runOneTask();
                // Each event's script is built anew, so a repeated event is kept again.
                String script = shadowOf(web).getLastEvaluatedJavascript();
                // The reference check keeps the same script object from being added again after
                // tasks that evaluate nothing.
                if (script != null && script != lastScript) dispatched.add(lastScript = script);
            }
        }
    }

    @Test
    public void bridgeRelaysTheCharPortAndRefusesTheOthersWithoutASession() throws Exception {
        NativeTcpBridge bridge = (NativeTcpBridge) shadowOf(web).getJavascriptInterface("GalreTraNativeTcp");
        // The char port 6121 on localhost is relayed without a session, and the test expects the
        // sent bytes back as a data event.
        bridge.connect(1, "localhost", 6121);
        waitForDispatch("(1,\"open\",\"\")");
        String hello = Base64.encodeToString("hello char server".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        bridge.send(1, hello);
        waitForDispatch("(1,\"data\",\"" + hello + "\")");
        bridge.close(1);
        assertEquals(0, bridge.activeConnectionCount());

        // A reconnect with the same id keeps the new connection when the old one's reader ends.
        bridge.connect(2, "localhost", 6121);
        waitForDispatch("(2,\"open\",\"\")");
        // Cleared so that the second open for id 2 must be a new event, not the first one found
        // again.
        dispatched.clear();
        bridge.connect(2, "localhost", 6121);
        waitForDispatch("(2,\"open\",\"\")");
        bridge.send(2, hello);
        waitForDispatch("(2,\"data\",\"" + hello + "\")");
        assertEquals(1, bridge.activeConnectionCount());

        // The char port of another host is refused before any connection is made.
        bridge.connect(3, "127.0.0.2", 6121);
        // The slash in the message appears as \/ because it is escaped in the dispatched script.
        waitForDispatch("(3,\"error\",\"Connect\\/read failed: Blocked TCP host 127.0.0.2\")");

        // Port 7000 is refused, and the error lists the allowed ports.
        bridge.connect(4, "localhost", 7000);
        waitForDispatch("(4,\"error\",\"Blocked TCP port 7000. Allowed: 6900, 6121, 5121\")");

        // 6900 is allowed but needs a session, which fails here for a missing license key, so an
        // error and then a close are sent.
        bridge.connect(5, "localhost", 6900);
        waitForDispatch("(5,\"error\",\"Connect\\/read failed: GalreTra session failed before TCP connect: Android session: missing server license key\")");
        waitForDispatch("(5,\"close\",\"\")");
        // A failed session refresh reaches the page as detail ok:false.
        bridge.refreshTelemetrySession();
        waitForDispatch("{detail:{ok:false}}");
    }

    @Test
    public void keepAliveRunsWhileStoppedAndEndsOnStart() {
        // Each getBoolean default is the opposite of the expected value, so a missing key fails
        // the assertion.
        SharedPreferences client = activity.getSharedPreferences("client", 0);
        controller.pause().stop();
        assertTrue(client.getBoolean("backgroundSessionExpected", false));
        host.settle();
        // The lock is kept so that the same object can be checked for release after the restart.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        assertTrue(client.getBoolean("backgroundWifiLockActive", false));
        assertEquals("service-active", client.getString("backgroundLastNetworkEvent", ""));

        controller.restart().resume();
        host.settle();
        assertFalse(client.getBoolean("backgroundSessionExpected", true));
        assertFalse(wakeLock.isHeld());
        // No instance of the service is left running.
        assertEquals(null, host.service(BackgroundKeepAliveService.class));
        assertEquals("service-destroyed", client.getString("backgroundLastNetworkEvent", ""));
    }
}
