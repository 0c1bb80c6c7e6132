/*
 * Builds small GRF files with GrfFixtures in a temporary folder and opens them with GrfArchive.
 * The tests check entry lookup, the index cache written on the first open and reused on the next,
 * and that encrypted entries are refused.
 */
package com.galretra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.galretra.android.grf.GrfArchive;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GrfArchiveTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsVersion300AndReusesItsIndexCache() throws Exception {
        // A version 0x300 archive whose entry names use backslashes and mixed case.
        File grf = GrfFixtures.grf(folder.newFile("v3.grf"), 0x300, GrfFixtures.FLAG_FILE,
                "data\\alpha.txt", "alpha", "data\\sub\\Beta.TXT", "beta");
        File index = new File(folder.getRoot(), "v3.idx");
        List<String> steps = new ArrayList<>();
        // The listener records each step's entry text, and the test checks those steps for the
        // index cache messages.
        try (GrfArchive archive = new GrfArchive(grf, "v3.grf", index, (percent, done, total, entry) -> steps.add(entry))) {
            assertEquals(2, archive.size());
            // "/DATA/sub/beta.txt" finds the entry "data\sub\Beta.TXT": the leading slash, the
            // letter case and the separator do not change the lookup.
            assertEquals("beta", new String(archive.get("/DATA/sub/beta.txt"), StandardCharsets.UTF_8));
        }
        assertTrue(steps.toString(), steps.contains("saving index cache"));
        steps.clear();
        try (GrfArchive archive = new GrfArchive(grf, "v3.grf", index, (percent, done, total, entry) -> steps.add(entry))) {
            assertEquals("alpha", new String(archive.get("data/alpha.txt"), StandardCharsets.UTF_8));
        }
        // The second open with the same index file reports only "cached index", so the index is
        // not rebuilt.
        assertEquals(List.of("cached index"), steps);
    }

    @Test
    public void encryptedEntryIsRefused() throws Exception {
        File grf = GrfFixtures.grf(folder.newFile("e.grf"), 0x200, GrfFixtures.FLAG_FILE | GrfFixtures.FLAG_ENCRYPTED,
                "data/secret.txt", "secret");
        // The index file and the listener may both be null; the archive opens, and only reading
        // the encrypted entry throws.
        try (GrfArchive archive = new GrfArchive(grf, "e.grf", null, null)) {
            IOException refused = assertThrows(IOException.class, () -> archive.get("data/secret.txt"));
            assertTrue(refused.getMessage().startsWith("Encrypted GRF entry"));
        }
    }
}
