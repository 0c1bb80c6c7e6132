/*
 * Runs the client start-up as a chain of callbacks. onCreate reads the bootstrap settings and
 * fetches the server config on a worker thread. applyConfig, back on the UI thread, checks the
 * device, configures the bridge, fills grfNames and starts the download service. Status broadcasts
 * then update downloadState and the preparing screen until a complete status opens the GRFs on
 * another worker thread. play() sets playing, which gates the keep-alive service started in onStop
 * and stopped in onStart or onDestroy; keepAliveStarted keeps those start and stop calls paired.
 */
package com.galretra.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.galretra.android.grf.GrfStore;
import com.galretra.android.net.AndroidSessionAuth;
import com.galretra.android.net.NativeTcpBridge;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Starts the client: splash and version badge, the bootstrap settings from AndroidConfig.js,
 * diagnostics, the server config and the device policies it sets. Then GrfDownloadService
 * prepares the config's GRFs, and the downloaded GRFs are opened into grfStore. Play loads the web
 * game page, served from the APK and the GRFs, with NativeTcpBridge for its TCP connections; while
 * playing in the background, BackgroundKeepAliveService keeps the session alive.
 */
public class MainActivity extends Activity {
    /**
     * Empty until onCreate reads the bootstrap settings; if that read fails they stay empty, and
     * no config request is made.
     */
    private String licenseKey = "";
    private String configApiUrl = "";
    /**
     * Read by dispatchTouchEvent on every touch; it stays false until applyConfig sets it from the
     * config.
     */
    private boolean allowOverlayWindows = false;
    /**
     * Only applyConfig appends to this list, in the config's order; the GrfOpen thread reads it
     * once the download completes, and the ready screen lists it.
     */
    private final List<String> grfNames = new ArrayList<>();
    /**
     * Last state received from the download service; while it is empty, canResumeDownload is false
     * and the shared button sends a pause.
     */
    private String downloadState = "";
    /**
     * Only play() sets this; onStop starts the keep-alive service only once it is true.
     */
    private boolean playing = false;
    /**
     * True between a keep-alive start in onStop and the stop in onStart or onDestroy, so the
     * service is stopped only after it was started.
     */
    private boolean keepAliveStarted = false;
    /**
     * Package-private; GamePageClient reads data/ paths from it once the GRFs are open.
     */
    GrfStore grfStore;

    private NativeTcpBridge bridge;
    private WebView web;
    private View splashOverlay;
    private View preparingOverlay;
    private TextView preparingStatus;
    private TextView preparingCurrent;
    private TextView preparingPercent;
    private ProgressBar preparingProgress;
    private View downloadControls;
    private Button pauseResumeButton;
    private View readyOverlay;
    private TextView readyGrfInfo;

    /**
     * Receives GrfDownloadService's ACTION_STATUS broadcasts; a broadcast without a percent extra
     * shows 0%.
     */
    private final BroadcastReceiver downloadStatus = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showDownloadStatus(intent.getStringExtra("state"), intent.getStringExtra("message"), intent.getIntExtra("percent", 0));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        web = findViewById(R.id.web);
        splashOverlay = findViewById(R.id.startupSplashOverlay);
        preparingOverlay = findViewById(R.id.preparingOverlay);
        preparingStatus = findViewById(R.id.preparingStatus);
        preparingCurrent = findViewById(R.id.preparingCurrent);
        preparingPercent = findViewById(R.id.preparingPercent);
        preparingProgress = findViewById(R.id.preparingProgress);
        downloadControls = findViewById(R.id.grfDownloadControls);
        pauseResumeButton = findViewById(R.id.grfPauseResumeButton);
        readyOverlay = findViewById(R.id.readyOverlay);
        readyGrfInfo = findViewById(R.id.readyGrfInfo);
        // One button both pauses and resumes; showDownloadStatus sets its label with the same
        // canResumeDownload test, so the label and the action sent agree.
        pauseResumeButton.setOnClickListener(v -> sendDownloadAction(canResumeDownload()
                ? GrfDownloadService.ACTION_RESUME : GrfDownloadService.ACTION_PAUSE));
        findViewById(R.id.grfStopButton).setOnClickListener(v -> sendDownloadAction(GrfDownloadService.ACTION_STOP));
        findViewById(R.id.playNowButton).setOnClickListener(v -> play());
        ((TextView) findViewById(R.id.galretraVersionBadge)).setText(
                "v" + BuildConfig.VERSION_NAME + " · runtime " + BuildConfig.GALRETRA_RUNTIME_VERSION);

