/*
 * Checks the static rules behind the device policies with plain JUnit and no Android runtime. It
 * covers which build values EmulatorPolicy treats as an emulator and when it blocks, how
 * enableEmulator is read from a commented config, the order in which
 * DeviceAccessPolicy.cloneReason reports a clone environment, and how readBoolean picks a key's
 * value.
 */
package com.galretra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules under the device policies: emulator markers, clone checks and the config reader. */
public class PolicyRulesTest {
    /**
     * Fixes the board to "board" and the last flag to false, so only the named build values
     * decide.
     */
    private static boolean emulator(String brand, String model, String product, String hardware, String device, String fingerprint) {
        return EmulatorPolicy.detected(brand, model, product, "board", hardware, device, fingerprint, false);
    }

    @Test
    public void emulatorMarkersAndGenericSdkCombinations() {
        assertFalse(emulator("samsung", "SM-S918B", "dm3qxxx", "qcom", "dm3q", "samsung/dm3qxxx/dm3q:14/user"));
        // The same build counts as an emulator once its fingerprint contains Ranchu.
        assertTrue(emulator("samsung", "SM-S918B", "dm3qxxx", "qcom", "dm3q", "samsung/dm3qxxx/dm3q:14/user/Ranchu"));
        assertTrue(emulator("Bluestacks", "x", "x", "x", "x", "x"));
        assertTrue(emulator("x", "Android SDK built for x86", "x", "x", "x", "x"));
        assertTrue(emulator("x", "SDK", "x", "x", "x", "x"));
        assertTrue(emulator("generic", "x", "sdk_x", "x", "x", "x"));
        // vbox hardware with a generic_x86 device and a generic fingerprint counts; generic_x86
        // with product sdkx and a google fingerprint does not, nor does brand generic alone.
        assertTrue(emulator("x", "x", "x", "vbox", "generic_x86", "generic/x"));
        assertFalse(emulator("x", "x", "sdkx", "x", "generic_x86", "google/x"));
        assertFalse(emulator("generic", "x", "x", "x", "x", "x"));
        // A true last argument is enough, even with every build value null.
        assertTrue(EmulatorPolicy.detected(null, null, null, null, null, null, null, true));

        // The same emulator build is blocked only when the first argument is false.
        assertFalse(EmulatorPolicy.blocked(true, "generic", "sdk", "sdk", "", "ranchu", "", "", false));
        assertTrue(EmulatorPolicy.blocked(false, "generic", "sdk", "sdk", "", "ranchu", "", "", false));
        // No config means enabled; a trailing comma still lets the key be read; a key inside a
        // block comment, or after another key on the same line, is ignored.
        assertTrue(EmulatorPolicy.readEnabled(null));
        assertFalse(EmulatorPolicy.readEnabled("{\n  \"enableEmulator\": false,\n}"));
        assertTrue(EmulatorPolicy.readEnabled("{\n  /* \"enableEmulator\": false, */\n  \"x\": 1, \"enableEmulator\": false\n}"));
    }

    private static String cloneReason(boolean secondaryUser, String actualPackage, int appUid, boolean virtual, String dataDir, String process) {
        // Fixes the first argument to false, the expected package and files path, and the host uid
        // 10123.
        return DeviceAccessPolicy.cloneReason(false, "com.kairosro.android", actualPackage, dataDir, "/data/user/0/com.kairosro.android/files",
                appUid, 10123, secondaryUser, virtual, process);
    }

    @Test
    public void cloneChecksRunInPriorityOrder() {
        String app = "com.kairosro.android";
        String plain = "/data/user/0/com.kairosro.android";
        // Each row passes the checks above it, so the first failing check is reported: profile,
        // then package, uid, virtual runtime, container path and process.
        assertEquals("secondary_profile", cloneReason(true, "other", 1, true, "/x/Virtual/y", "other"));
        assertEquals("changed_package", cloneReason(false, "other", 1, true, "/x/Virtual/y", "other"));
        assertEquals("host_uid_mismatch", cloneReason(false, app, 10999, true, "/x/Virtual/y", "other"));
        // Uid 0 passes the uid check and falls through to the virtual-runtime check.
        assertEquals("virtual_runtime", cloneReason(false, app, 0, true, "/x/Virtual/y", "other"));
        // DualSpace in a Windows-style path still counts as a clone container.
        assertEquals("clone_container_path", cloneReason(false, app, 10123, false, "C:\\x\\DualSpace\\y", "other"));
        assertEquals("host_process_mismatch", cloneReason(false, app, 10123, false, plain, "other"));
        // The package name with a :remote suffix passes the process check, as does an empty
        // process name.
        assertEquals("", cloneReason(false, app, 10123, false, plain, app + ":remote"));
        assertEquals("", cloneReason(false, app, 10123, false, plain, ""));
        // A true first argument gives no reason even when every check would fail.
        assertEquals("", DeviceAccessPolicy.cloneReason(true, app, "other", plain, plain, 1, 2, true, true, "other"));
    }

    @Test
    public void readBooleanTakesTheFirstLineStartingWithTheKeyOutsideComments() {
        String config = "{\n/*\n  \"allowOverlayWindows\": true,\n*/\n  'allowOverlayWindows' : false,\n  \"allowOverlayWindows\": true\n}";
        // The commented key is skipped, the single-quoted one with a space before its colon is
        // taken, and the later line is ignored.
        assertFalse(DeviceAccessPolicy.readBoolean(config, "allowOverlayWindows", true));
        // A key that does not begin its line, a quoted "false", and a null config all give the
        // default.
        assertTrue(DeviceAccessPolicy.readBoolean("{ \"allowOverlayWindows\": false }", "allowOverlayWindows", true));
        assertTrue(DeviceAccessPolicy.readBoolean("{\n  \"allowOverlayWindows\": \"false\"\n}", "allowOverlayWindows", true));
        assertFalse(DeviceAccessPolicy.readBoolean(null, "allowOverlayWindows", false));
    }
}
