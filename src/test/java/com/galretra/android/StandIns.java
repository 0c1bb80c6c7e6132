/*
 * Copies the config file, applies literal text replacements to the copy, writes it to a temp file
 * and starts GameServerStandIn on it, so a caller can change the server's answers without editing
 * the shared file.
 */
package com.galretra.android;

import gameserver.GameServerStandIn;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Starts the web server stand-in with stubs/android-config.json, after the given text replacements. */
final class StandIns {
    private StandIns() {
    }

    /**
     * Arguments are read as from/to pairs, each replacing every occurrence in the result of the
     * earlier pairs; an odd count throws ArrayIndexOutOfBoundsException.
     */
    static GameServerStandIn start(String... fromTo) throws IOException {
        String config = Files.readString(new File("stubs/android-config.json").toPath());
        for (int i = 0; i < fromTo.length; i += 2) {
            if (!config.contains(fromTo[i])) throw new IllegalArgumentException("Not in the config: " + fromTo[i]);
            config = config.replace(fromTo[i], fromTo[i + 1]);
        }
        File file = File.createTempFile("android-config", ".json");
        file.deleteOnExit();
        Files.writeString(file.toPath(), config);
        return GameServerStandIn.start(file, new File("stubs/grf"));
    }
}