        grfStore = new GrfStore(this);
        // The bridge is built on the WebView it calls back into, so it needs web to be assigned
        // first.
        bridge = new NativeTcpBridge(this, web);
        // Without JavaScript the page could not call the injected bridge.
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new GamePageClient());
        // The page reaches the bridge as the global object GalreTraNativeTcp.
        web.addJavascriptInterface(bridge, "GalreTraNativeTcp");
        // Registered before the config request, so no status broadcast is missed, and before the
        // early return below, so onDestroy always has a receiver to unregister.
        // RECEIVER_NOT_EXPORTED keeps out broadcasts from other apps.
        ContextCompat.registerReceiver(this, downloadStatus, new IntentFilter(GrfDownloadService.ACTION_STATUS),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        // A missing setting ends start-up on the preparing screen, with no diagnostics and no
        // config request.
        try {
            AndroidSessionAuth settings = new AndroidSessionAuth(this);
            licenseKey = settings.readBootstrapString("licenseKey");
            configApiUrl = settings.readBootstrapString("configApiUrl");
        } catch (IOException e) {
            showPreparing("Settings are missing", e.getMessage());
            return;
        }
        GalreTraDiagnostics.installAndReport(this, licenseKey, configApiUrl, getPackageName(), null);
        // The device id is read on the UI thread; the worker thread uses only this captured value.
        final String deviceId = bridge.getDeviceId();
        // The request runs off the main thread, because Android rejects network calls made on it.
        new Thread(() -> {
            try {
                final String config = fetchConfig(deviceId);
                // applyConfig touches views, so it is posted back to the UI thread.
                runOnUiThread(() -> applyConfig(config));
            } catch (Exception e) {
                runOnUiThread(() -> showPreparing("Server config failed", e.getMessage()));
            }
        }, "GalreTra-Config").start();
    }

    /** POSTs the license key, package name and device id to configApiUrl and returns its JSON text. */
    private String fetchConfig(String deviceId) throws Exception {
        // Body sent, for example:
        // {"license_key":"…","package_name":"com.galretra.android","device_id":"…"}.
        JSONObject request = new JSONObject();
        request.put("license_key", licenseKey);
        request.put("package_name", getPackageName());
        request.put("device_id", deviceId);
        HttpURLConnection connection = (HttpURLConnection) new URL(configApiUrl).openConnection();
        // Up to 12 s to connect and 20 s for each read; a timeout throws, and onCreate shows
        // "Server config failed".
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(20_000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try {
            try (OutputStream output = connection.getOutputStream()) {
                output.write(request.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Any status outside 200–299, for example 500, becomes an IOException that carries the
            // code.
            if (status < 200 || status >= 300) throw new IOException("Config API returned HTTP " + status);
            return AndroidSessionAuth.readAllText(connection.getInputStream());
        } finally {
            // Runs after the whole body has been read, or after any failure.
            connection.disconnect();
        }
    }

    /** The policies read the config text itself; a blocked device stops on the preparing screen. */
    private void applyConfig(String config) {
        // Set before the device checks, so touches follow the config even when the device ends up
        // blocked.
        allowOverlayWindows = DeviceAccessPolicy.readBoolean(config, "allowOverlayWindows", false);
        // If the emulator check blocks, the reason is "emulator" and the clone detector is not
        // asked; otherwise the clone detector's reason is used, and an empty reason means the
        // device is allowed.
        String blocked = EmulatorPolicy.blocked(EmulatorPolicy.readEnabled(config), Build.BRAND, Build.MODEL,
                Build.PRODUCT, Build.BOARD, Build.HARDWARE, Build.DEVICE, Build.FINGERPRINT, false)
                ? "emulator"
                : CloneEnvironmentDetector.reason(this, DeviceAccessPolicy.readBoolean(config, "allowCloneEnvironment", false));
        // A blocked device never configures the network or downloads anything.
        if (!blocked.isEmpty()) {
            showPreparing("This device is not allowed", "Blocked: " + blocked);
            return;
        }
        try {
            // getJSONArray, getLong, getInt and getBoolean throw when a key is missing or has the
            // wrong type, which ends in "Server config is invalid"; only sessionApiUrl is optional
            // and defaults to "". Example status: version 7, ports 6900/6121/5121 and 3 GRFs give
            // "GalreTraVersion 7 · ports 6900/6121/5121 · 3 GRF".
            JSONObject json = new JSONObject(config);
            JSONArray grfs = json.getJSONArray("grfs");
            long version = json.getLong("GalreTraVersion");
            int loginPort = json.getInt("loginPort");
            int charPort = json.getInt("charPort");
            int mapPort = json.getInt("mapPort");
            showPreparing("Server config loaded", "GalreTraVersion " + version
                    + " · ports " + loginPort + "/" + charPort + "/" + mapPort + " · " + grfs.length() + " GRF");
            // The bridge is configured before the GRF loop, so if an entry without a name throws,
            // the bridge stays configured, earlier names stay in grfNames, and the service is not
            // started.
            bridge.configureNetwork(loginPort, charPort, mapPort, json.getBoolean("galretraAuthEnabled"), json.optString("sessionApiUrl", ""));
            bridge.setGalreTraVersion(version);
            for (int i = 0; i < grfs.length(); i++) grfNames.add(grfs.getJSONObject(i).getString("name"));
            // The service gets the config's whole grfs array as JSON text.
            ContextCompat.startForegroundService(this, new Intent(this, GrfDownloadService.class)
                    .setAction(GrfDownloadService.ACTION_START)
                    .putExtra(GrfDownloadService.EXTRA_SPECS, grfs.toString()));
        } catch (Exception e) {
            showPreparing("Server config is invalid", e.getMessage());
        }
    }

    /**
     * Paused, stopped and error states can be resumed; any other state, including the empty one
     * before the first broadcast, means pause.
     */
    private boolean canResumeDownload() {
        return GrfDownloadService.STATE_PAUSED.equals(downloadState) || GrfDownloadService.STATE_STOPPED.equals(downloadState)
                || GrfDownloadService.STATE_ERROR.equals(downloadState);
    }

    private void sendDownloadAction(String action) {
        startService(new Intent(this, GrfDownloadService.class).setAction(action));
    }

    /**
     * Each status also calls showPreparing, which hides the splash and shows the preparing overlay
     * with the service's message.
     */
    private void showDownloadStatus(String state, String message, int percent) {
        downloadState = state;
        showPreparing("GRF download · " + state, message);
        preparingPercent.setText(percent + "%");
        preparingProgress.setProgress(percent);
        boolean complete = GrfDownloadService.STATE_COMPLETE.equals(state);
        downloadControls.setVisibility(complete ? View.GONE : View.VISIBLE);
        pauseResumeButton.setText(canResumeDownload() ? "RESUME DOWNLOAD" : "PAUSE");
        // Download errors go to diagnostics under the category grf_download, carrying the
        // service's message.
        if (GrfDownloadService.STATE_ERROR.equals(state)) {
            GalreTraDiagnostics.reportErrorWithContextAsync(this, licenseKey, configApiUrl, getPackageName(), null,
                    "grf_download", message, null);
        }
        // A complete status starts opening the GRFs; each complete broadcast starts it again.
        if (complete) openDownloadedGrfs();
    }

    /** Opens the downloaded GRFs off the main thread, showing its progress, then the ready screen. */
    private void openDownloadedGrfs() {
        // The directory is resolved on the UI thread before the worker starts.
        final File directory = GrfDownloadService.grfDirectory(this);
        new Thread(() -> {
            try {
                // Only the progress message is shown; the done and total counts are not used. Each
                // update is posted to the UI thread.
                grfStore.openFiles(directory, grfNames, (done, total, message) -> runOnUiThread(() -> preparingCurrent.setText(message)));
                runOnUiThread(() -> {
                    preparingOverlay.setVisibility(View.GONE);
                    readyOverlay.setVisibility(View.VISIBLE);
                    // Example: two archives named a.grf and b.grf show "2 GRF open: a.grf, b.grf".
                    readyGrfInfo.setText(grfStore.archiveCount() + " GRF open: " + TextUtils.join(", ", grfNames));
                });
            } catch (IOException e) {
                // If opening fails, the ready screen stays hidden, so Play cannot be pressed.
                runOnUiThread(() -> showPreparing("Cannot open the GRFs", e.getMessage()));
            }
        }, "GalreTra-GrfOpen").start();
    }

    private void play() {
        // playing is set before the load starts, so leaving the app while the page loads already
        // starts the keep-alive service.
        readyOverlay.setVisibility(View.GONE);
        preparingOverlay.setVisibility(View.GONE);
        playing = true;
        // The asset host is answered by GamePageClient, not the network, so index.html comes from
        // the APK's galretra/ assets.
        web.loadUrl("https://" + getString(R.string.galretra_asset_hostname) + "/index.html");
    }

    /** Serves the game page's host: data/ paths from the open GRFs, the rest from assets galretra/. */
    private final class GamePageClient extends WebViewClient {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            Uri url = request.getUrl();
            // Returning null lets the WebView fetch any other host itself.
            if (!getString(R.string.galretra_asset_hostname).equalsIgnoreCase(url.getHost())) return null;
            // Leading slashes are removed: "/data/a.bmp" and "//data/a.bmp" both become
            // "data/a.bmp", and "/index.html" becomes the asset "galretra/index.html".
            String path = url.getPath() == null ? "" : url.getPath().replaceFirst("^/+", "");
            // The type is guessed from the file name; when no type is known, the response uses
            // application/octet-stream.
            String type = URLConnection.guessContentTypeFromName(path);
            try {
                InputStream body;
                // The "data/" test is case-sensitive; a path that grfStore does not hold gets a
                // null body, which leads to the 404 below.
                if (path.startsWith("data/")) {
                    byte[] data = grfStore.get(path);
                    body = data == null ? null : new ByteArrayInputStream(data);
                } else {
                    body = getAssets().open("galretra/" + path);
                }
                if (body != null) return new WebResourceResponse(type == null ? "application/octet-stream" : type, null, body);
            } catch (IOException missing) {
                // Answered with 404 below.
            }
            // Missing assets and missing GRF entries both get an empty 404, so the page sees a
            // failed request and does not fall through to the network.
            return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", null, new ByteArrayInputStream(new byte[0]));
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Load errors are reported under the category webview_load, with the request URL
            // passed through safeUrl first.
            GalreTraDiagnostics.reportErrorWithContextAsync(MainActivity.this, licenseKey, configApiUrl, getPackageName(), null,
                    "webview_load", String.valueOf(error.getDescription()),
                    new JSONObject(Collections.singletonMap("request_url", GalreTraDiagnostics.safeUrl(request.getUrl().toString()))));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Coming back to the foreground ends any keep-alive service started in onStop.
        if (keepAliveStarted) stopKeepAlive();
    }

    /** Once playing, the game session is kept alive while the activity is in the background. */
    @Override
    protected void onStop() {
        super.onStop();
        // Before play(), going to the background starts nothing, and keepAliveStarted stays false.
        if (!playing) return;
        // The flag is written before the service starts, so the service can find it set.
        getSharedPreferences("client", MODE_PRIVATE).edit().putBoolean("backgroundSessionExpected", true).apply();
        ContextCompat.startForegroundService(this, new Intent(this, BackgroundKeepAliveService.class)
                .setAction(BackgroundKeepAliveService.ACTION_START));
        keepAliveStarted = true;
    }

    private void stopKeepAlive() {
        // The flag is cleared before the stop request, mirroring the order used in onStop.
        getSharedPreferences("client", MODE_PRIVATE).edit().putBoolean("backgroundSessionExpected", false).apply();
        startService(new Intent(this, BackgroundKeepAliveService.class).setAction(BackgroundKeepAliveService.ACTION_STOP));
        keepAliveStarted = false;
    }

    private void showPreparing(String status, String current) {
        // Used for both progress and errors; it leaves the ready overlay as it is.
        splashOverlay.setVisibility(View.GONE);
        preparingOverlay.setVisibility(View.VISIBLE);
        preparingStatus.setText(status);
        preparingCurrent.setText(current);
    }

    /** Touches through an overlay window are dropped unless the config allows overlays. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Each touch is checked for the flags that mark whether another window fully or partly
        // covered it. Returning false drops the event before any view gets it.
        if (DeviceAccessPolicy.blockedWindow(allowOverlayWindows,
                (event.getFlags() & MotionEvent.FLAG_WINDOW_IS_OBSCURED) != 0,
                (event.getFlags() & MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED) != 0)) {
            return false;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onDestroy() {
        // The keep-alive service is stopped and the receiver removed before the bridge and the GRF
        // store close, so a late status broadcast cannot reach closed objects; super.onDestroy
        // runs last.
        if (keepAliveStarted) stopKeepAlive();
        unregisterReceiver(downloadStatus);
        bridge.close();
        grfStore.close();
        super.onDestroy();
    }
}
