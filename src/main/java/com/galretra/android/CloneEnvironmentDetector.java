/*
 * Gathers facts about the running process and passes them to DeviceAccessPolicy.cloneReason,
 * returning that reason string. The facts are whether the user is a secondary one, the canonical
 * data and files paths, whether any of a list of virtualization classes can be loaded, and the
 * process name. The result is empty when allow is true or when nothing matched.
 */
package com.galretra.android;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.UserManager;

import java.io.File;
import java.io.FileInputStream;

final class CloneEnvironmentDetector {
    private CloneEnvironmentDetector() {
    }

    static String reason(Context context, boolean allow) {
        if (allow) return "";
        boolean secondaryUser = false;
        try {
            UserManager users = (UserManager) context.getSystemService(Context.USER_SERVICE);
            // A failed lookup leaves this false, so an exception alone never triggers the
            // secondary-profile reason.
            secondaryUser = users != null && !users.isSystemUser();
        } catch (RuntimeException ignored) {
        }
        ApplicationInfo info = context.getApplicationInfo();
        String dataDir = info.dataDir;
        String filesDir = "";
        // Canonical paths resolve symbolic links, so the path markers are matched against the real
        // storage location.
        try { filesDir = context.getFilesDir().getCanonicalPath(); } catch (Exception ignored) {}
        try { if (dataDir != null) dataDir = new File(dataDir).getCanonicalPath(); } catch (Exception ignored) {}
        boolean virtual = false;
        String[] classes = {
            "com.lody.virtual.client.core.VirtualCore",
            "com.lody.virtual.client.VClient",
            "top.niunaijun.blackbox.BlackBoxCore",
            "com.morgoo.droidplugin.client.PluginManager"
        };
        for (String name : classes) {
            try {
                // Loading with initialize set to false only checks that this app's class loader
                // can resolve the class, without running its static code. The first hit ends the
                // loop.
                Class.forName(name, false, context.getClassLoader());
                virtual = true;
                break;
            } catch (ClassNotFoundException | LinkageError | SecurityException ignored) {
            }
        }
        String process = "";
        // Application.getProcessName exists from API 28 on. Older releases read the NUL-separated
        // command line from /proc instead.
        if (Build.VERSION.SDK_INT >= 28) {
            String current = Application.getProcessName();
            process = current == null ? "" : current;
        } else {
            try (FileInputStream stream = new FileInputStream("/proc/self/cmdline")) {
                byte[] buffer = new byte[256];
                int count = stream.read(buffer);
                int end = 0;
                while (end < count && buffer[end] != 0) end++;
                if (end > 0) process = new String(buffer, 0, end, "UTF-8").trim();
            } catch (Exception ignored) {
            }
        }
        // false is passed because allow was already handled at the top.
        return DeviceAccessPolicy.cloneReason(false, BuildConfig.APPLICATION_ID, context.getPackageName(), dataDir, filesDir, info.uid, android.os.Process.myUid(), secondaryUser, virtual, process);
    }
}
