/*
 * Keeps a foreground service alive with a partial wake lock and a high-performance Wi-Fi lock, and
 * records the default network's state in the "client" shared preferences. onCreate sets up the
 * notification channel and a default-network callback. Each start command either tears the service
 * down, for a stop action or a system restart whose preferences say no session is expected, or
 * promotes it to foreground and takes both locks. Network callbacks, starts and destruction all go
 * through persistNetworkEvent, which writes the latest event, transport, online flag, time and a
 * count of state changes. onDestroy logs a last event, releases the locks and unregisters the
 * callback.
 */
package com.galretra.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

public final class BackgroundKeepAliveService extends Service {
    /**
     * Only ACTION_STOP is checked. Any other action, including ACTION_START or none at all, is
     * handled as a start.
     */
    public static final String ACTION_START = "com.galretra.android.BACKGROUND_KEEP_ALIVE_START";
    public static final String ACTION_STOP = "com.galretra.android.BACKGROUND_KEEP_ALIVE_STOP";

    private static final String CHANNEL_ID = "galretra_background_session";
    /**
     * The same id is used on every start, so repeated starts replace the one ongoing notification
     * instead of adding more.
     */
    private static final int NOTIFICATION_ID = 24116;
    private static final String WAKELOCK_TAG = "GalreTra:BackgroundSession";
    private static final String WIFI_LOCK_TAG = "GalreTra:BackgroundWifi";

    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * The last "online|type" pair seen by persistNetworkEvent, for example "1|wifi". It starts
     * empty, so the first event always counts as a change.
     */
    private String lastNetworkSignature = "";

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel must exist before ensureForeground posts on CHANNEL_ID, and creating it here
        // guarantees that before any onStartCommand runs.
        createNotificationChannel();
        registerNetworkWatch();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent means the system recreated the service after a kill, because START_STICKY
        // is returned below. It is treated as a start unless the check that follows says
        // otherwise.
        String action = intent == null ? ACTION_START : intent.getAction();
        boolean expected = getSharedPreferences("client", MODE_PRIVATE).getBoolean("backgroundSessionExpected", false);
        boolean enabled = getSharedPreferences("client", MODE_PRIVATE).getBoolean("backgroundKeepAliveEnabled", true);
        // Only the restart case reads the preferences: if backgroundSessionExpected or
        // backgroundKeepAliveEnabled is false, the sticky restart is undone. An explicit intent
        // proceeds whatever those flags hold.
        if (intent == null && (!expected || !enabled)) {
            stopForegroundCompat();
            releaseLocks();
            stopSelf();
            return START_NOT_STICKY;
        }
        if (ACTION_STOP.equals(action)) {
            stopForegroundCompat();
            releaseLocks();
            stopSelf();
            return START_NOT_STICKY;
        }
        // The service is promoted to foreground before the locks are taken. Both lock methods
        // return early when the lock is already held, so a repeated start only refreshes the
        // notification and logs "service-active".
        ensureForeground();
        acquireWakeLock();
        acquireWifiLock();
        persistNetworkEvent("service-active");
        // START_STICKY asks the system to recreate the service with a null intent after a kill,
        // which is the case the first branch above handles.
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }

    private void acquireWakeLock() {
        // If a lock is already held this returns, so a repeated start does not create a second
        // lock object and orphan the first.
        if (wakeLock != null && wakeLock.isHeld()) {
            return;
        }
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (powerManager == null) {
            return;
        }
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_TAG);
        // The lock is not reference-counted, so one release frees it no matter how many acquire
        // calls came before.
        wakeLock.setReferenceCounted(false);
        // Acquired with no timeout, so it stays held until releaseLocks runs on stop or destroy.
        wakeLock.acquire();
    }

    private void acquireWifiLock() {
        try {
            if (wifiLock != null && wifiLock.isHeld()) {
                return;
            }
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            if (wifiManager == null) {
                return;
            }
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, WIFI_LOCK_TAG);
            wifiLock.setReferenceCounted(false);
            wifiLock.acquire();
            // The flag is written only after acquire returns. If anything throws, the flag is left
            // as it was and the field is cleared.
            getSharedPreferences("client", MODE_PRIVATE).edit().putBoolean("backgroundWifiLockActive", true).apply();
        } catch (Throwable ignored) {
            wifiLock = null;
        }
    }

    /**
     * Each lock is released inside its own try, so a failure on one does not keep the other held.
     * Both fields are nulled and the Wi-Fi flag is cleared in every case, so the next acquire
     * starts fresh.
     */
    private void releaseLocks() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Throwable ignored) {
        }
        wakeLock = null;
        try {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        } catch (Throwable ignored) {
        }
        wifiLock = null;
        getSharedPreferences("client", MODE_PRIVATE).edit().putBoolean("backgroundWifiLockActive", false).apply();
    }

    private void registerNetworkWatch() {
        try {
            connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            // A non-null callback means the watch is already registered, so calling this twice
            // does not register twice.
            if (connectivityManager == null || networkCallback != null) {
                return;
            }
            // The three callbacks only supply a label. The state that gets written is read again
            // from the active network inside persistNetworkEvent.
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    persistNetworkEvent("available");
                }

                @Override
                public void onLost(Network network) {
                    persistNetworkEvent("lost");
                }

                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                    persistNetworkEvent("changed");
                }
            };
            connectivityManager.registerDefaultNetworkCallback(networkCallback);
        } catch (Throwable ignored) {
            // On failure the field is cleared, so unregisterNetworkWatch skips unregistering and a
            // later registerNetworkWatch can try again.
            networkCallback = null;
        }
    }

    private void unregisterNetworkWatch() {
        try {
            if (connectivityManager != null && networkCallback != null) {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            }
        } catch (Throwable ignored) {
        }
        // Clearing both fields makes persistNetworkEvent fall back to a fresh system-service
        // lookup from here on.
        networkCallback = null;
        connectivityManager = null;
    }

    /**
     * Synchronized because network callbacks may arrive on a different thread from onStartCommand
     * and onDestroy. The lock keeps the check-and-set of lastNetworkSignature and the counter
     * update consistent.
     */
    private synchronized void persistNetworkEvent(String event) {
        String type = "offline";
        boolean online = false;
        try {
            // Looks the manager up fresh when the watch failed to register or has already been
            // torn down.
            ConnectivityManager manager = connectivityManager != null ? connectivityManager : (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            Network network = manager == null ? null : manager.getActiveNetwork();
            NetworkCapabilities capabilities = network == null || manager == null ? null : manager.getNetworkCapabilities(network);
            // Null capabilities, whether from no active network or from a throw, leave the
            // defaults "offline" and false.
            if (capabilities != null) {
                online = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                // Transports are checked in the order Wi-Fi, cellular, ethernet. A network with
                // none of them becomes "other" only if it has internet capability; otherwise it
                // stays "offline" even though a network exists.
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    type = "wifi";
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    type = "cellular";
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    type = "ethernet";
                } else if (online) {
                    type = "other";
                }
            }
        } catch (Throwable ignored) {
        }

        // For example, an online Wi-Fi network gives "1|wifi". A capability update that still
        // yields "1|wifi" is not a change, but dropping to "0|offline" is.
        String signature = (online ? "1" : "0") + "|" + type;
        boolean changed = !signature.equals(lastNetworkSignature);
        if (changed) {
            lastNetworkSignature = signature;
        }
        SharedPreferences prefs = getSharedPreferences("client", MODE_PRIVATE);
        // Every call overwrites the event, type, online flag and time. The counter is read and
        // written back in the same apply, and goes up by one only when the signature differed.
        prefs.edit()
            .putString("backgroundLastNetworkEvent", event == null ? "" : event)
            .putString("backgroundLastNetworkType", type)
            .putBoolean("backgroundLastNetworkOnline", online)
            .putLong("backgroundLastNetworkAt", System.currentTimeMillis())
            .putInt("backgroundNetworkChangeCount", prefs.getInt("backgroundNetworkChangeCount", 0) + (changed ? 1 : 0))
            .apply();
    }

    private void ensureForeground() {
        // FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent across starts. Tapping
        // the notification brings MainActivity forward and clears the activities above it instead
        // of stacking a new copy.
        PendingIntent launchIntent = PendingIntent.getActivity(
            this,
            0,
            new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("GalreTra Background Saver")
            .setContentText("Game session is being kept active in the background")
            .setContentIntent(launchIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build();
        // Posting again with the same id updates the existing notification, and setOnlyAlertOnce
        // stops it from alerting again.
        startForeground(NOTIFICATION_ID, notification);
    }

    private void createNotificationChannel() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        // Running this on every creation does no harm: a channel that already has this id is kept,
        // and only its name and description are updated.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "GalreTra Background Session", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Keeps the GalreTra game session active while the app is in the background or the screen is off.");
        channel.setShowBadge(false);
        manager.createNotificationChannel(channel);
    }

    private void stopForegroundCompat() {
        // STOP_FOREGROUND_REMOVE also removes the notification, not just the foreground state.
        stopForeground(STOP_FOREGROUND_REMOVE);
    }

    @Override
    public void onDestroy() {
        // Logged before unregistering, so it can still use the registered manager.
        persistNetworkEvent("service-destroyed");
        releaseLocks();
        unregisterNetworkWatch();
        super.onDestroy();
    }
}
