/*
 * Starts GameServerStandIn on the checked-in config and GRF folder, then creates MainActivity and
 * polls it every 50 ms for up to 60 seconds. Each pass calls host.settle() and rebuilds the
 * visible text. The local variable shown holds the last printed text, so only changes are printed.
 * The first pass that finds the ready overlay shown clicks the button, reads the WebView's last
 * loaded URL and ends the loop. If the overlay never appears, the loop runs out without failing.
 */
package com.galretra.android;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import gameserver.GameServerStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start (see README): the stand-ins, then MainActivity under Robolectric, with
 * AndroidHost doing the host's part. It prints the screen's visible texts each time they change,
 * presses PLAY NOW once the GRFs are ready, and prints the page that the game view loads.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgramStart {
    @Test
    public void run() throws Exception {
        // The finally block runs stop() even when a step throws, and stop() returns only after
        // both ports are released.
        GameServerStandIn server = GameServerStandIn.start(new File("stubs/android-config.json"), new File("stubs/grf"));
        try {
            AndroidHost host = new AndroidHost();
            MainActivity activity = Robolectric.setupActivity(MainActivity.class);
            String shown = "";
            for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
                host.settle();
                String screen = screen(activity.getWindow().getDecorView(), new StringBuilder()).toString();
                // The assignment inside the print updates shown, so the next pass compares against
                // this text.
                if (!screen.equals(shown)) System.out.println("[screen]" + (shown = screen));
                if (activity.findViewById(R.id.readyOverlay).isShown()) {
                    activity.findViewById(R.id.playNowButton).performClick();
                    host.settle();
                    WebView web = activity.findViewById(R.id.web);
                    String url = shadowOf(web).getLastLoadedUrl();
                    System.out.println("[PLAY NOW] the game view loads " + url);
                    System.out.println(new String(AndroidHost.fetch(web, url).getData().readAllBytes(), StandardCharsets.UTF_8));
                    break;
                }
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Walks the view tree depth first, parents before children, and appends " | " plus the text of
     * every non-empty TextView, which includes buttons. Because isShown() is false for a view
     * under a hidden ancestor, a hidden subtree is skipped whole. For example, a shown layout
     * holding TextViews "A" and "" yields " | A".
     */
    private static StringBuilder screen(View view, StringBuilder out) {
        if (!view.isShown()) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(" | ").append(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) screen(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }
}
