package com.galretra.android;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import gameserver.GameServerStandIn;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start (see README): the stand-ins, then MainActivity under Robolectric, with
 * AndroidHost doing the host's part. It prints the screen's visible texts each time they change,
 * until the GRFs are ready.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgramStart {
    @Test
    public void run() throws Exception {
        GameServerStandIn server = GameServerStandIn.start(new File("stubs/android-config.json"), new File("stubs/grf"));
        try {
            MainActivity activity = Robolectric.setupActivity(MainActivity.class);
            AndroidHost host = new AndroidHost();
            String shown = "";
            for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
                host.settle();
                String screen = screen(activity.getWindow().getDecorView(), new StringBuilder()).toString();
                if (!screen.equals(shown)) System.out.println("[screen]" + (shown = screen));
                if (activity.findViewById(R.id.readyOverlay).isShown()) break;
            }
        } finally {
            server.stop();
        }
    }

    private static StringBuilder screen(View view, StringBuilder out) {
        if (!view.isShown()) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(" | ").append(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) screen(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }
}
