/*
 * Runs a foreground Android service that downloads a JSON list of GRF files into app storage,
 * checking each one by size and SHA-256 and trying several mirror URLs. onStartCommand stores the
 * list in shared preferences and hands one session to a single-thread executor. runDownloadSession
 * checks files and free space already on disk, orders each entry's mirrors by stored health, and
 * calls downloadOne. downloadOne resumes a per-mirror part file over HTTP through
 * openDownloadConnection, then swaps the verified part over the target, keeping a rollback copy
 * until the swap finishes. State, progress, counters and last-failure details live in preferences
 * and go out through publish, while pause, resume and stop intents reach the worker through
 * volatile flags and pauseLock.
 */
package com.galretra.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.StatFs;

import androidx.core.app.NotificationCompat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Nothing binds to this service (onBind returns null), so all control arrives as start intents and
 * all feedback leaves through preferences, notifications and the ACTION_STATUS broadcast.
 */
public class GrfDownloadService extends Service {
  public static final String ACTION_START = "com.galretra.android.GRF_DOWNLOAD_START";
  public static final String ACTION_PAUSE = "com.galretra.android.GRF_DOWNLOAD_PAUSE";
  public static final String ACTION_RESUME = "com.galretra.android.GRF_DOWNLOAD_RESUME";
  public static final String ACTION_STOP = "com.galretra.android.GRF_DOWNLOAD_STOP";
  /**
   * Broadcast action sent by publish on every state change; the intent is limited to this app's
   * package and carries state, message and percent extras.
   */
  public static final String ACTION_STATUS = "com.galretra.android.GRF_DOWNLOAD_STATUS";
  /**
   * Holds a JSON array string of objects, read with the keys name, downloadUrl, mirrors, fileSize
   * and sha256 by runDownloadSession and preflightDownloadSet.
   */
  public static final String EXTRA_SPECS = "specs_json";

  /**
   * Values stored under KEY_STATE and sent in the status broadcast. onStartCommand reads
   * STATE_PAUSED back to restore a pause, and the worker's finally block stops the service on
   * STATE_COMPLETE or STATE_ERROR.
   */
  public static final String STATE_RUNNING = "running";
  public static final String STATE_PAUSED = "paused";
  public static final String STATE_STOPPED = "stopped";
  public static final String STATE_COMPLETE = "complete";
  public static final String STATE_ERROR = "error";
  public static final String STATE_IDLE = "idle";

  private static final String PREFS = "grf-download";
  private static final String KEY_STATE = "state";
  private static final String KEY_CURRENT = "current";
  private static final String KEY_PERCENT = "percent";
  private static final String KEY_RECEIVED = "received";
  private static final String KEY_TOTAL = "total";
  private static final String KEY_SPECS = "specsJson";
  private static final String KEY_NETWORK_BYTES = "networkBytes";
  private static final String KEY_VALID_COUNT = "validCount";
  private static final String KEY_MISSING_COUNT = "missingCount";
  private static final String KEY_CORRUPT_COUNT = "corruptCount";
  private static final String KEY_STORAGE_REQUIRED = "storageRequired";
  private static final String KEY_STORAGE_FREE = "storageFree";
  private static final String KEY_LAST_FAILED_GRF = "lastFailedGrf";
  private static final String KEY_LAST_HTTP_STATUS = "lastHttpStatus";
  private static final String KEY_LAST_ERROR = "lastError";
  private static final String KEY_LAST_MIRROR = "lastMirror";
  private static final String KEY_LAST_FINAL_URL = "lastFinalUrl";
  private static final String KEY_LAST_CONTENT_TYPE = "lastContentType";
  private static final String KEY_LAST_HTML_PREVIEW = "lastHtmlPreview";
  private static final String KEY_REPAIR_COUNT = "repairCount";
  private static final String KEY_RESUME_COUNT = "resumeCount";
  private static final String KEY_MIRROR_SWITCH_COUNT = "mirrorSwitchCount";
  /**
   * Holds a JSON object that maps a trimmed, lowercased GRF name to the last mirror URL that
   * finished it.
   */
  private static final String KEY_WORKING_MIRRORS = "workingMirrorsJson";
  /**
   * Holds a JSON object that maps each mirror URL to its failures, last_fail and last_success
   * values, read by mirrorPenalty.
   */
  private static final String KEY_MIRROR_HEALTH = "mirrorHealthJson";
  // Extra free space required whenever a GRF still has to be downloaded or repaired.
  private static final long STORAGE_SAFETY_MARGIN = 256L * 1024L * 1024L;
  private static final String CHANNEL_ID = "galretra_grf_download";
  /**
   * The finished notice uses NOTIFICATION_ID + 1, so it stays visible after stopForeground(true)
   * removes the ongoing progress notification.
   */
  private static final int NOTIFICATION_ID = 24091;

  /**
   * A single thread means at most one download session runs at a time, and workerRunning keeps a
   * second session from being queued behind it.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  /**
   * Monitor that the worker waits on while paused; resume, stop, timeout and onDestroy call
   * notifyAll on it to wake the worker.
   */
  private final Object pauseLock = new Object();
  private volatile boolean paused = false;
  private volatile boolean cancelled = false;
  /**
   * Lets stop and timeout, running on the main thread, disconnect the live request and so unblock
   * a worker that is inside a network read.
   */
  private volatile HttpURLConnection currentConnection;
  private SharedPreferences prefs;
  private volatile boolean workerRunning = false;
  /**
   * Bytes read from the network in this session, updated by the worker and written to
   * KEY_NETWORK_BYTES on every publish.
   */
  private volatile long sessionNetworkBytes = 0L;

  @Override
  public void onCreate() {
    super.onCreate();
    // Every other method reads prefs, so it must be set here before any start command is handled.
    prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
    createNotificationChannel();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent, which START_STICKY can deliver after the process is recreated, falls through
    // to the start path and resumes from the stored list.
    String action = intent == null ? null : intent.getAction();
    if (ACTION_PAUSE.equals(action)) {
      pauseDownload();
      return START_STICKY;
    }
    if (ACTION_RESUME.equals(action)) {
      // resumeDownload does nothing while cancelled is set, so the flag is cleared first so that
      // resuming after a stop can start a worker again.
      cancelled = false;
      resumeDownload();
      return START_STICKY;
    }
    if (ACTION_STOP.equals(action)) {
      stopDownload();
      // START_NOT_STICKY keeps the system from recreating the service after a stop the user asked
      // for.
      return START_NOT_STICKY;
    }

    String specs = intent == null ? null : intent.getStringExtra(EXTRA_SPECS);
    // Only a non-blank list counts as a new download; anything else continues the stored list.
    if (specs != null && !specs.trim().isEmpty()) {
      sessionNetworkBytes = 0L;
      // A new download list resets the stored counters and last-failure details.
      prefs.edit()
        .putString(KEY_SPECS, specs)
        .putInt(KEY_VALID_COUNT, 0)
        .putInt(KEY_MISSING_COUNT, 0)
        .putInt(KEY_CORRUPT_COUNT, 0)
        .putInt(KEY_REPAIR_COUNT, 0)
        .putInt(KEY_RESUME_COUNT, 0)
        .putLong(KEY_NETWORK_BYTES, 0L)
        .remove(KEY_LAST_FAILED_GRF)
        .remove(KEY_LAST_HTTP_STATUS)
        .remove(KEY_LAST_ERROR)
        .remove(KEY_LAST_MIRROR)
        .remove(KEY_LAST_FINAL_URL)
        .remove(KEY_LAST_CONTENT_TYPE)
        .remove(KEY_LAST_HTML_PREVIEW)
        .apply();
    } else {
      // Continuing a stored list keeps counting network bytes from the persisted total instead of
      // from zero.
      sessionNetworkBytes = prefs.getLong(KEY_NETWORK_BYTES, 0L);
    }

    // Restores a pause across a process restart; a worker started in this state blocks in
    // waitIfPaused until a resume intent arrives.
    paused = STATE_PAUSED.equals(prefs.getString(KEY_STATE, STATE_IDLE));
    cancelled = false;
    // Posts the foreground notification before the worker is submitted, showing the last stored
    // percent.
    ensureForeground(paused ? "GRF download paused" : "Preparing GRF download", prefs.getInt(KEY_PERCENT, 0));
    startWorkerIfNeeded();
    return START_STICKY;
  }

  /**
   * Checks and sets workerRunning under this object's monitor, so two quick start intents submit
   * only one session; the flag is cleared in the task's finally block.
   */
  private void startWorkerIfNeeded() {
    synchronized (this) {
      if (workerRunning) return;
      workerRunning = true;
    }
    executor.submit(() -> {
      try {
        runDownloadSession();
      } catch (Throwable error) {
        // A stop has already published STATE_STOPPED, so errors that come from a cancellation are
        // not reported as failures.
        if (!cancelled) publish(STATE_ERROR, "GRF download failed: " + (error.getMessage() == null ? error.toString() : error.getMessage()), prefs.getInt(KEY_PERCENT, 0), prefs.getLong(KEY_RECEIVED, 0L), prefs.getLong(KEY_TOTAL, 0L));
      } finally {
        workerRunning = false;
        currentConnection = null;
        // The service ends itself only after a cancel, a completed run or an error; any other
        // outcome leaves the foreground notification in place.
        if (cancelled || STATE_COMPLETE.equals(prefs.getString(KEY_STATE, STATE_IDLE)) || STATE_ERROR.equals(prefs.getString(KEY_STATE, STATE_IDLE))) {
          stopForegroundCompat();
          stopSelf();
        }
      }
    });
  }

