/*
 * Pure checks that take every input as a parameter, so the rules can run without a device. They
 * are a regex reader for boolean flags in loosely formatted config text, a clone classifier that
 * returns the first matching reason code, and a gate for obscured windows.
 */
package com.galretra.android;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class DeviceAccessPolicy {
    private DeviceAccessPolicy() {
    }

    static boolean readBoolean(String json, String key, boolean fallback) {
        if (json == null) return fallback;
        // Block comments are stripped first so a commented-out flag cannot match. Line comments
        // are not stripped.
        String cleaned = json.replaceAll("(?s)/\\*.*?\\*/", "");
        // The key must start a line, optionally quoted, and only a literal true or false counts.
        // For example, `  "x": true,` gives true, while `x: 1` returns the fallback. The first
        // matching line wins.
        Matcher matcher = Pattern.compile("(?m)^\\s*[\"']?" + Pattern.quote(key) + "[\"']?\\s*:\\s*(true|false)\\b").matcher(cleaned);
        return matcher.find() ? "true".equals(matcher.group(1)) : fallback;
    }

    static String cloneReason(
        boolean allow,
        String expectedPackage,
        String actualPackage,
        String dataDir,
        String filesDir,
        int applicationUid,
        int processUid,
        boolean secondaryUser,
        boolean virtualFrameworkLoaded,
        String processName
    ) {
        // Checks run in a fixed order and the first hit names the reason, so a secondary profile
        // is reported even if the package also differs.
        if (allow) return "";
        if (secondaryUser) return "secondary_profile";
        // A null or empty expected package turns this check off.
        if (expectedPackage != null && !expectedPackage.isEmpty() && actualPackage != null && !expectedPackage.equals(actualPackage)) return "changed_package";
        // A uid of zero or less is treated as unknown and the comparison is skipped.
        if (applicationUid > 0 && processUid > 0 && applicationUid != processUid) return "host_uid_mismatch";
        if (virtualFrameworkLoaded) return "virtual_runtime";
        if (pathLooksCloned(dataDir) || pathLooksCloned(filesDir)) return "clone_container_path";
        // A name like "pkg:remote" counts as the app's own. With package "a.b", "a.b:sync" passes,
        // while "host.app" returns host_process_mismatch.
        if (actualPackage != null && !actualPackage.isEmpty() && processName != null && !processName.isEmpty() && !processName.equals(actualPackage) && !processName.startsWith(actualPackage + ":")) return "host_process_mismatch";
        return "";
    }

    private static boolean pathLooksCloned(String path) {
        if (path == null) return false;
        // The path is lower-cased and uses forward slashes, so markers match whatever the case or
        // separator. Each marker is wrapped in slashes so it matches a whole path segment, not
        // part of a longer name.
        String normalized = path.replace('\\', '/').toLowerCase(Locale.ROOT);
        String[] markers = {
            "/com.lbe.parallel.intl/", "/com.parallel.space.lite/", "/com.ludashi.dualspace/",
            "/com.excelliance.multiaccounts/", "/com.xunijun.app.gp/", "/com.vmos.pro/",
            "/com.vmos/", "/virtual/", "/virtualapp/", "/parallel_intl/", "/parallel_lite/",
            "/dualspace/", "/blackbox/"
        };
        for (String marker : markers) {
            if (normalized.contains(marker)) return true;
        }
        return false;
    }

    static boolean blockedWindow(boolean allow, boolean obscured, boolean partiallyObscured) {
        // True only when protection is on and the window reports being fully or partly covered.
        return !allow && (obscured || partiallyObscured);
    }
}
