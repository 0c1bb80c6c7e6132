/*
 * Exercises GrfStore against archives and patches that GrfFixtures builds in a temporary folder.
 * It opens GRFs from a document tree, from picked document URIs and from plain files, then layers
 * THOR patches over them and commits merge patches into the GRF files. Each lookup goes through
 * text, which reports both the bytes and the archive label they came from, so every assertion also
 * checks which layer won. FolderDocumentsProvider.serve points the documents provider at a folder
 * before the tree and URI calls, and the store is closed after each test.
 */
package com.galretra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.galretra.android.grf.GrfStore;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** GrfStore's public calls: client folders, picked files, THOR patches and their merge. */
@RunWith(RobolectricTestRunner.class)
public class GrfStoreTest {
    private static final int FILESYSTEM = 0;
    private static final int GRF_MERGE = 1;

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private final GrfStore store = new GrfStore(RuntimeEnvironment.getApplication());
    private final List<String> progress = new ArrayList<>();

    @After
    public void close() {
        store.close();
    }

    private File file(String path) {
        File file = new File(folder.getRoot(), path);
        // Creates the parent folders, so that fixtures can be written to nested paths.
        file.getParentFile().mkdirs();
        return file;
    }

    private String text(String path) throws IOException {
        GrfStore.Hit hit = store.getWithSource(path);
        // A path that no layer holds reads as null, which is how removed entries show up.
        return hit == null ? null : new String(hit.data, StandardCharsets.UTF_8) + " @ " + hit.archive;
    }

    @Test
    public void openTreeFindsTheListedGrfsInSubfoldersAndSkipsUnreadableOnes() throws Exception {
        GrfFixtures.grf(file("client/data.grf"), 0x200, GrfFixtures.FLAG_FILE, "data/a.txt", "from data");
        GrfFixtures.grf(file("client/patch/rdata.grf"), 0x200, GrfFixtures.FLAG_FILE, "data/r.txt", "from rdata");
        GrfFixtures.grf(file("client/extra/more.grf"), 0x200, GrfFixtures.FLAG_FILE, "data/m.txt", "from more");
        Files.writeString(file("client/broken.grf").toPath(), "not a GRF");
        FolderDocumentsProvider.serve(new File(folder.getRoot(), "client"));

        // readme.txt is skipped for its extension, leaving 5 references; 4 of them exist and
        // missing.grf does not; broken.grf fails to open, so 3 archives stay open. rdata.grf is
        // found under patch/, and extra\more.grf is given with a backslash.
        store.openTree(FolderDocumentsProvider.tree(), List.of("data.grf", "rdata.grf", "extra\\more.grf", "broken.grf", "missing.grf", "readme.txt"),
                (done, total, message) -> progress.add(message));
        assertEquals(3, store.archiveCount());
        assertEquals("from rdata @ rdata.grf", text("data/r.txt"));
        assertEquals("from more @ more.grf", text("data/m.txt"));
        assertTrue(progress.contains("MISSING SQL: missing.grf"));
        assertTrue(progress.contains("SKIP (not .grf): readme.txt"));
        assertTrue(progress.contains("SQL DATA.INI references=5, GRFs found=4 , missing=1"));
        assertTrue(progress.stream().anyMatch(m -> m.startsWith("ERROR: broken.grf")));
    }

    @Test
    public void openUrisOrdersPickedFilesByTheListAndNeedsEveryListedGrf() throws Exception {
        GrfFixtures.grf(file("picked/data.grf"), 0x200, GrfFixtures.FLAG_FILE, "data/same.txt", "from data");
        GrfFixtures.grf(file("picked/rdata.grf"), 0x200, GrfFixtures.FLAG_FILE, "data/same.txt", "from rdata");
        FolderDocumentsProvider.serve(new File(folder.getRoot(), "picked"));

        // Both files hold data/same.txt; the name list, not the URI order, sets priority, and
        // rdata.grf is listed first.
        store.openUris(List.of(FolderDocumentsProvider.document("rdata.grf"), FolderDocumentsProvider.document("data.grf")),
                List.of("rdata.grf", "data.grf"), null);
        assertEquals("from rdata @ rdata.grf", text("data/same.txt"));

        // After the failed open the store holds no archives, not even the two opened just above.
        IOException missing = assertThrows(IOException.class, () -> store.openUris(List.of(FolderDocumentsProvider.document("data.grf")),
                List.of("data.grf", "rdata.grf"), null));
        assertEquals("Selected files are missing required GRFs: rdata.grf", missing.getMessage());
        assertEquals(0, store.archiveCount());
    }

    private void openGrfs() throws IOException {
        // data.grf is listed first, so it outranks rdata.grf.
        GrfFixtures.grf(file("grf/data.grf"), 0x200, GrfFixtures.FLAG_FILE, "data/a.txt", "grf a", "data/b.txt", "grf b");
        GrfFixtures.grf(file("grf/rdata.grf"), 0x200, GrfFixtures.FLAG_FILE, "data/r.txt", "grf r", "data/q.txt", "grf q");
        store.openFiles(new File(folder.getRoot(), "grf"), List.of("data.grf", "rdata.grf"), null);
    }

