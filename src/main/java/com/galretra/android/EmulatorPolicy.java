/*
 * Decides whether the app is on an emulator and whether that should be blocked. readEnabled pulls
 * the enableEmulator flag from config text. detected matches build values against known emulator
 * strings and generic SDK patterns. blocked combines them, so detection matters only when
 * emulators are disabled.
 */
package com.galretra.android;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class EmulatorPolicy {
    private EmulatorPolicy() {
    }

    static boolean readEnabled(String configJson) {
        // No config, or config without the key, means emulators are allowed.
        if (configJson == null) return true;
        String cleaned = configJson.replaceAll("(?s)/\\*.*?\\*/", "");
        Matcher matcher = Pattern.compile("(?m)^\\s*[\"']?enableEmulator[\"']?\\s*:\\s*(true|false)\\b").matcher(cleaned);
        // Only a literal false turns the flag off. When the key is absent, find() fails and the
        // expression returns true before group is read.
        return !matcher.find() || "true".equals(matcher.group(1));
    }

    static boolean blocked(
        boolean enabled,
        String brand,
        String model,
        String product,
        String board,
        String hardware,
        String device,
        String fingerprint,
        boolean virtualFrameworkLoaded
    ) {
        return !enabled && detected(brand, model, product, board, hardware, device, fingerprint, virtualFrameworkLoaded);
    }

    static boolean detected(
        String brand,
        String model,
        String product,
        String board,
        String hardware,
        String device,
        String fingerprint,
        boolean virtualFrameworkLoaded
    ) {
        // A loaded virtualization framework counts as an emulator without any look at the build
        // values.
        if (virtualFrameworkLoaded) return true;
        String rawBrand = value(brand);
        String rawModel = value(model);
        String rawProduct = value(product);
        String rawBoard = value(board);
        String rawHardware = value(hardware);
        String rawDevice = value(device);
        String rawFingerprint = value(fingerprint);
        // The fields are joined with spaces and lower-cased, so a marker can match in any field. A
        // marker with a space, such as "android sdk built for", can even span two neighbouring
        // fields.
        String combined = (rawBrand + " " + rawModel + " " + rawProduct + " " + rawBoard + " " + rawHardware + " " + rawDevice + " " + rawFingerprint)
            .toLowerCase(Locale.ROOT);
        String[] markers = {
            "goldfish", "ranchu", "vbox86", "vboxguest", "genymotion", "bluestacks",
            "bstfolder", "bstk", "nox", "ldplayer", "leidian", "mumu", "netease",
            "memu", "microvirt", "droid4x", "ttvm", "tiantianvm", "android_x86",
            "android-x86", "google_sdk", "sdk_gphone", "sdk_phone", "sdk_google",
            "sdk_x86", "sdk_x64", "android sdk built for", "emulator", "cuttlefish",
            "vsoc_"
        };
        for (String marker : markers) {
            if (combined.contains(marker)) return true;
        }
        // A fallback for plain SDK images. It fires on a model or product that is exactly "sdk",
        // or on a generic brand (or a generic device and fingerprint together) combined with an
        // sdk product or model or vbox hardware. For example, brand "Generic" with hardware "vbox"
        // matches no marker but returns true here.
        return "sdk".equals(rawModel) || "sdk".equals(rawProduct)
            || ((rawBrand.startsWith("generic") || (rawDevice.startsWith("generic") && rawFingerprint.startsWith("generic")))
                && (rawProduct.startsWith("sdk") || rawModel.startsWith("sdk") || rawHardware.startsWith("vbox")));
    }

    private static String value(String input) {
        // Null becomes an empty string, so the startsWith and equals checks never throw.
        return input == null ? "" : input.toLowerCase(Locale.ROOT);
    }
}
