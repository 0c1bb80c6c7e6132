/*
 * Obtains and caches a session token by posting the package name, the SHA-256 of the signing
 * certificate, the installed version code, a persistent random device id, a license key and a
 * version number to an HTTPS endpoint as JSON. requireSession is the single entry point: it
 * returns the cached token while enough lifetime remains, or fetches a new one.
 * setGalreTraVersion, setSessionApiUrl and invalidate clear the cache, so the next call fetches
 * again. The license key and fallback URLs come from an asset script parsed by
 * readBootstrapString, and the device id lives in private shared preferences. A positive version
 * must be set before requireSession can succeed.
 */
package com.galretra.android.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Obtains a short-lived session token from the session API, bound to the
 * package name, signing certificate, version code and one persistent device id.
 */
public final class AndroidSessionAuth {

    /**
     * Immutable result of requireSession; expiresAtMs is in epoch milliseconds, converted from the
     * server's seconds.
     */
    public static final class Session {
        public final String token;
        public final String deviceId;
        public final long expiresAtMs;

        Session(String token, String deviceId, long expiresAtMs) {
            this.token = token;
            this.deviceId = deviceId;
            this.expiresAtMs = expiresAtMs;
        }
    }

    private static final String PREFS = "galretra_android_security";
    private static final String PREF_DEVICE_ID = "device_id";
    /**
     * A cached token is reused only while more than this margin remains, so a token is not handed
     * out just before it expires.
     */
    private static final long REFRESH_SKEW_MS = 30_000L;

    private final Context context;
    private final SharedPreferences prefs;
    private final SecureRandom random = new SecureRandom();

    /**
     * An empty token with zero expiry means nothing is cached; invalidate restores this state, and
     * every method that reads or writes these two fields is synchronized.
     */
    private String cachedToken = "";
    private long cachedExpiresAtMs = 0L;
    /**
     * Zero means no version has been supplied; requireSession refuses to fetch a token until a
     * positive value is set.
     */
    private volatile long galretraVersion = 0L;
    /**
     * Empty means fall back to the URLs in the bootstrap asset.
     */
    private volatile String sessionApiUrlOverride = "";

    public AndroidSessionAuth(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public synchronized void setGalreTraVersion(long version) {
        // A zero or negative value clears both the version and the token, so requireSession fails
        // until a positive version arrives.
        if (version <= 0L) {
            galretraVersion = 0L;
            invalidate();
            return;
        }
        if (galretraVersion != version) {
            // A version change must force a new token even if the
            // previous token still has lifetime left.
            invalidate();
        }
        galretraVersion = version;
    }

    public synchronized void setSessionApiUrl(String url) {
        // Null becomes empty and whitespace is trimmed; a changed value drops the cached token, so
        // the next token comes from the new endpoint.
        final String clean = url == null ? "" : url.trim();
        if (!sessionApiUrlOverride.equals(clean)) invalidate();
        sessionApiUrlOverride = clean;
    }

    public synchronized Session requireSession() throws Exception {
        final long now = System.currentTimeMillis();
        // The device id is read or created before the cache check, so a cached Session carries it
        // too and the first call persists one.
        final String deviceId = getOrCreateDeviceId();
        // Example: at now = 100,000 ms, a token expiring at 125,000 ms is not reused because
        // 125,000 is not above 130,000, so a new one is fetched.
        if (!cachedToken.isEmpty() && cachedExpiresAtMs > now + REFRESH_SKEW_MS) {
            return new Session(cachedToken, deviceId, cachedExpiresAtMs);
        }

        final String licenseKey = readBootstrapString("licenseKey");
        // URLs are tried in order: the override from setSessionApiUrl, then sessionApiUrl in the
        // asset, then configApiUrl with android-config.php replaced by android-session.php.
        String sessionUrl = sessionApiUrlOverride;
        if (sessionUrl.isEmpty()) {
            sessionUrl = readBootstrapString("sessionApiUrl");
        }
        if (sessionUrl.isEmpty()) {
            final String configUrl = readBootstrapString("configApiUrl");
            if (!configUrl.isEmpty()) sessionUrl = configUrl.replace("android-config.php", "android-session.php");
        }
        // A key that still contains the placeholder marker text counts as missing.
        if (licenseKey.isEmpty() || licenseKey.contains("PUT-CUSTOMER-LICENSE-KEY-HERE")) {
            throw new IOException("Android session: missing server license key");
        }
        if (sessionUrl.isEmpty()) {
            throw new IOException("Android session API URL is missing");
        }
        if (!sessionUrl.toLowerCase(Locale.ROOT).startsWith("https://")) {
            throw new IOException("Android session API must use HTTPS");
        }

        final String signingSha256 = signingCertificateSha256();
        final long versionCode = installedVersionCode();
        final long versionNumber = galretraVersion;
        // Because the lock is held for the whole fetch, setGalreTraVersion and invalidate wait
        // until the request finishes.
        if (versionNumber <= 0L) {
            throw new IOException("GalreTraVersion has not been loaded from SQL yet");
        }

        final HttpURLConnection connection = (HttpURLConnection) new URL(sessionUrl).openConnection();
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(20_000);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "GalreTra-Android-SecureSession/1.0");
        connection.setUseCaches(false);
        connection.setDoOutput(true);

        final JSONObject request = new JSONObject();
        request.put("license_key", licenseKey);
        request.put("package_name", context.getPackageName());
        request.put("device_id", deviceId);
        request.put("signing_sha256", signingSha256);
        request.put("version_code", versionCode);
        request.put("galretra_version", versionNumber);
        final byte[] body = request.toString().getBytes(StandardCharsets.UTF_8);
        connection.setFixedLengthStreamingMode(body.length);
        try (OutputStream output = connection.getOutputStream()) {
            output.write(body);
        }

        final int status = connection.getResponseCode();
        // Success and redirect codes read the normal stream and all others read the error stream;
        // a null error stream reads as empty and then fails JSON parsing below.
        final String text = readAllText(status >= 200 && status < 400
                ? connection.getInputStream()
                : connection.getErrorStream());
        connection.disconnect();
        final JSONObject response;
        try {
            response = new JSONObject(text);
        } catch (Exception e) {
            throw new IOException("Android session API returned invalid JSON (HTTP " + status + ")");
        }
        // A body that parses but has a non-2xx status or lacks ok:true fails with the server's
        // error text when it supplies one.
        if (status < 200 || status >= 300 || !response.optBoolean("ok", false)) {
            throw new IOException(response.optString("error", "Android session API failed (HTTP " + status + ")"));
        }
        final String token = response.optString("token", "").trim();
        final long expiresAt = response.optLong("expires_at", 0L);
        if (token.isEmpty() || expiresAt <= 0L) {
            throw new IOException("Android session API returned an incomplete token");
        }
        cachedToken = token;
        // expires_at is in seconds since the epoch; for example, 1,000 becomes 1,000,000 ms.
        cachedExpiresAtMs = expiresAt * 1000L;
        return new Session(cachedToken, deviceId, cachedExpiresAtMs);
    }

