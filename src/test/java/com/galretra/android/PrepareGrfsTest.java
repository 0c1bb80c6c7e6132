/*
 * Runs the start flow against the local game server and checks the GRF download on the preparing
 * screen. One test downloads the sample GRF, then checks the ready screen, the stored file's
 * SHA-256 against the source file and a read through the opened store. One changes the config's
 * digest and expects the error state and a crash report posted to the server. One points the
 * download at GatedGrfServer, whose gates hold back data, so that pause, resume and stop can be
 * pressed from the buttons and the notification at known points.
 */
package com.galretra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import gameserver.GameServerStandIn;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The preparing screen: GRF download, its controls, and the ready screen with the opened GRFs. */
@RunWith(RobolectricTestRunner.class)
public class PrepareGrfsTest {
    /**
     * The config line that the gated test replaces with its own server's URL.
     */
    private static final String SAMPLE_URL = "\"downloadUrl\": \"http://localhost:8088/grf/sample.grf\"";
    private GameServerStandIn server;
    private final AndroidHost host = new AndroidHost();

    @After
    public void stopServer() {
        server.stop();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String status(MainActivity activity) {
        return text(activity, R.id.preparingStatus) + " | " + text(activity, R.id.preparingCurrent);
    }

    @Test
    public void startDownloadsVerifiesAndOpensTheSampleGrf() throws Exception {
        server = StandIns.start();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        host.waitFor("ready screen", () -> activity.findViewById(R.id.readyOverlay).isShown(), 20_000);
        assertEquals(View.GONE, activity.findViewById(R.id.preparingOverlay).getVisibility());
        assertEquals("1 GRF open: sample.grf", text(activity, R.id.readyGrfInfo));
        assertEquals("PLAY NOW", text(activity, R.id.playNowButton));
        File sample = new File("stubs/grf/sample.grf");
        // The stored copy must match the source file byte for byte.
        assertEquals(GrfFixtures.sha256(sample), GrfFixtures.sha256(new File(GrfDownloadService.grfDirectory(activity), "sample.grf")));
        assertTrue(new String(activity.grfStore.get("data/galretra/welcome.txt"), StandardCharsets.UTF_8).startsWith("Welcome to GalreTra."));
    }

    @Test
    public void shaMismatchEndsInTheErrorStateWithItsMessageShownAndReported() throws Exception {
        // The config's digest is replaced, so the downloaded file fails its SHA-256 check.
        server = StandIns.start("\"sha256\": \"${sha256:sample.grf}\"", "\"sha256\": \"" + "0".repeat(64) + "\"");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        host.waitFor("error", () -> status(activity).startsWith("GRF download · error"), 20_000);
        assertTrue(status(activity), status(activity).contains("SHA-256 check failed for sample.grf"));
        assertEquals("RESUME DOWNLOAD", text(activity, R.id.grfPauseResumeButton));
        // The report is posted to /crash-report.php as JSON with error_type grf_download and the
        // same message.
        host.waitFor("error report", () -> server.posted.stream().anyMatch(p -> p.startsWith("/crash-report.php")
                && p.contains("\"error_type\":\"grf_download\"") && p.contains("SHA-256 check failed")), 10_000);
    }

    private PendingIntent notificationAction(String title) {
        // Searches the actions of the service's last foreground notification and returns the
        // intent of the one whose title matches.
        Notification notification = shadowOf(host.service(GrfDownloadService.class)).getLastForegroundNotification();
        for (Notification.Action action : notification.actions) {
            if (action.title.toString().equals(title)) return action.actionIntent;
        }
        throw new AssertionError("No " + title + " action");
    }

    /**
     * A pause lets the read under way finish, past the 180 ms between progress updates, and then the
     * download waits, between reads, for resume or stop: it stays paused on the screen throughout.
     */
    private void feedWhilePaused(MainActivity activity, GatedGrfServer gated, int request) throws InterruptedException {
        // Lets the throttle window pass, so a progress update, had the download resumed, could not
        // be held back.
        Thread.sleep(200);
        int before = gated.sent;
        // Frees this request's first gate, so the server sends half of what remains.
        gated.gates.get(request).release();
        host.waitFor("the chunk sent while paused", () -> gated.sent > before, 10_000);
        // Gives the download time to read the chunk and the screen to update before checking that
        // it still says paused.
        Thread.sleep(300);
        host.settle();
        assertTrue(status(activity), status(activity).startsWith("GRF download · paused"));
    }

    @Test
    public void pauseResumeAndStopFromTheButtonsAndTheNotification() throws Exception {
        GatedGrfServer gated = new GatedGrfServer(new File("stubs/grf/sample.grf"));
        try {
            server = StandIns.start(SAMPLE_URL, "\"downloadUrl\": \"" + gated.url + "\"");
            MainActivity activity = Robolectric.setupActivity(MainActivity.class);
            View button = activity.findViewById(R.id.grfPauseResumeButton);
            // The first request carries no Range, and its first two quarters must already be shown
            // as progress.
            host.waitFor("first request", () -> gated.ranges.size() == 1 && gated.progressShown(activity), 20_000);

            assertEquals("PAUSE", text(activity, R.id.grfPauseResumeButton));
            button.performClick();
            host.waitFor("paused by button", () -> status(activity).startsWith("GRF download · paused")
                    && text(activity, R.id.grfPauseResumeButton).equals("RESUME DOWNLOAD"), 10_000);
            // The notification's action is sent through its PendingIntent, as a tap would send it.
            notificationAction("Resume").send();
            host.waitFor("resumed by notification", () -> status(activity).startsWith("GRF download · running")
                    && text(activity, R.id.grfPauseResumeButton).equals("PAUSE"), 10_000);
            notificationAction("Pause").send();
            host.waitFor("paused by notification", () -> status(activity).startsWith("GRF download · paused"), 10_000);
            feedWhilePaused(activity, gated, 0);
            activity.findViewById(R.id.grfStopButton).performClick();
            host.waitFor("stopped by button", () -> status(activity).startsWith("GRF download · stopped")
                    && text(activity, R.id.grfPauseResumeButton).equals("RESUME DOWNLOAD"), 10_000);

            // Resuming after a stop makes a second request, which asks with Range for the bytes
            // not yet kept.
            button.performClick();
            host.waitFor("resumed by button", () -> gated.ranges.size() == 2 && gated.progressShown(activity), 10_000);
            button.performClick();
            host.waitFor("paused again", () -> status(activity).startsWith("GRF download · paused"), 10_000);
            feedWhilePaused(activity, gated, 1);
            notificationAction("Stop").send();
            host.waitFor("stopped by notification", () -> status(activity).startsWith("GRF download · stopped"), 10_000);

            // From here each request's gate starts with both permits, so the third response runs
            // to the end.
            gated.open = true;
            button.performClick();
            host.waitFor("ready screen", () -> activity.findViewById(R.id.readyOverlay).isShown(), 20_000);
            // The partial file was kept: each resumed request asked for the rest with Range.
            assertEquals("", gated.ranges.get(0));
            assertTrue(gated.ranges.get(1).startsWith("bytes="));
            assertTrue(gated.ranges.get(2).startsWith("bytes="));
        } finally {
            gated.server.stop(0);
        }
    }

    /**
     * Serves a GRF with Range: a quarter of what is asked, another quarter 300 ms later (so that
     * the download reads both at once: it holds back its first bytes to check them for HTML), then,
     * each time its gate is released, half of the rest, and the remainder. Once open, no gate waits.
     */
    private static final class GatedGrfServer {
        /**
         * Port 0 lets the system pick a free port, read back for url; 8 is the connection backlog.
         */
        final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 8);
        final String url = "http://localhost:" + server.getAddress().getPort() + "/sample.grf";
        /**
         * One entry per request, in arrival order: the Range header ("" when absent), and the gate
         * of that response, which feedWhilePaused picks by this index.
         */
        final List<String> ranges = new CopyOnWriteArrayList<>();
        final List<Semaphore> gates = new CopyOnWriteArrayList<>();
        volatile boolean open = false;
        /**
         * The file position reached by the latest chunk, shared with progressShown.
         */
        volatile int sent = 0;

        GatedGrfServer(File file) throws Exception {
            byte[] data = Files.readAllBytes(file.toPath());
            server.setExecutor(Executors.newCachedThreadPool());
            server.createContext("/", exchange -> {
                String range = exchange.getRequestHeaders().getFirst("Range");
                // Two permits cover the two gated steps; while closed, each gated step waits for a
                // release.
                Semaphore gate = new Semaphore(open ? 2 : 0);
                gates.add(gate);
                ranges.add(range == null ? "" : range);
                // Keeps every digit of an open-ended header, so "bytes=1000-" gives 1000.
                int start = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                // A resumed request gets 206 with Content-Range, a fresh one 200; either way the
                // length is what remains after start.
                if (start > 0) exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (data.length - 1) + "/" + data.length);
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                // As on Android, a stop's disconnect then closes the socket instead of draining it.
                exchange.getResponseHeaders().set("Connection", "close");
                exchange.sendResponseHeaders(start > 0 ? 206 : 200, data.length - start);
                try (OutputStream out = exchange.getResponseBody()) {
                    // For 1000 bytes from start 400 the ends are 550, 700, 850 and 1000, each step
                    // writing from the previous end, or from start, up to its own.
                    int quarter = start + (data.length - start) / 4;
                    int[] ends = {quarter, start + (data.length - start) / 2, 0, data.length};
                    ends[2] = ends[1] + (data.length - ends[1]) / 2;
                    for (int step = 0; step < ends.length; step++) {
                        if (step == 1) Thread.sleep(300);
                        // A gated step gives up after 15 s without a permit, leaving the response
                        // cut short.
                        if (step >= 2 && !gate.tryAcquire(15, TimeUnit.SECONDS)) return;
                        out.write(data, step == 0 ? start : ends[step - 1], ends[step] - (step == 0 ? start : ends[step - 1]));
                        out.flush();
                        sent = ends[step];
                    }
                } catch (Exception closedByTheClient) {
                    // A stop closes the download's connection.
                }
            });
            server.start();
        }

        /** The download shows all that was sent so far, as "GRF 1 / 1 · sample.grf · 312 B / 417 B". */
        boolean progressShown(MainActivity activity) {
            // sent counts from the start of the file, so after a resume the shown count includes
            // the bytes kept from before.
            return status(activity).startsWith("GRF download · running") && status(activity).contains("· " + sent + " B / ");
        }
    }
}