  /**
   * Reads the stored list, checks the disk, then handles entries in order, trying each mirror of
   * an entry until one succeeds. A cancel makes it return without publishing; a fully failed entry
   * throws and ends the whole session.
   */
  private void runDownloadSession() throws Exception {
    String specsRaw = prefs.getString(KEY_SPECS, "");
    if (specsRaw.trim().isEmpty()) throw new IOException("GRF download list is missing.");
    JSONArray specs = new JSONArray(specsRaw);
    if (specs.length() == 0) throw new IOException("No GRF downloads are configured.");

    File targetDir = grfDirectory(this);
    if (!targetDir.exists() && !targetDir.mkdirs()) throw new IOException("Cannot create downloaded GRF directory.");

    // May throw for lack of space before any network request is made.
    Preflight preflight = preflightDownloadSet(specs, targetDir);
    // The repair counter is the number of existing targets that failed size or hash checks during
    // preflight.
    prefs.edit()
      .putInt(KEY_REPAIR_COUNT, preflight.corrupt)
      .apply();
    publish(STATE_RUNNING, "GRF check · valid " + preflight.valid + " · missing " + preflight.missing + " · repair " + preflight.corrupt, prefs.getInt(KEY_PERCENT, 0), prefs.getLong(KEY_RECEIVED, 0L), prefs.getLong(KEY_TOTAL, 0L));

    long expectedTotal = 0L;
    // Entries without a fileSize add 0, so with no sizes at all expectedTotal stays 0 and
    // downloadOne falls back to a percent based on file index.
    for (int i = 0; i < specs.length(); i += 1) expectedTotal += Math.max(0L, specs.optJSONObject(i).optLong("fileSize", 0L));
    // Sum of the sizes of entries already finished, used as the base for overall progress in
    // downloadOne.
    long receivedBeforeCurrent = 0L;

    for (int i = 0; i < specs.length(); i += 1) {
      waitIfPaused();
      if (cancelled) return;
      JSONObject spec = specs.getJSONObject(i);
      // A name that fails safeGrfName throws here and ends the session.
      String name = safeGrfName(spec.optString("name", ""));
      String primaryUrl = spec.optString("downloadUrl", "").trim();
      JSONArray mirrorsJson = spec.optJSONArray("mirrors");
      ArrayList<String> mirrorUrls = new ArrayList<>();
      // The primary URL comes first; mirrors are appended with blanks and duplicates removed.
      if (primaryUrl.length() > 0) mirrorUrls.add(primaryUrl);
      if (mirrorsJson != null) {
        for (int m = 0; m < mirrorsJson.length(); m += 1) {
          String mirror = mirrorsJson.optString(m, "").trim();
          if (mirror.length() > 0 && !mirrorUrls.contains(mirror)) mirrorUrls.add(mirror);
        }
      }
      // The stable sort by penalty runs first, and then the last working mirror is moved to the
      // front, so that mirror wins over the health order.
      preferHealthyMirrors(mirrorUrls);
      preferLastWorkingMirror(name, mirrorUrls);
      long fileSize = Math.max(0L, spec.optLong("fileSize", 0L));
      String sha256 = spec.optString("sha256", "").trim().toLowerCase(Locale.ROOT);
      File target = new File(targetDir, name);

      // validNames holds lowercased names, so the lookup lowercases too.
      if (preflight.validNames.contains(name.toLowerCase(Locale.ROOT))) {
        if (fileSize > 0L) receivedBeforeCurrent += fileSize;
        // Example: the second of four entries gives (2 × 100) / 4 = 50; the cap at 99 keeps 100
        // for the completion publish.
        publish(STATE_RUNNING, "GRF " + (i + 1) + " / " + specs.length() + " · already valid: " + name, Math.min(99, (int) ((i + 1L) * 100L / Math.max(1, specs.length()))), receivedBeforeCurrent, expectedTotal);
        continue;
      }

      if (mirrorUrls.isEmpty()) throw new IOException("No Download URL is configured for " + name + ".");
      IOException lastMirrorError = null;
      boolean downloaded = false;
      long bytesFromCurrent = 0L;
      // An unsuffixed .part left from earlier runs is given to the first mirror in the final
      // order, so its bytes can be resumed.
      migrateLegacyPartToMirror(target, mirrorUrls.get(0));
      for (int mirrorIndex = 0; mirrorIndex < mirrorUrls.size(); mirrorIndex += 1) {
        String mirrorUrl = mirrorUrls.get(mirrorIndex);
        try {
          publish(STATE_RUNNING,
            "GRF " + (i + 1) + " / " + specs.length() +
              " · mirror " + (mirrorIndex + 1) + "/" + mirrorUrls.size() +
              " · " + name,
            prefs.getInt(KEY_PERCENT, 0),
            prefs.getLong(KEY_RECEIVED, 0L),
            prefs.getLong(KEY_TOTAL, 0L));
          // Returns the final target length; any IOException moves on to the next mirror, while
          // other exceptions leave this loop and end the session.
          bytesFromCurrent = downloadOne(mirrorUrl, target, name, fileSize, sha256, i + 1, specs.length(), receivedBeforeCurrent, expectedTotal);
          // A cancel returns early with the part unfinished: no mirror has succeeded.
          if (cancelled) return;
          recordMirrorSuccess(mirrorUrl);
          recordWorkingMirror(name, mirrorUrl);
          downloaded = true;
          break;
        } catch (IOException mirrorError) {
          lastMirrorError = mirrorError;
          recordMirrorFailure(mirrorUrl);
          clearWorkingMirrorIfMatches(name, mirrorUrl);
          // Uses the HTTP status most recently stored by the connection code, since the exception
          // itself does not carry one.
          recordFailure(name, prefs.getInt(KEY_LAST_HTTP_STATUS, 0), mirrorUrl, mirrorError);
          File broken = mirrorPartFile(target, mirrorUrl);
          // Removes a part for this mirror that grew past the declared size, so a later run cannot
          // append to it.
          if (broken.exists() && fileSize > 0L && broken.length() > fileSize) broken.delete();
          publish(STATE_RUNNING, "Mirror failed; trying next for " + name + " (" + (mirrorIndex + 1) + "/" + mirrorUrls.size() + ")", prefs.getInt(KEY_PERCENT, 0), prefs.getLong(KEY_RECEIVED, 0L), prefs.getLong(KEY_TOTAL, 0L));
        }
      }
      if (!downloaded) {
        throw new IOException("All mirrors failed for " + name + ": " + (lastMirrorError == null ? "unknown error" : lastMirrorError.getMessage()), lastMirrorError);
      }
      // Progress moves forward by the declared size, or by the returned byte count when no size
      // was declared.
      receivedBeforeCurrent += fileSize > 0L ? fileSize : bytesFromCurrent;
    }

    if (cancelled) return;
    // A new list stored by a start intent while this session ran is downloaded before completion
    // is reported.
    if (!specsRaw.equals(prefs.getString(KEY_SPECS, ""))) {
      runDownloadSession();
      return;
    }
    // After every entry succeeds, the "client" preferences are set to clientMode "download" and
    // their tree and selectedGrfUris entries are removed.
    SharedPreferences clientPrefs = getSharedPreferences("client", MODE_PRIVATE);
    clientPrefs.edit()
      .putString("clientMode", "download")
      .remove("tree")
      .remove("selectedGrfUris")
      .apply();
    publish(STATE_COMPLETE, "All GRF downloads are complete.", 100, expectedTotal, expectedTotal);
  }

  /**
   * The folder the GRFs are downloaded to, where MainActivity opens them. Falls back to internal
   * storage when external app storage is not available.
   */
  static File grfDirectory(Context context) {
    File targetDir = context.getExternalFilesDir("grf");
    return targetDir != null ? targetDir : new File(context.getFilesDir(), "grf-downloads");
  }

  /**
   * Holds the counts from preflight, the bytes still to download, and the lowercased names of
   * targets that already passed verification.
   */
  private static final class Preflight {
    int valid = 0;
    int missing = 0;
    int corrupt = 0;
    long requiredBytes = 0L;
    final HashSet<String> validNames = new HashSet<>();
  }

