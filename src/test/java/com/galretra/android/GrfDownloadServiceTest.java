/*
 * Drives GrfDownloadService through AndroidHost.deliver, with a one-entry spec built from
 * stubs/grf/sample.grf and served by the local server at SAMPLE_URL. The service's progress is
 * read from its "grf-download" preferences: state, lastError and the counters. Each download ends
 * by checking that the file in the GRF directory has the sample's SHA-256.
 */
package com.galretra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;

import gameserver.GameServerStandIn;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** GrfDownloadService's rules: mirrors, resumed parts and files already in place. */
@RunWith(RobolectricTestRunner.class)
public class GrfDownloadServiceTest {
    /**
     * Served by the local server that StandIns.start() brings up on port 8088 before each test.
     */
    private static final String SAMPLE_URL = "http://localhost:8088/grf/sample.grf";
    /**
     * A relative path, resolved against the directory the tests run in.
     */
    private final File sample = new File("stubs/grf/sample.grf");
    private final AndroidHost host = new AndroidHost();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The service's own preferences; the tests wait on "state" and read the mirror, resume and
     * valid counters.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("grf-download", 0);
    private GameServerStandIn server;
    private File target;

    @Before
    public void start() throws Exception {
        server = StandIns.start();
        target = new File(GrfDownloadService.grfDirectory(app), "sample.grf");
    }

    @After
    public void stop() {
        server.stop();
    }

    private void start(String name, String... urls) throws Exception {
        // The first URL becomes downloadUrl and the rest become mirrors, in order; the size and
        // hash expected are those of the sample.
        JSONObject spec = new JSONObject()
                .put("name", name)
                .put("downloadUrl", urls[0])
                .put("mirrors", new JSONArray(Arrays.asList(urls).subList(1, urls.length)))
                .put("fileSize", sample.length())
                .put("sha256", GrfFixtures.sha256(sample));
        // Runs onStartCommand at once without settling the looper, so the download proceeds while
        // the test decides what to do next.
        host.deliver(new Intent(app, GrfDownloadService.class)
                .setAction(GrfDownloadService.ACTION_START)
                .putExtra(GrfDownloadService.EXTRA_SPECS, new JSONArray().put(spec).toString()));
    }

    private void download(String... urls) throws Exception {
        start("sample.grf", urls);
        finish();
    }

    private void finish() throws Exception {
        // Settles for up to 20 s until the state is complete or error; if the state is error, the
        // assertion message shows lastError.
        host.waitFor("download end", () -> prefs.getString("state", "").matches("complete|error"), 20_000);
        assertEquals(prefs.getString("lastError", ""), "complete", prefs.getString("state", ""));
        assertEquals(GrfFixtures.sha256(sample), GrfFixtures.sha256(target));
    }

    @Test
    public void mirrorsThatAnswerHtmlOr404AreLeftForTheNext() throws Exception {
        // Port 0 lets the system pick a free port.
        HttpServer html = HttpServer.create(new InetSocketAddress("localhost", 0), 4);
        html.createContext("/", exchange -> {
            byte[] page = "<html><body>Download quota exceeded</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        html.start();
        try {
            // The HTML mirror answers 200 with text/html and the second answers 404, so two mirror
            // switches lead to the real file.
            download("http://localhost:" + html.getAddress().getPort() + "/sample.grf", "http://localhost:8088/missing/sample.grf", SAMPLE_URL);
        } finally {
            html.stop(0);
        }
        assertEquals(2, prefs.getInt("mirrorSwitchCount", 0));
        assertTrue(server.requests.contains("GET /missing/sample.grf"));
        assertTrue(server.requests.contains("GET /grf/sample.grf"));
    }

    @Test
    public void aNewListDuringADownloadIsDownloadedBeforeItCompletes() throws Exception {
        // asked opens when the first request arrives, and the reply is held until answer opens, so
        // the second list reaches the service while the first download is still waiting.
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch answer = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress("localhost", 0), 4);
        slow.createContext("/", exchange -> {
            asked.countDown();
            try {
                answer.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            exchange.sendResponseHeaders(200, sample.length());
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(sample.toPath(), out);
            }
        });
        slow.start();
        try {
            start("old.grf", "http://localhost:" + slow.getAddress().getPort() + "/sample.grf");
            assertTrue(asked.await(10, TimeUnit.SECONDS));
            // The new list arrives while old.grf's response is still pending.
            start("sample.grf", SAMPLE_URL);
            answer.countDown();
            finish();
        } finally {
            slow.stop(0);
        }
        // The file from the first list is finished too.
        assertTrue(new File(target.getParentFile(), "old.grf").isFile());
    }

    @Test
    public void partialFileResumesWithRange() throws Exception {
        target.getParentFile().mkdirs();
        // A 100-byte .part file beside the target makes the service resume from byte 100.
        Files.write(new File(target.getPath() + ".part").toPath(), Arrays.copyOf(Files.readAllBytes(sample.toPath()), 100));
        download(SAMPLE_URL);
        assertEquals(1, prefs.getInt("resumeCount", 0));
        // The recorded request line carries the range "bytes=100-".
        assertTrue(server.requests.toString(), server.requests.contains("GET /grf/sample.grf bytes=100-"));
    }

    @Test
    public void validGrfIsNotDownloadedAgain() throws Exception {
        target.getParentFile().mkdirs();
        // A complete, valid copy already sits in place, so it counts once in validCount and no
        // /grf/ request is made.
        Files.copy(sample.toPath(), target.toPath());
        download(SAMPLE_URL);
        assertEquals(1, prefs.getInt("validCount", 0));
        assertFalse(server.requests.toString(), server.requests.stream().anyMatch(r -> r.contains("/grf/")));
    }
}
