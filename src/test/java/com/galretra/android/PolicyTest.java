/*
 * Starts MainActivity against the local game server with its config changed, then checks the
 * device policies the start applies: emulator blocking, clone-environment blocking, and dropping
 * touches through overlay windows. startWith waits until the preparing screen shows either the
 * blocked message or the GRF download, which marks the config as applied. Tests that start twice
 * stop the first server themselves, because startWith replaces server and the @After stop only
 * sees the last one.
 */
package com.galretra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;
import android.os.UserManager;
import android.view.MotionEvent;
import android.widget.TextView;

import gameserver.GameServerStandIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/** The device policies that the start applies from the server config. */
@RunWith(RobolectricTestRunner.class)
public class PolicyTest {
    private GameServerStandIn server;
    private final AndroidHost host = new AndroidHost();

    @After
    public void stopServer() {
        server.stop();
    }

    private MainActivity startWith(String... configChanges) throws Exception {
        // The tests pass configChanges in pairs: a config setting as written, then its new text.
        server = StandIns.start(configChanges);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        host.waitFor("config applied", () -> status(activity).startsWith("This device is not allowed")
                || status(activity).startsWith("GRF download"), 10_000);
        return activity;
    }

    private static String status(MainActivity activity) {
        // Joins both status lines as "status | current", the form that the assertions compare.
        return ((TextView) activity.findViewById(R.id.preparingStatus)).getText()
                + " | " + ((TextView) activity.findViewById(R.id.preparingCurrent)).getText();
    }

    /**
     * A generic brand, an sdk product and ranchu hardware, which the start detects as an emulator.
     */
    private static void emulatorBuild() {
        ShadowBuild.setBrand("generic");
        ShadowBuild.setProduct("sdk_gphone64_x86_64");
        ShadowBuild.setHardware("ranchu");
    }

    @Test
    public void emulatorIsBlockedOnlyWhenTheConfigDisablesEmulators() throws Exception {
        emulatorBuild();
        // With enableEmulator turned false the emulator is blocked; with the default config below,
        // the same build goes on to the GRF download.
        MainActivity activity = startWith("\"enableEmulator\": true", "\"enableEmulator\": false");
        assertEquals("This device is not allowed | Blocked: emulator", status(activity));
        server.stop();

        emulatorBuild();
        activity = startWith();
        assertTrue(status(activity).startsWith("GRF download"));
    }

    @Test
    public void cloneReasonIsShownUnlessTheConfigAllowsClones() throws Exception {
        UserManager users = (UserManager) RuntimeEnvironment.getApplication().getSystemService(Context.USER_SERVICE);
        // A non-system user is reported as a secondary profile, the first of the clone checks.
        shadowOf(users).setIsSystemUser(false);
        MainActivity activity = startWith();
        assertEquals("This device is not allowed | Blocked: secondary_profile", status(activity));
        server.stop();

        activity = startWith("\"allowCloneEnvironment\": false", "\"allowCloneEnvironment\": true");
        assertTrue(status(activity).startsWith("GRF download"));
    }

    private static List<Integer> touchesThroughOverlay(MainActivity activity) {
        List<Integer> seen = new ArrayList<>();
        // Records the flags of each event that the activity lets through to the decor view.
        activity.getWindow().getDecorView().setOnTouchListener((view, event) -> seen.add(event.getFlags()));
        // One ACTION_DOWN at (5, 5) for each flag: none, fully obscured, partially obscured.
        for (int flag : new int[] {0, MotionEvent.FLAG_WINDOW_IS_OBSCURED, MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED}) {
            long now = SystemClock.uptimeMillis();
            MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
            MotionEvent.PointerCoords at = new MotionEvent.PointerCoords();
            at.x = 5f;
            at.y = 5f;
            activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1,
                    new MotionEvent.PointerProperties[] {pointer}, new MotionEvent.PointerCoords[] {at}, 0, 0, 1f, 1f, 0, 0, 0, flag));
        }
        return seen;
    }

    @Test
    public void obscuredTouchesAreDroppedUnlessTheConfigAllowsOverlays() throws Exception {
        // By default only the unobscured touch gets through.
        assertEquals(List.of(0), touchesThroughOverlay(startWith()));
        server.stop();
        // Once the config allows overlays, all three touches reach the listener.
        assertEquals(List.of(0, MotionEvent.FLAG_WINDOW_IS_OBSCURED, MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED),
                touchesThroughOverlay(startWith("\"allowOverlayWindows\": false", "\"allowOverlayWindows\": true")));
    }
}