  /**
   * Classifies each entry as valid, corrupt or missing, adds up the bytes still needed, stores the
   * counts in preferences, and throws when free space is too low. Interrupted swaps are settled
   * first by recoverRollbackIfNeeded, so the counts reflect the recovered file.
   */
  private Preflight preflightDownloadSet(JSONArray specs, File targetDir) throws Exception {
    Preflight preflight = new Preflight();
    for (int i = 0; i < specs.length(); i += 1) {
      JSONObject spec = specs.getJSONObject(i);
      String name = safeGrfName(spec.optString("name", ""));
      long fileSize = Math.max(0L, spec.optLong("fileSize", 0L));
      String sha256 = spec.optString("sha256", "").trim().toLowerCase(Locale.ROOT);
      File target = new File(targetDir, name);
      // Only the unsuffixed .part file is checked here, not the per-mirror part files that
      // downloadOne writes.
      File part = new File(target.getAbsolutePath() + ".part");
      File rollback = new File(target.getAbsolutePath() + ".rollback");
      recoverRollbackIfNeeded(target, rollback, fileSize, sha256);
      boolean valid = false;
      boolean existingCorrupt = false;
      if (target.isFile() && target.length() > 0L) {
        boolean sizeOk = fileSize <= 0L || target.length() == fileSize;
        // The hash is computed only when the size already matches, which avoids reading a file of
        // the wrong size in full.
        boolean shaOk = sizeOk && (sha256.isEmpty() || sha256(target).equalsIgnoreCase(sha256));
        valid = sizeOk && shaOk;
        existingCorrupt = !valid;
      }
      if (valid) {
        // A verified target makes any leftover rollback copy unnecessary.
        if (rollback.exists()) rollback.delete();
        preflight.valid += 1;
        preflight.validNames.add(name.toLowerCase(Locale.ROOT));
        continue;
      }
      if (existingCorrupt) {
        preflight.corrupt += 1;
      } else if (!target.exists()) {
        // A complete part matching the expected size and hash is not counted as missing.
        if (!part.isFile() || fileSize <= 0L || part.length() != fileSize || (!sha256.isEmpty() && !sha256(part).equalsIgnoreCase(sha256))) {
          preflight.missing += 1;
        }
      }
      long partBytes = 0L;
      // Discard an overlong partial before counting remaining work.
      if (part.isFile() && part.length() > 0L) {
        if (fileSize > 0L && part.length() <= fileSize) {
          partBytes = part.length();
        } else if (fileSize > 0L && part.length() > fileSize) {
          part.delete();
        }
      }
      // Example: a 1000 MB file with a 400 MB partial adds 600 MB; an entry with no declared size
      // adds nothing.
      if (fileSize > 0L) preflight.requiredBytes += Math.max(0L, fileSize - partBytes);
    }
    long free = availableBytes(targetDir);
    // The margin applies only when something must be downloaded. Example: 600 MB needed gives 856
    // MB required; with every file valid the requirement is 0 and the check always passes.
    long requiredWithMargin = preflight.missing > 0 || preflight.corrupt > 0 ? preflight.requiredBytes + STORAGE_SAFETY_MARGIN : 0L;
    prefs.edit()
      .putInt(KEY_VALID_COUNT, preflight.valid)
      .putInt(KEY_MISSING_COUNT, preflight.missing)
      .putInt(KEY_CORRUPT_COUNT, preflight.corrupt)
      .putLong(KEY_STORAGE_REQUIRED, preflight.requiredBytes)
      .putLong(KEY_STORAGE_FREE, free)
      .apply();
    if (free < requiredWithMargin) {
      throw new IOException(
        "Not enough storage for GRF repair/download. Need " +
          humanBytes(requiredWithMargin) + " free (includes safety margin), available " +
          humanBytes(free) + ".");
    }
    return preflight;
  }

  /**
   * When StatFs fails this returns Long.MAX_VALUE, so the space check in preflight passes.
   */
  private long availableBytes(File directory) {
    try {
      StatFs stat = new StatFs(directory.getAbsolutePath());
      return stat.getAvailableBytes();
    } catch (Throwable ignored) {
      return Long.MAX_VALUE;
    }
  }

  /**
   * A .rollback file means promoteVerifiedPart was interrupted. With no target, the rollback is
   * renamed back. A target that verifies makes the rollback deletable. Otherwise a rollback that
   * verifies replaces the target. When neither verifies, both files are left as they are.
   */
  private void recoverRollbackIfNeeded(
    File target,
    File rollback,
    long expectedSize,
    String expectedSha256
  ) throws Exception {
    if (rollback == null || !rollback.exists()) return;
    if (!target.exists()) {
      if (!rollback.renameTo(target)) {
        throw new IOException("Cannot restore previous GRF after interrupted update: " + target.getName());
      }
      return;
    }
    boolean targetOk =
      target.length() > 0L &&
      (expectedSize <= 0L || target.length() == expectedSize) &&
      (expectedSha256.isEmpty() || sha256(target).equalsIgnoreCase(expectedSha256));
    if (targetOk) {
      rollback.delete();
      return;
    }
    boolean rollbackOk =
      rollback.length() > 0L &&
      (expectedSize <= 0L || rollback.length() == expectedSize) &&
      (expectedSha256.isEmpty() || sha256(rollback).equalsIgnoreCase(expectedSha256));
    if (rollbackOk) {
      if (!target.delete()) {
        throw new IOException("Cannot replace damaged GRF during rollback recovery: " + target.getName());
      }
      if (!rollback.renameTo(target)) {
        throw new IOException("Cannot restore verified GRF rollback: " + target.getName());
      }
    }
  }

  /**
   * Moves the old target to .rollback, renames the part into place, and then deletes the rollback.
   * At each step either the target or the rollback holds the previous file, so
   * recoverRollbackIfNeeded can settle an interruption.
   */
  private void promoteVerifiedPart(File part, File target, String title) throws IOException {
    File rollback = new File(target.getAbsolutePath() + ".rollback");
    // A stale rollback would block renaming the current target onto that path, so it has to go
    // first.
    if (rollback.exists() && !rollback.delete()) {
      throw new IOException("Cannot clear old GRF rollback for " + title + ".");
    }

    boolean hadExisting = target.exists();
    if (hadExisting && !target.renameTo(rollback)) {
      throw new IOException("Cannot stage old " + title + " for safe replacement.");
    }

    if (!part.renameTo(target)) {
      // When the part cannot take the target's place, any file left at the target path is removed
      // and the old copy is renamed back before throwing.
      if (target.exists()) target.delete();
      if (hadExisting && rollback.exists()) rollback.renameTo(target);
      throw new IOException("Cannot save verified downloaded " + title + "; previous GRF was restored.");
    }

    if (rollback.exists()) rollback.delete();
  }

  private JSONObject loadMirrorHealth() {
    // Missing or malformed stored JSON yields an empty object, so every mirror starts with no
    // penalty.
    try { return new JSONObject(prefs.getString(KEY_MIRROR_HEALTH, "{}")); } catch (Exception ignored) { return new JSONObject(); }
  }

  /**
   * The penalty is the stored failure count, minus one once the last failure is more than
   * 21,600,000 ms (six hours) old. Example: 3 failures, the last 7 hours ago, gives 2. Any read
   * error gives 0.
   */
  private int mirrorPenalty(String url) {
    try {
      JSONObject health = loadMirrorHealth();
      JSONObject entry = health.optJSONObject(url);
      if (entry == null) return 0;
      int failures = Math.max(0, entry.optInt("failures", 0));
      long lastFail = entry.optLong("last_fail", 0L);
      long now = System.currentTimeMillis();
      if (Math.max(0L, now - lastFail) > 21_600_000L) failures = Math.max(0, failures - 1);
      return failures;
    } catch (Exception ignored) { return 0; }
  }

  /**
   * Adds one failure, capped at 20, records the time, and also increases the mirror switch counter
   * that reports how often a mirror was abandoned.
   */
  private void recordMirrorFailure(String url) {
    if (url == null || url.isEmpty()) return;
    try {
      JSONObject health = loadMirrorHealth();
      JSONObject entry = health.optJSONObject(url);
      if (entry == null) entry = new JSONObject();
      int failures = Math.min(20, entry.optInt("failures", 0) + 1);
      entry.put("failures", failures);
      entry.put("last_fail", System.currentTimeMillis());
      health.put(url, entry);
      prefs.edit().putString(KEY_MIRROR_HEALTH, health.toString())
        .putInt(KEY_MIRROR_SWITCH_COUNT, prefs.getInt(KEY_MIRROR_SWITCH_COUNT, 0) + 1)
        .apply();
    } catch (Exception ignored) {}
  }

  /**
   * A success takes two failures away, with a floor of 0. Example: 5 becomes 3, so a mirror
   * recovers faster than it was penalised.
   */
  private void recordMirrorSuccess(String url) {
    if (url == null || url.isEmpty()) return;
    try {
      JSONObject health = loadMirrorHealth();
      JSONObject entry = health.optJSONObject(url);
      if (entry == null) entry = new JSONObject();
      entry.put("failures", Math.max(0, entry.optInt("failures", 0) - 2));
      entry.put("last_success", System.currentTimeMillis());
      health.put(url, entry);
      prefs.edit().putString(KEY_MIRROR_HEALTH, health.toString()).apply();
    } catch (Exception ignored) {}
  }

  private JSONObject loadWorkingMirrors() {
    try { return new JSONObject(prefs.getString(KEY_WORKING_MIRRORS, "{}")); } catch (Exception ignored) { return new JSONObject(); }
  }

