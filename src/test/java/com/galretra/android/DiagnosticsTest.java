/*
 * Checks GalreTraDiagnostics' error reports against a local HTTP server started before each test.
 * Reports are counted in the post bodies the server records, and host.waitFor keeps settling the
 * main looper until the asynchronous posts arrive.
 */
package com.galretra.android;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import gameserver.GameServerStandIn;

import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
    private static final String CONFIG_API = "http://localhost:8088/android-config.php";
    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidHost host = new AndroidHost();
    private GameServerStandIn server;

    @Before
    public void startServer() throws Exception {
        server = StandIns.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Counts the recorded posts that start with the endpoint path and contain the text; the
     * expected texts include forward slashes escaped as "\/", as org.json writes them.
     */
    private long posted(String endpoint, String text) {
        return server.posted.stream().filter(p -> p.startsWith(endpoint) && p.contains(text)).count();
    }

    /**
     * Every report uses the category webview_load and puts the URL under request_url.
     */
    private void report(String endpoint, String message, String url) {
        GalreTraDiagnostics.reportErrorWithContextAsync(app, "PUT-CUSTOMER-LICENSE-KEY-HERE", endpoint, app.getPackageName(), null,
                "webview_load", message, new JSONObject(Map.of("request_url", url)));
    }

    /** The same error at the same place is reported once in 30 seconds; the reports go beside the config API. */
    @Test
    public void anErrorIsReportedOncePerWindowBesideTheConfigEndpoint() {
        // Two identical reports in a row must give one device report and one crash report.
        report(CONFIG_API, "net::ERR_FAILED", "https://appassets.galretra.local/game.js");
        report(CONFIG_API, "net::ERR_FAILED", "https://appassets.galretra.local/game.js");
        // The device report's last_error joins the message and the URL with " @ ".
        host.waitFor("device report", () -> posted("/device-diagnostic.php", "\"last_error\":\"net::ERR_FAILED @ https:\\/\\/appassets.galretra.local\\/game.js\"") == 1, 10_000);
        assertEquals(1, posted("/crash-report.php", "\"message\":\"net::ERR_FAILED\""));
        assertEquals(1, posted("/crash-report.php", "\"request_url\":\"https:\\/\\/appassets.galretra.local\\/game.js\""));

        // The same message for a different URL counts as a new error, so a second device report is
        // expected.
        report(CONFIG_API, "net::ERR_FAILED", "https://appassets.galretra.local/other.js");
        host.waitFor("the same error elsewhere", () -> posted("/device-diagnostic.php", "net::ERR_FAILED") == 2, 10_000);

        // For an endpoint not named like the config API, the report is expected as a POST to the
        // endpoint's own path.
        report("http://localhost:8088/diagnostics", "elsewhere", "https://appassets.galretra.local/game.js");
        host.waitFor("report to the endpoint itself", () -> server.requests.contains("POST /diagnostics"), 10_000);
    }
}