    /**
     * Drops the cached token so the next requireSession fetches a new one; the device id is kept.
     */
    public synchronized void invalidate() {
        cachedToken = "";
        cachedExpiresAtMs = 0L;
    }

    /**
     * Never calls the network, and returns empty when no token is cached or the cached one expires
     * within 5 seconds, a shorter margin than the 30 seconds requireSession uses.
     */
    public synchronized String getCachedTelemetryToken() {
        final long now = System.currentTimeMillis();
        if (cachedToken == null || cachedToken.isEmpty() || cachedExpiresAtMs <= now + 5_000L) {
            return "";
        }
        return cachedToken;
    }

    public String getOrCreateDeviceId() {
        String deviceId = prefs.getString(PREF_DEVICE_ID, "");
        // A missing value, or anything other than 32 lowercase hex characters, is replaced with 16
        // fresh random bytes.
        if (deviceId == null || !deviceId.matches("[a-f0-9]{32}")) {
            final byte[] raw = new byte[16];
            random.nextBytes(raw);
            deviceId = hex(raw);
            // apply writes the preference asynchronously; the new id is returned at once either
            // way.
            prefs.edit().putString(PREF_DEVICE_ID, deviceId).apply();
        }
        return deviceId;
    }

    private long installedVersionCode() throws Exception {
        final PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        // From API 28 the long version code also carries the major version bits; older releases
        // expose only the int field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return info.getLongVersionCode();
        }
        @SuppressWarnings("deprecation")
        final int version = info.versionCode;
        return version;
    }

    private String signingCertificateSha256() throws Exception {
        final PackageManager pm = context.getPackageManager();
        final Signature[] signatures;
        // From API 28, an app with one signer reports its certificate history and an app with
        // several reports its current signers; earlier releases use the deprecated signatures
        // field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            final PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
            if (info.signingInfo == null) {
                throw new IOException("APK signing information is unavailable");
            }
            signatures = info.signingInfo.hasMultipleSigners()
                    ? info.signingInfo.getApkContentsSigners()
                    : info.signingInfo.getSigningCertificateHistory();
        } else {
            @SuppressWarnings("deprecation")
            final PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            @SuppressWarnings("deprecation")
            final Signature[] legacy = info.signatures;
            signatures = legacy;
        }
        if (signatures == null || signatures.length == 0) {
            throw new IOException("APK has no signing certificate");
        }
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // Only the first certificate in the array is hashed, which gives 64 lowercase hex
        // characters.
        return hex(digest.digest(signatures[0].toByteArray()));
    }

    /**
     * Re-reads the asset on every call and returns the first quoted value after the key and a
     * colon, trimmed, or an empty string when the key is absent.
     */
    public String readBootstrapString(String key) throws IOException {
        final String script;
        try (InputStream input = context.getAssets().open("galretra/AndroidConfig.js")) {
            script = readAllText(input);
        }
        // Example: licenseKey : 'abc ' yields abc. The key is quoted so that its characters match
        // literally, the word boundary stops a match inside a longer name ending in the key, and
        // the value cannot contain either quote character.
        final Pattern pattern = Pattern.compile("(?m)\\b" + Pattern.quote(key) + "\\s*:\\s*['\\\"]([^'\\\"]*)['\\\"]");
        final Matcher matcher = pattern.matcher(script);
        return matcher.find() ? matcher.group(1).trim() : "";
    }

    /** Reads the whole stream as UTF-8 and closes it. */
    public static String readAllText(InputStream input) throws IOException {
        // A null stream, as a missing error stream can be, reads as empty.
        if (input == null) return "";
        try (InputStream source = input) {
            final ByteArrayOutputStream output = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            for (int length; (length = source.read(buffer)) != -1; ) {
                output.write(buffer, 0, length);
            }
            // All bytes are collected before decoding, so a multi-byte UTF-8 character split
            // across two reads still decodes correctly.
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    private static String hex(byte[] value) {
        final StringBuilder out = new StringBuilder(value.length * 2);
        // Masking with 0xff stops negative bytes from sign-extending, so (byte) -1 becomes ff
        // rather than ffffffff.
        for (byte item : value) out.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return out.toString();
    }
}
