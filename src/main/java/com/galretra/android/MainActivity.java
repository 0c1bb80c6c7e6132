package com.galretra.android;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.galretra.android.net.AndroidSessionAuth;
import com.galretra.android.net.NativeTcpBridge;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Starts the client: splash and version badge, the bootstrap settings from AndroidConfig.js,
 * diagnostics, the server config and the device policies it sets.
 */
public class MainActivity extends Activity {
    private String licenseKey = "";
    private String configApiUrl = "";
    private boolean allowOverlayWindows = false;

    private NativeTcpBridge bridge;
    private View splashOverlay;
    private View preparingOverlay;
    private TextView preparingStatus;
    private TextView preparingCurrent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        WebView web = findViewById(R.id.web);
        splashOverlay = findViewById(R.id.startupSplashOverlay);
        preparingOverlay = findViewById(R.id.preparingOverlay);
        preparingStatus = findViewById(R.id.preparingStatus);
        preparingCurrent = findViewById(R.id.preparingCurrent);
        ((TextView) findViewById(R.id.galretraVersionBadge)).setText(
                "v" + BuildConfig.VERSION_NAME + " · runtime " + BuildConfig.GALRETRA_RUNTIME_VERSION);

        bridge = new NativeTcpBridge(this, web);
        try {
            AndroidSessionAuth settings = new AndroidSessionAuth(this);
            licenseKey = settings.readBootstrapString("licenseKey");
            configApiUrl = settings.readBootstrapString("configApiUrl");
        } catch (IOException e) {
            showPreparing("Settings are missing", e.getMessage());
            return;
        }
        GalreTraDiagnostics.installAndReport(this, licenseKey, configApiUrl, getPackageName(), null);
        final String deviceId = bridge.getDeviceId();
        new Thread(() -> {
            try {
                final String config = fetchConfig(deviceId);
                runOnUiThread(() -> applyConfig(config));
            } catch (Exception e) {
                runOnUiThread(() -> showPreparing("Server config failed", e.getMessage()));
            }
        }, "GalreTra-Config").start();
    }

    /** POSTs the license key, package name and device id to configApiUrl and returns its JSON text. */
    private String fetchConfig(String deviceId) throws Exception {
        JSONObject request = new JSONObject();
        request.put("license_key", licenseKey);
        request.put("package_name", getPackageName());
        request.put("device_id", deviceId);
        HttpURLConnection connection = (HttpURLConnection) new URL(configApiUrl).openConnection();
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(20_000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream output = connection.getOutputStream()) {
            output.write(request.toString().getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        if (status < 200 || status >= 300) throw new IOException("Config API returned HTTP " + status);
        String text = AndroidSessionAuth.readAllText(connection.getInputStream());
        connection.disconnect();
        return text;
    }

    /** The policies read the config text itself; a blocked device stops on the preparing screen. */
    private void applyConfig(String config) {
        allowOverlayWindows = DeviceAccessPolicy.readBoolean(config, "allowOverlayWindows", false);
        String blocked = EmulatorPolicy.blocked(EmulatorPolicy.readEnabled(config), Build.BRAND, Build.MODEL,
                Build.PRODUCT, Build.BOARD, Build.HARDWARE, Build.DEVICE, Build.FINGERPRINT, false)
                ? "emulator"
                : CloneEnvironmentDetector.reason(this, DeviceAccessPolicy.readBoolean(config, "allowCloneEnvironment", false));
        if (!blocked.isEmpty()) {
            showPreparing("This device is not allowed", "Blocked: " + blocked);
            return;
        }
        try {
            JSONObject json = new JSONObject(config);
            showPreparing("Server config loaded", "GalreTraVersion " + json.getLong("GalreTraVersion")
                    + " · ports " + json.getInt("loginPort") + "/" + json.getInt("charPort") + "/" + json.getInt("mapPort")
                    + " · " + json.getJSONArray("grfs").length() + " GRF");
        } catch (Exception e) {
            showPreparing("Server config is invalid", e.getMessage());
        }
    }

    private void showPreparing(String status, String current) {
        splashOverlay.setVisibility(View.GONE);
        preparingOverlay.setVisibility(View.VISIBLE);
        preparingStatus.setText(status);
        preparingCurrent.setText(current);
    }

    /** Touches through an overlay window are dropped unless the config allows overlays. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (DeviceAccessPolicy.blockedWindow(allowOverlayWindows,
                (event.getFlags() & MotionEvent.FLAG_WINDOW_IS_OBSCURED) != 0,
                (event.getFlags() & MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED) != 0)) {
            return false;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onDestroy() {
        bridge.close();
        super.onDestroy();
    }
}
