/*
 * Sends JSON diagnostics by HTTP POST to two scripts whose URLs are derived from a configuration
 * endpoint: a crash report (error type, message, stack trace, context map) and a device report
 * (storage, network, model, last error). installAndReport chains a default uncaught-exception
 * handler that posts a crash report before delegating, and it sends one device report in the
 * background. reportErrorWithContextAsync uses a shared static map to suppress repeats of the same
 * error within 30 seconds, then posts a crash report followed by a device report on a worker
 * thread. Both payloads start from one shared set of license, package, signature, device id and
 * version fields.
 */
package com.galretra.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class GalreTraDiagnostics {
    private static final String TAG = "GalreTraDiag";
    /**
     * Keys are "type|message|url" and values are the last time, in ms, that each key was seen. The
     * map is shared by every reporting thread and is emptied all at once after it grows past 256
     * entries, rather than aging entries out.
     */
    private static final ConcurrentHashMap<String, Long> recentErrors = new ConcurrentHashMap<>();
    private static final long ERROR_DEDUPE_MS = 30000L;

    private GalreTraDiagnostics() {
    }

    /**
     * Installs nothing when context is null or the license key or endpoint is null or blank.
     * packageName is not checked here; if the package cannot be found, base throws and the report
     * threads swallow it.
     */
    public static void installAndReport(final Context context, final String licenseKey, final String endpoint, final String packageName, final String signingSha256) {
        if (context == null || licenseKey == null || licenseKey.trim().isEmpty() || endpoint == null || endpoint.trim().isEmpty()) {
            return;
        }
        // Captured before replacement so the crash can be passed on; when it is null, nothing runs
        // after the report.
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The report runs on its own thread, since the main thread may not use the network; the
        // crashing thread waits for it, up to 6 s to connect plus 8 s to read, before the previous
        // handler runs.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            final Thread report = new Thread(() -> {
                try {
                    // Uncaught crashes are tagged "native_uncaught", with the throwable's toString
                    // as message and its full stack trace.
                    reportCrashBlocking(context, licenseKey, endpoint, packageName, signingSha256, "native_uncaught", error.toString(), Log.getStackTraceString(error));
                } catch (Throwable ignored) {
                    // Última barrera: reportar no debe impedir el cierre normal de la excepción.
                }
            }, "GalreTra-CrashReport");
            report.start();
            try {
                report.join();
            } catch (InterruptedException ignored) {
                // The previous handler still runs.
            }
            // Runs on the crashing thread once the report thread ends or the join is interrupted.
            if (previousHandler != null) previousHandler.uncaughtException(thread, error);
        });
        // The start-up device report carries an empty last_error, and its failure is only logged.
        new Thread(() -> {
            try {
                reportDeviceBlocking(context, licenseKey, endpoint, packageName, signingSha256, "");
            } catch (Throwable error) {
                Log.w(TAG, "device report failed", error);
            }
        }, "GalreTra-Diagnostics").start();
    }

    public static void reportErrorAsync(final Context context, final String licenseKey, final String endpoint, final String packageName, final String signingSha256, final String errorType, final String message) {
        reportErrorWithContextAsync(context, licenseKey, endpoint, packageName, signingSha256, errorType, message, null);
    }

    public static void reportErrorWithContextAsync(final Context context, final String licenseKey, final String endpoint, final String packageName, final String signingSha256, final String errorType, final String message, final JSONObject extraContext) {
        final JSONObject safeContext = extraContext == null ? new JSONObject() : extraContext;
        // The URL used in the key is the first of request_url, source_id or current_page that is
        // present, else "". For example, context {"current_page":"home"} with type "net" and
        // message "timeout" gives the key "net|timeout|home".
        final String url = safeContext.optString("request_url", safeContext.optString("source_id", safeContext.optString("current_page", "")));
        final String key = (errorType == null ? "" : errorType) + '|' + (message == null ? "" : message) + '|' + url;
        final long now = System.currentTimeMillis();
        // Clearing drops all history, so an error seen just before the clear can be sent again at
        // once.
        if (recentErrors.size() > 256) recentErrors.clear();
        // put records the new time even when the report is then suppressed, so a repeating error
        // keeps moving its own window. For example, sent at t=0, seen again at 20000 (20000 <
        // 30000, suppressed, time updated), then at 45000 it is only 25000 ms after the last
        // sighting and is suppressed again.
        Long previous = recentErrors.put(key, now);
        if (previous != null && now - previous < ERROR_DEDUPE_MS) return;
        final String safeMessage = message == null ? "" : message;
        final String lastError = safeMessage + (url.isEmpty() ? "" : " @ " + url);
        // Only the device report's last_error is cut to 500 characters. The crash report receives
        // the raw message and an empty stack trace.
        final String boundedError = lastError.length() > 500 ? lastError.substring(0, 500) : lastError;
        new Thread(() -> {
            try {
                // Both posts share one try, so if the crash report throws, the device report is
                // skipped.
                reportCrashBlocking(context, licenseKey, endpoint, packageName, signingSha256, errorType, message, "", safeContext);
                reportDeviceBlocking(context, licenseKey, endpoint, packageName, signingSha256, boundedError);
            } catch (Throwable ignored) {
                // Los fallos del envío remoto nunca deben afectar al juego ni a un error ya recuperable.
            }
        }, "GalreTra-ErrorReport").start();
    }

    public static String safeUrl(String value) {
        if (value == null || value.trim().isEmpty()) return "";
        try {
            Uri uri = Uri.parse(value);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            String path = uri.getEncodedPath();
            StringBuilder safe = new StringBuilder();
            if (scheme != null && !scheme.isEmpty()) safe.append(scheme).append("://");
            if (host != null) safe.append(host);
            if (path != null) safe.append(path);
            String result = safe.length() > 0 ? safe.toString() : value;
            return result.length() > 1800 ? result.substring(0, 1800) : result;
        } catch (Throwable ignored) {
            return value.length() > 1800 ? value.substring(0, 1800) : value;
        }
    }

    private static String endpoint(String configEndpoint, String file) {
        // Replaces every occurrence of "android-config.php"; an endpoint without it is posted to
        // unchanged for both report kinds.
        return configEndpoint.replace("android-config.php", file);
    }

    private static String deviceId(Context context) {
        String value = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null ANDROID_ID is sent as "unknown".
        return value == null ? "unknown" : value;
    }

    /**
     * Recursive byte total. A null or missing file counts as 0, and so does a directory whose
     * listing returns null; a null from getExternalFilesDir therefore reports 0.
     */
    private static long size(File file) {
        if (file == null || !file.exists()) return 0L;
        if (file.isFile()) return file.length();
        long total = 0L;
        File[] children = file.listFiles();
        if (children != null) for (File child : children) total += size(child);
        return total;
    }

    /**
     * Transports are checked in the order wifi, cellular, ethernet, so a network with several
     * transports reports the first match. No active network or no capabilities gives "offline";
     * any exception gives "unknown".
     */
    private static String network(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network active = manager.getActiveNetwork();
            NetworkCapabilities capabilities = active == null ? null : manager.getNetworkCapabilities(active);
            if (capabilities == null) return "offline";
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "cellular";
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "ethernet";
            return "other";
        } catch (Throwable ignored) {
            return "unknown";
        }
    }

    /**
     * Throws when the package info cannot be read; callers let this propagate, so that report is
     * not posted. version_code uses the long version code on API 28 and above, otherwise the int
     * field.
     */
    private static JSONObject base(Context context, String licenseKey, String packageName, String signingSha256) throws Exception {
        JSONObject data = new JSONObject();
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        data.put("license_key", licenseKey);
        data.put("package_name", packageName);
        data.put("signing_sha256", signingSha256 == null ? "" : signingSha256);
        data.put("device_id", deviceId(context));
        data.put("version_code", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode);
        data.put("version_name", packageInfo.versionName == null ? "" : packageInfo.versionName);
        return data;
    }

    private static void reportDeviceBlocking(Context context, String licenseKey, String endpoint, String packageName, String signingSha256, String lastError) throws Exception {
        JSONObject data = base(context, licenseKey, packageName, signingSha256);
        File dataDirectory = context.getFilesDir();
        // Total and available bytes describe the filesystem that holds the app's internal files
        // directory.
        StatFs fileStats = new StatFs(dataDirectory.getAbsolutePath());
        data.put("android_version", Build.VERSION.RELEASE);
        data.put("device_model", Build.MODEL);
        data.put("manufacturer", Build.MANUFACTURER);
        data.put("total_storage_bytes", fileStats.getTotalBytes());
        data.put("free_storage_bytes", fileStats.getAvailableBytes());
        data.put("grf_storage_bytes", size(context.getExternalFilesDir("grf")));
        data.put("cache_storage_bytes", size(context.getCacheDir()));
        data.put("network_type", network(context));
        data.put("last_error", lastError == null ? "" : lastError);
        post(endpoint(endpoint, "device-diagnostic.php"), data);
    }

    private static void reportCrashBlocking(Context context, String licenseKey, String endpoint, String packageName, String signingSha256, String errorType, String message, String stackTrace) throws Exception {
        reportCrashBlocking(context, licenseKey, endpoint, packageName, signingSha256, errorType, message, stackTrace, null);
    }

    /**
     * Keys from extraContext are copied after "android" and "model", so a caller key with either
     * name overwrites the built-in value.
     */
    private static void reportCrashBlocking(Context context, String licenseKey, String endpoint, String packageName, String signingSha256, String errorType, String message, String stackTrace, JSONObject extraContext) throws Exception {
        JSONObject data = base(context, licenseKey, packageName, signingSha256);
        data.put("error_type", errorType);
        data.put("message", message == null ? "" : message);
        data.put("stack_trace", stackTrace == null ? "" : stackTrace);
        JSONObject ctx = new JSONObject();
        ctx.put("android", Build.VERSION.RELEASE);
        ctx.put("model", Build.MODEL);
        if (extraContext != null) {
            Iterator<String> keys = extraContext.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                ctx.put(key, extraContext.opt(key));
            }
        }
        data.put("context", ctx);
        post(endpoint(endpoint, "crash-report.php"), data);
    }

    /**
     * The body is the JSON text in UTF-8. Any status outside 200–299 throws IOException("HTTP n"),
     * and the connection is disconnected in finally on both success and failure.
     */
    private static void post(String targetUrl, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(targetUrl).openConnection();
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(8000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
        try {
            try (OutputStream output = connection.getOutputStream()) {
                output.write(payload);
            }
            int response = connection.getResponseCode();
            if (response < 200 || response >= 300) throw new IOException("HTTP " + response);
        } finally {
            connection.disconnect();
        }
    }
}