  /**
   * The name key is trimmed and lowercased the same way preferLastWorkingMirror and
   * clearWorkingMirrorIfMatches look it up.
   */
  private void recordWorkingMirror(String name, String url) {
    if (name == null || name.trim().isEmpty() || url == null || url.trim().isEmpty()) return;
    try {
      JSONObject working = loadWorkingMirrors();
      working.put(name.trim().toLowerCase(Locale.ROOT), url.trim());
      prefs.edit().putString(KEY_WORKING_MIRRORS, working.toString()).apply();
    } catch (Exception ignored) {}
  }

  /**
   * Removes the entry only when it names the failing URL, so a failure on another mirror keeps the
   * remembered working one.
   */
  private void clearWorkingMirrorIfMatches(String name, String url) {
    if (name == null || url == null) return;
    try {
      JSONObject working = loadWorkingMirrors();
      String key = name.trim().toLowerCase(Locale.ROOT);
      if (url.trim().equals(working.optString(key, ""))) {
        working.remove(key);
        prefs.edit().putString(KEY_WORKING_MIRRORS, working.toString()).apply();
      }
    } catch (Exception ignored) {}
  }

  private void preferHealthyMirrors(ArrayList<String> mirrors) {
    // The comparator reloads health from preferences on each comparison. Collections.sort is
    // stable, so mirrors with equal penalties keep their configured order.
    Collections.sort(mirrors, (a, b) -> Integer.compare(mirrorPenalty(a), mirrorPenalty(b)));
  }

  /**
   * Each mirror gets its own part file, so bytes from different servers are never appended into
   * one file.
   */
  private File mirrorPartFile(File target, String url) {
    return new File(target.getAbsolutePath() + ".part." + shortUrlHash(url));
  }