    @Test
    public void filesystemPatchesOverrideAndRemoveBeforeTheGrfs() throws Exception {
        openGrfs();
        // Patches apply in list order, and a later one overrides an earlier one on the same path.
        store.attachThorPatches(List.of(
                GrfFixtures.thor(file("1.thor"), FILESYSTEM, "", false, "data/a.txt", "thor a", "data/new.txt", "thor new", "data/gone.txt", "thor gone"),
                GrfFixtures.thor(file("2.thor"), FILESYSTEM, "", true, "data\\B.txt", "single b"),
                GrfFixtures.thor(file("3.thor"), FILESYSTEM, "", false, "data/gone.txt", null)), null, null);
        assertEquals("thor a @ 1.thor", text("data/a.txt"));
        // data\B.txt is found as /DATA/b.txt, so lookups ignore case, slash direction and a
        // leading slash.
        assertEquals("single b @ 2.thor", text("/DATA/b.txt"));
        assertEquals("thor new @ 1.thor", text("data/new.txt"));
        // The newer patch removes what the older one added.
        assertNull(text("data/gone.txt"));
        // search takes a regular expression and lists paths in their lowercase forward-slash form,
        // leaving removed entries out.
        assertEquals(List.of("data/a.txt", "data/b.txt", "data/new.txt"), store.search("^data/[abn]"));
        assertEquals(List.of(), store.search("gone"));
    }

    @Test
    public void mergePatchesApplyToTheirTargetGrfOrFallBackToData() throws Exception {
        openGrfs();
        // The patch targets rdata.grf, so its entries only change that GRF's view.
        store.attachThorPatches(List.of(GrfFixtures.thor(file("m.thor"), GRF_MERGE, "rdata.grf", false,
                "data/a.txt", "merged a", "data/q.txt", "merged q", "data/r.txt", null)), null, null);
        // data.grf still outranks rdata.grf, so the merged a stays hidden behind data.grf's own
        // entry.
        assertEquals("grf a @ data.grf", text("data/a.txt"));
        // A merged entry is labelled with both the patch and its target.
        assertEquals("merged q @ m.thor -> rdata.grf", text("data/q.txt"));
        assertNull(text("data/r.txt"));
        assertEquals(List.of("data/a.txt", "data/b.txt", "data/q.txt"), store.search("^data/"));

        List<String> notes = new ArrayList<>();
        // missing.grf is not open, so the patch becomes a data/ overlay, and it outranks even
        // data.grf.
        store.attachThorPatches(List.of(GrfFixtures.thor(file("f.thor"), GRF_MERGE, "missing.grf", true, "data/a.txt", "fallback a")),
                null, (done, total, message) -> notes.add(message));
        assertEquals("fallback a @ f.thor", text("data/a.txt"));
        assertTrue(notes.toString(), notes.contains("THOR READY: f.thor -> data/ overlay (1 entries)"));

        // A merge patch with an empty target and a removal entry is refused with an IOException.
        IOException refused = assertThrows(IOException.class, () -> store.attachThorPatches(List.of(
                GrfFixtures.thor(file("d.thor"), GRF_MERGE, "", false, "data/a.txt", null)), List.of("missing.grf"), null));
        assertTrue(refused.getMessage().contains("includes delete entries"));
    }

    @Test
    public void commitMergesPatchesIntoTheirGrf20() throws Exception {
        openGrfs();
        store.attachThorPatches(List.of(GrfFixtures.thor(file("m.thor"), GRF_MERGE, "data.grf", false,
                "data/a.txt", "merged a", "data/b.txt", null, "data/new.txt", "merged new")), null, null);
        // The count matches the patch's three entries, the removal included, and the patch is
        // dropped from the store afterwards.
        assertEquals(3, store.commitThorPatchesToLocalGrfs(new File(folder.getRoot(), "grf"), List.of("data.grf", "rdata.grf"), null));
        assertEquals(0, store.thorPatchCount());
        // The label is data.grf alone, so the text is read from the rewritten file, not from the
        // patch.
        assertEquals("merged a @ data.grf", text("data/a.txt"));
        assertEquals("merged new @ data.grf", text("data/new.txt"));
        assertNull(text("data/b.txt"));
        assertEquals("grf r @ rdata.grf", text("data/r.txt"));

        // A version 0x300 GRF can be opened and patched, but committing into it is refused.
        GrfFixtures.grf(file("grf/v3.grf"), 0x300, GrfFixtures.FLAG_FILE, "data/a.txt", "v3 a");
        store.openFiles(new File(folder.getRoot(), "grf"), List.of("v3.grf"), null);
        store.attachThorPatches(List.of(GrfFixtures.thor(file("m3.thor"), GRF_MERGE, "v3.grf", false, "data/a.txt", "merged")), null, null);
        IOException refused = assertThrows(IOException.class,
                () -> store.commitThorPatchesToLocalGrfs(new File(folder.getRoot(), "grf"), List.of("v3.grf"), null));
        assertEquals("Physical THOR merge requires GRF 2.0: v3.grf", refused.getMessage());
    }
}