  /**
   * Returns the first 8 bytes of the URL's SHA-256 as 16 lowercase hex characters, or the hex of
   * String.hashCode if hashing fails.
   */
  private String shortUrlHash(String value) {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      byte[] hash = digest.digest((value == null ? "" : value).getBytes("UTF-8"));
      StringBuilder out = new StringBuilder(16);
      for (int i = 0; i < 8 && i < hash.length; i += 1) {
        out.append(String.format(Locale.US, "%02x", hash[i] & 0xff));
      }
      return out.toString();
    } catch (Exception ignored) {
      return Integer.toHexString((value == null ? "" : value).hashCode());
    }
  }

  /**
   * Moves a non-empty unsuffixed .part to the given mirror's part name only when that file does
   * not exist yet; the rename result is not checked.
   */
  private void migrateLegacyPartToMirror(File target, String url) {
    File legacy = new File(target.getAbsolutePath() + ".part");
    if (!legacy.isFile() || legacy.length() <= 0L || url == null || url.isEmpty()) return;
    File mirror = mirrorPartFile(target, url);
    if (mirror.exists()) return;
    legacy.renameTo(mirror);
  }

  /**
   * Deletes every sibling "<target>.part.*" file except keepFile, and deletes the unsuffixed .part
   * only when keepFile is null, as it is at every call in this class.
   */
  private void cleanupMirrorParts(File target, File keepFile) {
    File parent = target.getParentFile();
    if (parent == null) return;
    String prefix = target.getName() + ".part.";
    File[] items = parent.listFiles();
    if (items == null) return;
    for (File item : items) {
      if (item == null || !item.isFile()) continue;
      if (item.getName().startsWith(prefix) && (keepFile == null || !item.equals(keepFile))) {
        item.delete();
      }
    }
    File legacy = new File(target.getAbsolutePath() + ".part");
    if (keepFile == null && legacy.exists()) legacy.delete();
  }

  /**
   * Moves the remembered URL to the front only when it is in the list and not already first; with
   * fewer than two mirrors nothing changes.
   */
  private void preferLastWorkingMirror(String name, ArrayList<String> mirrors) {
    if (mirrors == null || mirrors.size() < 2) return;
    try {
      JSONObject working = loadWorkingMirrors();
      String preferred = working.optString(name == null ? "" : name.trim().toLowerCase(Locale.ROOT), "").trim();
      if (preferred.isEmpty()) return;
      int index = mirrors.indexOf(preferred);
      if (index > 0) {
        mirrors.remove(index);
        mirrors.add(0, preferred);
      }
    } catch (Exception ignored) {}
  }

  /**
   * Matches lowercased text from the messages this class builds: the "HTTP <status>" prefix, the
   * HTML and challenge messages, and the size and SHA-256 failures. Changing that wording changes
   * which errors skip to the next mirror. Everything else, such as timeouts, resets and 5xx
   * responses, is retried.
   */
  private boolean shouldRetrySameMirror(IOException error) {
    String message = String.valueOf(error == null ? "" : error.getMessage()).toLowerCase(Locale.ROOT);
    if (
      message.contains("returned html") ||
      message.contains("html bytes") ||
      message.contains("login/security/challenge") ||
      message.contains("google drive returned html") ||
      message.contains("sha-256 check failed") ||
      message.contains("file size check failed") ||
      message.contains("http 400") ||
      message.contains("http 401") ||
      message.contains("http 403") ||
      message.contains("http 404") ||
      message.contains("http 405") ||
      message.contains("http 410") ||
      message.contains("http 451")
    ) return false;
    return true;
  }

  /**
   * Only non-empty values overwrite, so the earlier stored status, mirror or message stays when an
   * argument is null or 0.
   */
  private void recordFailure(String grfName, int httpStatus, String url, Throwable error) {
    SharedPreferences.Editor editor = prefs.edit();
    if (grfName != null && !grfName.isEmpty()) editor.putString(KEY_LAST_FAILED_GRF, grfName);
    if (httpStatus > 0) editor.putInt(KEY_LAST_HTTP_STATUS, httpStatus);
    if (url != null && !url.isEmpty()) editor.putString(KEY_LAST_MIRROR, url);
    if (error != null) editor.putString(KEY_LAST_ERROR, String.valueOf(error.getMessage() != null ? error.getMessage() : error));
    editor.apply();
  }

  /**
   * Brings one file into place from one mirror and returns the final target length, or the part
   * length when cancelled. The flow is: recover a rollback, reuse a complete part, then a loop
   * that opens a connection, checks the response and range, rejects HTML, streams to the part,
   * verifies, and promotes. Transient errors are retried on the same mirror with backoff.
   */
  private long downloadOne(
    String rawUrl,
    File target,
    String name,
    long expectedSize,
    String expectedSha256,
    int fileIndex,
    int fileCount,
    long currentTotalBefore,
    long overallTotal
  ) throws Exception {
    File part = mirrorPartFile(target, rawUrl);
    File rollback = new File(target.getAbsolutePath() + ".rollback");
    recoverRollbackIfNeeded(target, rollback, expectedSize, expectedSha256);
    // File.length() is 0 for a missing file, so this only removes a part that really overran the
    // declared size.
    if (expectedSize > 0L && part.length() > expectedSize) part.delete();
    // A part that is already complete and verified is promoted without any network request.
    if (part.isFile() && expectedSize > 0L && part.length() == expectedSize) {
      if (expectedSha256.isEmpty() || sha256(part).equalsIgnoreCase(expectedSha256)) {
        promoteVerifiedPart(part, target, name);
        cleanupMirrorParts(target, null);
        return target.length();
      }
      // A full-size part with the wrong hash is deleted so the download starts again from byte 0.
      part.delete();
    }

    // attempt counts retries on this mirror. resumeRecorded keeps the resume counter to one
    // increment per call, however many retries follow.
    int attempt = 0;
    boolean resumeRecorded = false;
    while (true) {
      waitIfPaused();
      if (cancelled) return part.length();
      // The offset is taken from the part's size on every pass, so a retry continues from whatever
      // the previous attempt wrote.
      long resumeOffset = part.isFile() ? part.length() : 0L;
      if (resumeOffset > 0L && !resumeRecorded) {
        resumeRecorded = true;
        prefs.edit().putInt(KEY_RESUME_COUNT, prefs.getInt(KEY_RESUME_COUNT, 0) + 1).apply();
      }
      HttpURLConnection connection = null;
      try {
      connection = openDownloadConnection(rawUrl, resumeOffset);
      currentConnection = connection;
      int status = connection.getResponseCode();
      prefs.edit().putInt(KEY_LAST_HTTP_STATUS, status).putString(KEY_LAST_MIRROR, rawUrl).apply();
      if (status < 200 || status >= 300) {
        String body = readText(connection.getErrorStream());
        IOException httpError = new IOException("HTTP " + status + (body.isEmpty() ? "" : " · " + body));
        recordFailure(name, status, rawUrl, httpError);
        throw httpError;
      }

      // Appending is allowed only for a 206 reply to a ranged request.
      boolean append = resumeOffset > 0L && status == HttpURLConnection.HTTP_PARTIAL;
      if (append) {
        // Accept only the exact open-ended range we requested.  A server that
        // returns 200 instead of 206 is sending the whole file, so appending it
        // to an offset part would silently create a corrupt GRF.
        String contentRange = connection.getHeaderField("Content-Range");
        if (
          contentRange == null ||
          !contentRange.toLowerCase(Locale.ROOT).startsWith(
            ("bytes " + resumeOffset + "-").toLowerCase(Locale.ROOT)
          )
        ) {
          if (part.exists() && !part.delete()) {
            throw new IOException("Cannot reset invalid Range response for " + name + ".");
          }
          throw new IOException("Server returned an invalid Content-Range while resuming " + name + ".");
        }
      }
      // A resumed request answered with the whole file discards the part and writes from the start
      // without appending.
      if (resumeOffset > 0L && !append) {
        if (part.exists() && !part.delete()) {
          throw new IOException("Cannot restart partial download for " + name + ".");
        }
        resumeOffset = 0L;
      }
      long contentLength = connection.getContentLengthLong();
      // Example: no declared size, a 300-byte part and a Content-Length of 700 give a total of
      // 1000; with neither value known the file percent stays 0.
      long totalForFile = expectedSize > 0L ? expectedSize : (contentLength > 0L ? resumeOffset + contentLength : 0L);
      long writtenForFile = resumeOffset;

      try (
        InputStream rawInput = connection.getInputStream();
        InputStream baseInput = new BufferedInputStream(rawInput, 65536);
        PushbackInputStream input = new PushbackInputStream(baseInput, 4096)
      ) {
        // Up to 4096 leading bytes are read to catch an HTML page served as 2xx. The pushback
        // buffer is also 4096, so unreading the probe always fits and the write loop sees those
        // bytes again.
        byte[] probe = new byte[4096];
        int probeLength = input.read(probe);
        if (probeLength > 0 && looksLikeHtmlBytes(probe, probeLength)) {
          String preview = compactHtml(new String(probe, 0, probeLength, "UTF-8"));
          prefs.edit().putString(KEY_LAST_HTML_PREVIEW, preview).apply();
          throw new IOException(
            "GRF endpoint returned HTML bytes instead of binary data · final=" +
              safeUrl(connection.getURL()) +
              " · HTTP " + status + " · content-type=" + safeContentType(connection) +
              (preview.isEmpty() ? "" : " · page=" + preview)
          );
        }
        if (probeLength > 0) input.unread(probe, 0, probeLength);
        // The append flag matches the range decision above, so a restart truncates the part.
        try (OutputStream output = new BufferedOutputStream(new FileOutputStream(part, append), 65536)) {
          byte[] buffer = new byte[65536];
          int read;
          long lastPublishAt = 0L;
          while (true) {
            waitIfPaused();
            // Returning from inside try-with-resources still closes the output stream, so the
            // bytes written so far stay in the part for a later resume.
            if (cancelled) return part.length();
            read = input.read(buffer);
            if (read < 0) break;
            if (read == 0) continue;
            output.write(buffer, 0, read);
            writtenForFile += read;
            sessionNetworkBytes += read;
            long now = System.currentTimeMillis();
            // Progress is published at most once per 180 ms, which limits preference writes and
            // notification updates.
            if (now - lastPublishAt > 180L) {
              lastPublishAt = now;
              // Example: file 2 of 4 at 50% gives (100 + 50) / 4 = 37. When an overall total
              // exists it is replaced by bytes; 1500 of 2000 gives 75. Both are capped at 99.
              int filePercent = totalForFile > 0L ? (int) Math.min(99L, (writtenForFile * 100L) / totalForFile) : 0;
              int overallPercent = (int) Math.min(99L, ((fileIndex - 1L) * 100L + filePercent) / Math.max(1, fileCount));
              long overallReceived = currentTotalBefore + writtenForFile;
              if (overallTotal > 0L) overallPercent = (int) Math.min(99L, (overallReceived * 100L) / overallTotal);
              publish(STATE_RUNNING, "GRF " + fileIndex + " / " + fileCount + " · " + name + " · " + humanBytes(writtenForFile) + (totalForFile > 0L ? " / " + humanBytes(totalForFile) : ""), overallPercent, overallReceived, overallTotal);
            }
          }
        }
      }

      // A size mismatch leaves the part on disk, and its message makes shouldRetrySameMirror
      // reject this mirror.
      if (expectedSize > 0L && part.length() != expectedSize) {
        throw new IOException("File size check failed for " + name + ": expected " + expectedSize + ", got " + part.length());
      }
      // A hash mismatch deletes the part so the next try cannot resume corrupt bytes.
      if (!expectedSha256.isEmpty() && !sha256(part).equalsIgnoreCase(expectedSha256)) {
        part.delete();
        throw new IOException("SHA-256 check failed for " + name + ".");
      }

      promoteVerifiedPart(part, target, name);
      // Once the target is verified, the partials from every mirror for this file are removed.
      cleanupMirrorParts(target, null);
      int overallPercent = Math.min(99, (fileIndex * 100) / Math.max(1, fileCount));
      publish(STATE_RUNNING, "GRF " + fileIndex + " / " + fileCount + " · verified: " + name, overallPercent, currentTotalBefore + target.length(), overallTotal);
      return target.length();

      } catch (IOException error) {
        recordFailure(name, prefs.getInt(KEY_LAST_HTTP_STATUS, 0), rawUrl, error);
        if (cancelled) return part.length();
        if (paused) {
          waitIfPaused();
          continue;
        }
        // Errors that retrying the same mirror cannot fix (HTML, challenge pages,
        // authorization failures, failed verification) go straight to the next mirror.
        if (!shouldRetrySameMirror(error)) {
          throw new IOException("Mirror rejected for " + name + ": " + error.getMessage(), error);
        }
        attempt += 1;
        // Allows up to three retries on this mirror, four requests in all, before the error goes
        // to runDownloadSession.
        if (attempt > 3) throw new IOException("Download failed for " + name + ": " + error.getMessage(), error);
        publish(STATE_RUNNING, "Connection interrupted; resuming " + name + " on same mirror (retry " + attempt + "/3)…", prefs.getInt(KEY_PERCENT, 0), prefs.getLong(KEY_RECEIVED, 0L), prefs.getLong(KEY_TOTAL, 0L));
        // Backoff doubles from 700 ms: 700, 1400 and then 2800 ms for retries 1 to 3, with a cap
        // of 4000 ms.
        long delay = Math.min(4000L, 700L * (1L << (attempt - 1)));
        // An interrupt, as from executor shutdownNow, restores the thread's interrupt flag and
        // rethrows the original error.
        try { Thread.sleep(delay); } catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); throw error; }
      } finally {
        // Runs on success, failure and retry alike; currentConnection is cleared only when it
        // still refers to this connection.
        if (connection != null) connection.disconnect();
        if (currentConnection == connection) currentConnection = null;
      }
    }
  }

  /**
   * Follows redirects and HTML confirmation pages by hand for up to 12 hops, carrying cookies from
   * hop to hop and recording status, final URL and content type. It returns a 2xx non-HTML
   * response and otherwise throws messages that shouldRetrySameMirror recognises.
   */
  private HttpURLConnection openDownloadConnection(String rawUrl, long offset) throws IOException {
    String nextUrl = normalizeCommonDownloadUrl(normalizeGoogleDriveUrl(rawUrl));
    LinkedHashMap<String, String> cookies = new LinkedHashMap<>();
    LinkedHashSet<String> visited = new LinkedHashSet<>();
    for (int hop = 0; hop < 12; hop += 1) {
      if (cancelled) throw new IOException("Download cancelled.");
      // Reaching any URL a second time is treated as a loop instead of using up the hop limit.
      if (!visited.add(nextUrl)) throw new IOException("Download redirect loop detected · final=" + nextUrl);
      URL url = new URL(nextUrl);
      String scheme = url.getProtocol() == null ? "" : url.getProtocol().toLowerCase(Locale.ROOT);
      if (!"http".equals(scheme) && !"https".equals(scheme)) throw new IOException("Unsupported GRF URL scheme: " + scheme);
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      currentConnection = connection;
      // Redirects are followed by hand so that each hop's cookies can be collected and its status
      // and URL recorded.
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(20_000);
      connection.setReadTimeout(120_000);
      connection.setUseCaches(false);
      connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) GalreTra/1.0");
      // Asking for an unencoded body keeps the streamed bytes equal to the file bytes, so
      // Content-Length and Range offsets line up with the part file.
      connection.setRequestProperty("Accept-Encoding", "identity");
      connection.setRequestProperty("Accept", "application/octet-stream,application/x-grf,application/zip,*/*;q=0.8");
      if (!cookies.isEmpty()) connection.setRequestProperty("Cookie", joinCookies(cookies));
      // The Range header is sent on every hop, so the server that finally answers still sees the
      // resume offset.
      if (offset > 0L) connection.setRequestProperty("Range", "bytes=" + offset + "-");

      int status = connection.getResponseCode();
      collectCookies(connection, cookies);
      String contentType = safeContentType(connection);
      prefs.edit()
        .putInt(KEY_LAST_HTTP_STATUS, status)
        .putString(KEY_LAST_FINAL_URL, safeUrl(connection.getURL()))
        .putString(KEY_LAST_CONTENT_TYPE, contentType)
        .apply();
      if (status >= 300 && status < 400) {
        String location = connection.getHeaderField("Location");
        connection.disconnect();
        if (location == null || location.trim().isEmpty()) throw new IOException("Redirect without Location while downloading GRF · from=" + url);
        // A relative Location is resolved against the current URL; only the common normalisation
        // is applied again here, not the Google Drive one.
        nextUrl = normalizeCommonDownloadUrl(new URL(url, location).toString());
        continue;
      }
      if (status < 200 || status >= 300) {
        String body = readText(connection.getErrorStream());
        String finalUrl = safeUrl(connection.getURL());
        connection.disconnect();
        throw new IOException("HTTP " + status + " · final=" + finalUrl + " · content-type=" + contentType + (body.isEmpty() ? "" : " · " + compactHtml(body)));
      }
      // For an HTML reply, up to 512 KiB of the page are read to look for a link to the real file:
      // a Google Drive confirmation first, then a generic link.
      if (
        contentType.toLowerCase(Locale.ROOT).contains("text/html") ||
        contentType.toLowerCase(Locale.ROOT).contains("application/xhtml")
      ) {
        String html = readTextLimited(connection.getInputStream(), 512 * 1024);
        String preview = htmlPagePreview(html);
        prefs.edit().putString(KEY_LAST_HTML_PREVIEW, preview).apply();
        String confirmationUrl = isGoogleDriveHost(url.getHost()) ? parseGoogleDriveConfirmationUrl(url, html, cookies) : null;
        if (confirmationUrl == null) confirmationUrl = parseGenericDownloadUrl(url, html);
        String finalUrl = safeUrl(connection.getURL());
        connection.disconnect();
        // Following the link only when it differs from the current URL avoids asking for the same
        // page again.
        if (confirmationUrl != null && !confirmationUrl.equals(nextUrl)) {
          nextUrl = normalizeCommonDownloadUrl(confirmationUrl);
          continue;
        }
        if (isGoogleDriveHost(url.getHost())) {
          throw new IOException("Google Drive returned HTML instead of the GRF · final=" + finalUrl + " · HTTP " + status + " · content-type=" + contentType + (preview.isEmpty() ? "" : " · page=" + preview) + ". Check Anyone with the link / Viewer and download quota.");
        }
        if (looksLikeChallengeOrLogin(html)) {
          throw new IOException("GRF URL reached a login/security/challenge HTML page · final=" + finalUrl + " · HTTP " + status + " · content-type=" + contentType + (preview.isEmpty() ? "" : " · page=" + preview));
        }
        throw new IOException("GRF URL returned HTML instead of a direct file · final=" + finalUrl + " · HTTP " + status + " · content-type=" + contentType + (preview.isEmpty() ? "" : " · page=" + preview));
      }
      return connection;
    }
    throw new IOException("Too many redirects/HTML confirmation steps while downloading GRF · last=" + nextUrl);
  }

  private String normalizeCommonDownloadUrl(String raw) throws IOException {
    String url = raw == null ? "" : raw.trim();
    if (url.isEmpty()) throw new IOException("Empty GRF download URL.");
    URL parsed = new URL(url);
    String host = parsed.getHost() == null ? "" : parsed.getHost().toLowerCase(Locale.ROOT);
    if (host.equals("www.dropbox.com") || host.equals("dropbox.com")) {
      String query = parsed.getQuery() == null ? "" : parsed.getQuery();
      // Example: "dl=0&x=1" becomes "dl=1&x=1", and a query with no dl gets "&dl=1" added, or
      // "dl=1" when the query is empty.
      query = query.replaceAll("(^|&)dl=[^&]*", "$1dl=1");
      if (!query.matches("(^|.*&)dl=1(&.*|$)")) query += (query.isEmpty() ? "" : "&") + "dl=1";
      try {
        return new URI(parsed.getProtocol(), parsed.getUserInfo(), parsed.getHost(), parsed.getPort(), parsed.getPath(), query, parsed.getRef()).toString();
      } catch (Exception ignored) {
        return url;
      }
    }
    if (host.equals("github.com") && parsed.getPath() != null && parsed.getPath().contains("/blob/")) {
      String path = parsed.getPath();
      int blobIndex = path.indexOf("/blob/");
      if (blobIndex > 0) {
        String owner = path.substring(0, blobIndex);
        String rest = path.substring(blobIndex + "/blob/".length());
        return "https://raw.githubusercontent.com" + owner + "/" + rest;
      }
    }
    return url;
  }

  /**
   * Decodes common entities, then takes the first meta-refresh or script location redirect that
   * resolves. Failing that, it scores each anchor by keywords in its href and tag and keeps the
   * highest-scoring one that resolves, with the first winning ties. Example: a ".grf" link
   * labelled "Download" scores 12 + 7 = 19. A score below 5 yields null.
   */
  private String parseGenericDownloadUrl(URL baseUrl, String html) {
    if (html == null || html.isEmpty()) return null;
    String text = html.replace("&amp;", "&").replace("&#39;", "'").replace("&quot;", "\"");
    String[] metaPatterns = new String[] {
      "(?is)<meta[^>]+http-equiv=[\\\"']?refresh[\\\"']?[^>]+content=[\\\"'][^\\\"']*url=([^\\\"'> ]+)",
      "(?is)window\\.location(?:\\.href)?\\s*=\\s*[\\\"']([^\\\"']+)[\\\"']",
      "(?is)location\\.href\\s*=\\s*[\\\"']([^\\\"']+)[\\\"']"
    };
    for (String pattern : metaPatterns) {
      Matcher matcher = Pattern.compile(pattern).matcher(text);
      if (matcher.find()) {
        String resolved = resolveHttpUrl(baseUrl, matcher.group(1));
        if (resolved != null) return resolved;
      }
    }
    Matcher anchor = Pattern.compile("(?is)<a\\b[^>]*href=[\\\"']([^\\\"']+)[\\\"'][^>]*>").matcher(text);
    String best = null;
    int bestScore = 0;
    while (anchor.find()) {
      String href = anchor.group(1);
      String whole = (href + " " + anchor.group()).toLowerCase(Locale.ROOT);
      int score = 0;
      if (whole.contains(".grf")) score += 12;
      if (whole.contains("download")) score += 7;
      if (whole.contains("attachment")) score += 5;
      if (whole.contains("export=download") || whole.contains("dl=1") || whole.contains("raw=1")) score += 5;
      if (whole.contains("downloadbutton") || whole.contains("download-button") || whole.contains("id=\"download")) score += 4;
      if (score > bestScore) {
        String resolved = resolveHttpUrl(baseUrl, href);
        if (resolved != null) {
          best = resolved;
          bestScore = score;
        }
      }
    }
    return bestScore >= 5 ? best : null;
  }

  /**
   * Resolves relative links against the page URL and rejects javascript:, fragment-only and
   * non-HTTP links, or input that cannot be parsed.
   */
  private String resolveHttpUrl(URL baseUrl, String value) {
    if (value == null) return null;
    try {
      String candidate = value.trim().replace("&amp;", "&");
      if (candidate.isEmpty()) return null;
      String lower = candidate.toLowerCase(Locale.ROOT);
      if (lower.startsWith("javascript:") || candidate.startsWith("#")) return null;
      URL resolved = new URL(baseUrl, candidate);
      String scheme = resolved.getProtocol() == null ? "" : resolved.getProtocol().toLowerCase(Locale.ROOT);
      if ("http".equals(scheme) || "https".equals(scheme)) return resolved.toString();
    } catch (Exception ignored) {}
    return null;
  }

  /**
   * A plain substring test, so any page mentioning words such as "login" or "captcha" counts as a
   * challenge page.
   */
  private boolean looksLikeChallengeOrLogin(String html) {
    if (html == null) return false;
    String lower = html.toLowerCase(Locale.ROOT);
    return lower.contains("cf-chl-") ||
      lower.contains("cloudflare") ||
      lower.contains("captcha") ||
      lower.contains("verify you are human") ||
      lower.contains("access denied") ||
      lower.contains("sign in") ||
      lower.contains("log in") ||
      lower.contains("login") ||
      lower.contains("authentication required");
  }

  /**
   * Prefers the page title and falls back to the page text with tags stripped, both shortened by
   * compactHtml.
   */
  private String htmlPagePreview(String html) {
    if (html == null) return "";
    Matcher title = Pattern
      .compile("(?is)<title[^>]*>(.*?)</title>")
      .matcher(html);
    if (title.find()) {
      String preview = compactHtml(title.group(1));
      if (!preview.isEmpty()) return preview;
    }
    return compactHtml(html);
  }

  /**
   * The text is trimmed and lowercased first. Because && binds tighter than ||, the XML case needs
   * an html tag somewhere, and the last case needs a '<' within the first 32 characters plus a
   * head, body, title or form tag.
   */
  private boolean looksLikeHtmlBytes(byte[] bytes, int length) {
    if (bytes == null || length <= 0) return false;
    int size = Math.min(length, 4096);
    String text;
    try {
      text = new String(bytes, 0, size, "UTF-8").trim().toLowerCase(Locale.ROOT);
    } catch (Exception ignored) {
      return false;
    }
    return text.startsWith("<!doctype html") ||
      text.startsWith("<html") ||
      text.startsWith("<?xml") && text.contains("<html") ||
      text.indexOf('<') >= 0 && text.indexOf('<') < 32 &&
        (text.contains("<head") || text.contains("<body") || text.contains("<title") || text.contains("<form"));
  }

  /**
   * Returns "unknown" for a missing or blank value, so messages and stored fields are never empty.
   */
  private String safeContentType(HttpURLConnection connection) {
    String value = connection == null ? null : connection.getContentType();
    return value == null || value.trim().isEmpty() ? "unknown" : value.trim();
  }

  private String safeUrl(URL url) {
    return url == null ? "unknown" : url.toString();
  }

  /**
   * For Google Drive hosts, takes the file id from a /file/d/<id> path or an id query parameter
   * and builds a direct download URL with confirm=t and any resourcekey. Drive URLs without an id,
   * and all other hosts, are returned trimmed.
   */
  private String normalizeGoogleDriveUrl(String raw) throws IOException {
    String url = raw == null ? "" : raw.trim();
    if (url.isEmpty()) throw new IOException("Empty GRF download URL.");
    URL parsed = new URL(url);
    String host = parsed.getHost() == null ? "" : parsed.getHost().toLowerCase(Locale.ROOT);
    if (!isGoogleDriveHost(host)) return url;
    String id = null;
    String path = parsed.getPath() == null ? "" : parsed.getPath();
    Matcher file = Pattern.compile("/file/d/([^/?#]+)").matcher(path);
    if (file.find()) id = file.group(1);
    if (id == null || id.isEmpty()) id = queryValue(parsed.getQuery(), "id");
    if (id == null || id.isEmpty()) return url;
    StringBuilder download = new StringBuilder("https://drive.usercontent.google.com/download?export=download&confirm=t&id=");
    download.append(URLEncoder.encode(id, "UTF-8"));
    String resourceKey = queryValue(parsed.getQuery(), "resourcekey");
    if (resourceKey != null && !resourceKey.isEmpty()) download.append("&resourcekey=").append(URLEncoder.encode(resourceKey, "UTF-8"));
    return download.toString();
  }

  private boolean isGoogleDriveHost(String host) {
    if (host == null) return false;
    String lower = host.toLowerCase(Locale.ROOT);
    return lower.equals("drive.google.com") ||
      lower.endsWith(".drive.google.com") ||
      lower.equals("drive.usercontent.google.com") ||
      lower.endsWith(".googleusercontent.com") ||
      lower.equals("docs.google.com");
  }

  /**
   * Tries three sources in order: a direct drive.usercontent download URL in the page, then the
   * download-form action with its input fields added as query parameters, then a download_warning
   * cookie value sent as confirm. Returns null when none applies.
   */
  private String parseGoogleDriveConfirmationUrl(URL baseUrl, String html, Map<String, String> cookies) {
    if (html == null) return null;
    String text = html.replace("&amp;", "&").replace("&#39;", "'").replace("&quot;", "\"");
    Matcher direct = Pattern
      .compile("https://drive\\.usercontent\\.google\\.com/download\\?[^\\\"'<> ]+")
      .matcher(text);
    if (direct.find()) return direct.group();

    Matcher formStart = Pattern
      .compile("<form[^>]*id=[\\\"']download-form[\\\"'][^>]*>", Pattern.CASE_INSENSITIVE)
      .matcher(text);
    String formTag = formStart.find() ? formStart.group() : null;
    if (formTag != null) {
      Matcher actionMatcher = Pattern
        .compile("action=[\\\"']([^\\\"']+)[\\\"']", Pattern.CASE_INSENSITIVE)
        .matcher(formTag);
      if (actionMatcher.find()) {
        try {
          URL action = new URL(baseUrl, actionMatcher.group(1));
          StringBuilder build = new StringBuilder(action.toString());
          // Inputs are collected only from the 20000 characters after the form's opening tag.
          String remaining = text.substring(formStart.end(), Math.min(text.length(), formStart.end() + 20000));
          Matcher input = Pattern
            .compile("<input[^>]*>", Pattern.CASE_INSENSITIVE)
            .matcher(remaining);
          // The first added field uses '?' only when the action URL has no query yet.
          boolean first = action.getQuery() == null || action.getQuery().isEmpty();
          while (input.find()) {
            String tag = input.group();
            Matcher nameMatcher = Pattern
              .compile("name=[\\\"']([^\\\"']+)[\\\"']", Pattern.CASE_INSENSITIVE)
              .matcher(tag);
            Matcher valueMatcher = Pattern
              .compile("value=[\\\"']([^\\\"']*)[\\\"']", Pattern.CASE_INSENSITIVE)
              .matcher(tag);
            if (!nameMatcher.find()) continue;
            String name = nameMatcher.group(1);
            String value = valueMatcher.find() ? valueMatcher.group(1) : "";
            build.append(first ? '?' : '&');
            first = false;
            build.append(urlEncode(name)).append('=').append(urlEncode(value));
          }
          return build.toString();
        } catch (Exception ignored) {}
      }
    }

    for (Map.Entry<String, String> entry : cookies.entrySet()) {
      if (entry.getKey().toLowerCase(Locale.ROOT).startsWith("download_warning")) {
        try {
          String separator = baseUrl.toString().contains("?") ? "&" : "?";
          return baseUrl.toString() + separator + "confirm=" + urlEncode(entry.getValue());
        } catch (Exception ignored) {}
      }
    }
    return null;
  }

  /**
   * Keeps only the name=value part of each Set-Cookie header; a later value replaces an earlier
   * one with the same name while its position in the map stays the same, and every later hop sends
   * the whole map.
   */
  private void collectCookies(HttpURLConnection connection, Map<String, String> cookies) {
    Map<String, List<String>> headers = connection.getHeaderFields();
    if (headers == null) return;
    for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
      if (entry.getKey() == null || !"set-cookie".equalsIgnoreCase(entry.getKey())) continue;
      for (String raw : entry.getValue()) {
        if (raw == null) continue;
        String cookie = raw.split(";", 2)[0];
        int equals = cookie.indexOf('=');
        if (equals <= 0) continue;
        cookies.put(cookie.substring(0, equals).trim(), cookie.substring(equals + 1).trim());
      }
    }
  }

  private String joinCookies(Map<String, String> cookies) {
    StringBuilder out = new StringBuilder();
    for (Map.Entry<String, String> entry : cookies.entrySet()) {
      if (out.length() > 0) out.append("; ");
      out.append(entry.getKey()).append('=').append(entry.getValue());
    }
    return out.toString();
  }

  /**
   * Matches keys case-insensitively after URL-decoding and returns the decoded value of the first
   * match; a key with no '=' gives an empty value, and pairs that fail to decode are skipped.
   */
  private String queryValue(String query, String key) {
    if (query == null) return null;
    for (String part : query.split("&")) {
      int equals = part.indexOf('=');
      String rawKey = equals >= 0 ? part.substring(0, equals) : part;
      String rawValue = equals >= 0 ? part.substring(equals + 1) : "";
      try {
        if (key.equalsIgnoreCase(URLDecoder.decode(rawKey, "UTF-8"))) return URLDecoder.decode(rawValue, "UTF-8");
      } catch (Exception ignored) {}
    }
    return null;
  }

  private String urlEncode(String value) {
    try { return URLEncoder.encode(value == null ? "" : value, "UTF-8"); } catch (Exception ignored) { return value == null ? "" : value; }
  }

  /**
   * Stops reading at the limit and cuts the last chunk so the result never goes over it; a null
   * stream gives "".
   */
  private String readTextLimited(InputStream input, int limit) throws IOException {
    if (input == null) return "";
    try (InputStream source = input; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192];
      int read;
      while ((read = source.read(buffer)) > 0 && out.size() < limit) out.write(buffer, 0, Math.min(read, limit - out.size()));
      return out.toString("UTF-8");
    }
  }

  private String compactHtml(String html) {
    if (html == null) return "";
    // Replaces tags with spaces, collapses whitespace, and keeps at most 240 characters, which
    // keeps stored previews and error messages short.
    String clean = html.replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim();
    return clean.length() > 240 ? clean.substring(0, 240) : clean;
  }

  private void waitIfPaused() throws InterruptedException {
    synchronized (pauseLock) {
      while (paused && !cancelled) pauseLock.wait();
    }
  }

  /**
   * Only sets the flag; the worker stops at its next waitIfPaused check, for example after the
   * current read in the copy loop, and the connection stays open.
   */
  private void pauseDownload() {
    if (cancelled) return;
    paused = true;
    publish(STATE_PAUSED, "GRF download paused. You can switch apps safely.", prefs.getInt(KEY_PERCENT, 0), prefs.getLong(KEY_RECEIVED, 0L), prefs.getLong(KEY_TOTAL, 0L));
  }

  private void resumeDownload() {
    if (cancelled) return;
    // Keeps the larger of the in-memory and persisted byte counts so the total does not go
    // backwards after a restart.
    sessionNetworkBytes = Math.max(sessionNetworkBytes, prefs.getLong(KEY_NETWORK_BYTES, 0L));
    paused = false;
    synchronized (pauseLock) { pauseLock.notifyAll(); }
    publish(STATE_RUNNING, "Resuming GRF download…", prefs.getInt(KEY_PERCENT, 0), prefs.getLong(KEY_RECEIVED, 0L), prefs.getLong(KEY_TOTAL, 0L));
    ensureForeground("Resuming GRF download…", prefs.getInt(KEY_PERCENT, 0));
    // Starts a new session if none is running, for example after the process was recreated; a
    // worker already blocked in waitIfPaused is woken by the notifyAll above.
    startWorkerIfNeeded();
  }

  /**
   * Sets cancelled before notifyAll so waiting code exits instead of waiting again. Disconnecting
   * frees a blocked read; the part file stays for a later resume.
   */
  private void stopDownload() {
    cancelled = true;
    paused = false;
    synchronized (pauseLock) { pauseLock.notifyAll(); }
    HttpURLConnection connection = currentConnection;
    if (connection != null) connection.disconnect();
    publish(STATE_STOPPED, "GRF download stopped. Partial file was kept for Resume Download.", prefs.getInt(KEY_PERCENT, 0), prefs.getLong(KEY_RECEIVED, 0L), prefs.getLong(KEY_TOTAL, 0L));
    stopForegroundCompat();
    stopSelf();
  }

  private synchronized void publish(String state, String message, int percent, long received, long total) {
    // The worker's progress, published after a pause or stop arrived during a read, must not
    // replace the state that the user asked for.
    if (STATE_RUNNING.equals(state) && (paused || cancelled)) return;
    // Percent is clamped to 0–100 and byte counts to at least 0 before they are stored.
    int safePercent = Math.max(0, Math.min(100, percent));
    prefs.edit()
      .putString(KEY_STATE, state)
      .putString(KEY_CURRENT, message == null ? "" : message)
      .putInt(KEY_PERCENT, safePercent)
      .putLong(KEY_RECEIVED, Math.max(0L, received))
      .putLong(KEY_TOTAL, Math.max(0L, total))
      .putLong(KEY_NETWORK_BYTES, Math.max(0L, sessionNetworkBytes))
      .apply();

    // Running and paused states refresh the ongoing notification, while complete and error post a
    // separate dismissible one; stopped posts nothing here because its callers remove the
    // notification.
    if (STATE_RUNNING.equals(state) || STATE_PAUSED.equals(state)) ensureForeground(message, safePercent);
    else if (STATE_COMPLETE.equals(state)) notifyFinished("GRF download complete", "GalreTra GRF files are ready.");
    else if (STATE_ERROR.equals(state)) notifyFinished("GRF download error", message);

    Intent statusIntent = new Intent(ACTION_STATUS);
    statusIntent.setPackage(getPackageName());
    statusIntent.putExtra("state", state);
    statusIntent.putExtra("message", message);
    statusIntent.putExtra("percent", safePercent);
    sendBroadcast(statusIntent);
  }

  /**
   * Calling startForeground again with the same id replaces the notification's text and progress;
   * the toggle button follows the current paused flag.
   */
  private void ensureForeground(String message, int percent) {
    Notification notification = buildNotification(message, percent, paused);
    startForeground(NOTIFICATION_ID, notification);
  }

  private Notification buildNotification(String message, int percent, boolean isPaused) {
    Intent openIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
    // Request codes 100–103 are distinct so these PendingIntents do not replace one another under
    // FLAG_UPDATE_CURRENT.
    PendingIntent openPending = PendingIntent.getActivity(this, 100, openIntent == null ? new Intent(this, MainActivity.class) : openIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

    // The single toggle button sends RESUME while paused and PAUSE otherwise.
    String toggleAction = isPaused ? ACTION_RESUME : ACTION_PAUSE;
    PendingIntent togglePending = PendingIntent.getService(this, 101, new Intent(this, GrfDownloadService.class).setAction(toggleAction), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    PendingIntent stopPending = PendingIntent.getService(this, 102, new Intent(this, GrfDownloadService.class).setAction(ACTION_STOP), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

    return new NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(android.R.drawable.stat_sys_download)
      .setContentTitle(isPaused ? "GalreTra GRF Download · Paused" : "GalreTra GRF Download")
      .setContentText(message == null ? "Downloading game data…" : message)
      .setStyle(new NotificationCompat.BigTextStyle().bigText(message == null ? "Downloading game data…" : message))
      .setContentIntent(openPending)
      .setOnlyAlertOnce(true)
      .setOngoing(true)
      .setProgress(100, Math.max(0, Math.min(100, percent)), false)
      .addAction(0, isPaused ? "Resume" : "Pause", togglePending)
      .addAction(0, "Stop", stopPending)
      .build();
  }

  /**
   * Posted under NOTIFICATION_ID + 1 with auto-cancel, so it outlives the foreground notification
   * removed when the service stops.
   */
  private void notifyFinished(String title, String text) {
    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    Intent openIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
    PendingIntent openPending = PendingIntent.getActivity(this, 103, openIntent == null ? new Intent(this, MainActivity.class) : openIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(android.R.drawable.stat_sys_download_done)
      .setContentTitle(title)
      .setContentText(text)
      .setStyle(new NotificationCompat.BigTextStyle().bigText(text == null ? "" : text))
      .setContentIntent(openPending)
      .setAutoCancel(true)
      .setOngoing(false)
      .build();
    manager.notify(NOTIFICATION_ID + 1, notification);
  }

  private void createNotificationChannel() {
    // Low importance keeps progress updates silent; creating a channel that already exists with
    // the same id is allowed, so calling this on every onCreate is harmless.
    NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "GalreTra GRF Downloads", NotificationManager.IMPORTANCE_LOW);
    channel.setDescription("Keeps large GRF downloads running while GalreTra is in the background.");
    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    manager.createNotificationChannel(channel);
  }

  private void stopForegroundCompat() {
    // Passing true removes the ongoing progress notification along with the foreground status.
    stopForeground(true);
  }

  /**
   * Accepts only a non-empty name ending in ".grf" in any case, with no ".." and no slash or
   * backslash, so the file stays directly inside the target directory. Example: "data.GRF" passes
   * and "../x.grf" throws.
   */
  private String safeGrfName(String value) throws IOException {
    String name = value == null ? "" : value.trim();
    if (
      name.isEmpty() ||
      !name.toLowerCase(Locale.ROOT).endsWith(".grf") ||
      name.contains("..") ||
      name.contains("/") ||
      name.contains("\\")
    ) throw new IOException("Invalid GRF filename: " + value);
    return name;
  }

  private boolean isFileValid(File file, long expectedSize, String expectedSha256) throws Exception {
    if (file == null || !file.isFile() || file.length() <= 0L) return false;
    if (expectedSize > 0L && file.length() != expectedSize) return false;
    if (expectedSha256 != null && !expectedSha256.isEmpty()) return sha256(file).equalsIgnoreCase(expectedSha256);
    return true;
  }

  /**
   * Returns the digest as 64 lowercase hex characters; callers compare with equalsIgnoreCase, so
   * expected values may use upper case.
   */
  private String sha256(File file) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream input = new BufferedInputStream(new FileInputStream(file), 65536)) {
      byte[] buffer = new byte[65536];
      int read;
      while ((read = input.read(buffer)) > 0) digest.update(buffer, 0, read);
    }
    StringBuilder hex = new StringBuilder();
    for (byte value : digest.digest()) hex.append(String.format(Locale.US, "%02x", value & 0xff));
    return hex.toString();
  }

  /**
   * Reads until about 16 KiB have been collected, at most one 4096-byte buffer more, and returns
   * the trimmed text; a null stream gives "".
   */
  private String readText(InputStream input) throws IOException {
    if (input == null) return "";
    try (InputStream source = input; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[4096];
      int read;
      while ((read = source.read(buffer)) > 0 && out.size() < 16384) out.write(buffer, 0, read);
      return out.toString("UTF-8").trim();
    }
  }

  /**
   * Divides by 1024 until the value is under 1024 or the unit is TB. Example: 1536 gives "1.5 KB"
   * and 5,368,709,120 gives "5.0 GB".
   */
  private String humanBytes(long bytes) {
    if (bytes < 1024L) return bytes + " B";
    double value = bytes;
    String[] units = new String[] { "KB", "MB", "GB", "TB" };
    int index = -1;
    do {
      value /= 1024.0;
      index += 1;
    } while (value >= 1024.0 && index < units.length - 1);
    return String.format(Locale.US, "%.1f %s", value, units[index]);
  }

  /**
   * Called by the system when the foreground service's allowed run time ends. It cancels like a
   * stop but publishes a message asking the user to resume, and stops only this start id.
   */
  @Override
  public void onTimeout(int startId, int fgsType) {
    cancelled = true;
    paused = false;
    synchronized (pauseLock) { pauseLock.notifyAll(); }
    HttpURLConnection connection = currentConnection;
    if (connection != null) connection.disconnect();
    publish(STATE_STOPPED, "Android paused this long background download. Reopen GalreTra and tap RESUME DOWNLOAD.", prefs.getInt(KEY_PERCENT, 0), prefs.getLong(KEY_RECEIVED, 0L), prefs.getLong(KEY_TOTAL, 0L));
    stopForegroundCompat();
    stopSelf(startId);
  }

  @Override
  public void onDestroy() {
    // notifyAll alone would leave a paused worker waiting again, so shutdownNow is what interrupts
    // the worker thread and makes waitIfPaused or the retry sleep throw.
    synchronized (pauseLock) { pauseLock.notifyAll(); }
    executor.shutdownNow();
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
