/*
 * Opens a set of GRF archives in the order of a DATA.INI entry list, from a document tree, from
 * picked document URIs or from a local folder, then layers THOR patches over them and answers path
 * lookups. Each open method starts with close(), so only one set of archives and patches is held
 * at a time. attachThorPatches checks merge-patch targets against the archives already loaded, so
 * it gives the intended result only after an open. getWithSource tries filesystem patches first,
 * then patches aimed at each archive, then the archive itself, and keeps results in a 128-entry
 * cache. All public methods are synchronized on the store.
 */
package com.galretra.android.grf;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public final class GrfStore implements Closeable {
    /**
     * Callers see two kinds of calls: counted steps with done out of total, and status lines sent
     * with done and total both 0.
     */
    public interface Progress {
        void onProgress(int done, int total, String message);
    }

    private final Context context;
    private final List<GrfArchive> archives = new ArrayList<>();
    private final List<ThorArchive> thorPatches = new ArrayList<>();
    /**
     * The third argument true makes the map keep access order, so removeEldestEntry drops the
     * least recently read entry once a 129th is added. Keys are lowercased, normalized paths. The
     * map is cleared whenever patches or archives change, so stale bytes are never served.
     */
    private final Map<String, byte[]> cache = new LinkedHashMap<String, byte[]>(128, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, byte[]> eldest) { return size() > 128; }
    };

    public GrfStore(Context context) {
        // Only the application context is kept, which lives as long as the process rather than a
        // single screen.
        this.context = context.getApplicationContext();
    }

    // Always fails: opening a tree requires the SQL DATA.INI list.
    public synchronized void openTree(Uri treeUri) throws IOException {
        throw new IOException("SQL DATA.INI list is required. Physical DATA.INI loading is disabled on Android.");
    }

    /**
     * Entries are normalized and resolved under the tree, and duplicates by URI are dropped. Each
     * archive found is then opened in entry order. A GRF that fails with an ordinary exception is
     * logged and skipped, but running out of memory aborts the whole open.
     */
    public synchronized void openTree(Uri treeUri, List<String> grfEntries, Progress progress) throws IOException {
        // Releases the previous set first, so a failed open leaves the store empty rather than
        // holding the old archives.
        close();
        DocumentFile root = DocumentFile.fromTreeUri(context, treeUri);
        if (root == null) throw new IOException("Invalid client directory");
        if (grfEntries == null || grfEntries.isEmpty()) {
            throw new IOException("No GRFs are configured in SQL DATA.INI for this license.");
        }

        List<DocumentFile> selected = new ArrayList<>();
        List<String> missing = new ArrayList<>();
        LinkedHashSet<String> required = new LinkedHashSet<>();
        for (String entry : grfEntries) {
            if (entry == null) continue;
            // For example, " \data\rdata.grf" becomes "data/rdata.grf" once the leading slashes
            // are also stripped below.
            String wanted = entry.trim().replace("\\", "/");
            while (wanted.startsWith("/")) wanted = wanted.substring(1);
            if (wanted.isEmpty()) continue;
            if (!wanted.toLowerCase(Locale.ROOT).endsWith(".grf")) {
                if (progress != null) progress.onProgress(0, 0, "SKIP (not .grf): " + wanted);
                continue;
            }
            // Being a set, required counts a repeated entry once in the summary and in the error
            // text.
            required.add(wanted);
            DocumentFile candidate = findRecursive(root, wanted);
            if (candidate == null) {
                missing.add(wanted);
                if (progress != null) progress.onProgress(0, 0, "MISSING SQL: " + wanted);
            } else {
                // Two entries that resolve to the same document, such as "rdata.grf" and
                // "data/rdata.grf", open it only once.
                if (!containsUri(selected, candidate)) selected.add(candidate);
                if (progress != null) progress.onProgress(0, 0, "FOUND SQL: " + wanted + " -> " + candidate.getUri());
            }
        }
        if (progress != null) progress.onProgress(0, 0,
                "SQL DATA.INI references=" + required.size() + ", GRFs found=" + selected.size()
                        + (missing.isEmpty() ? "" : " , missing=" + missing.size()));
        if (required.isEmpty()) throw new IOException("SQL DATA.INI has no enabled .grf entries for this license.");
        if (selected.isEmpty()) {
            throw new IOException("None of the SQL DATA.INI GRFs were found in the selected folder. Required: " + TextUtils.join(", ", required));
        }

        int total = selected.size();
        File cacheDir = new File(context.getFilesDir(), "grf-index");
        if (!cacheDir.exists()) cacheDir.mkdirs();
        int done = 0;
        for (DocumentFile f : selected) {
            done++;
            if (progress != null) progress.onProgress(done, total, f.getName());
            long started = System.currentTimeMillis();
            String name = f.getName();
            // The index file is named by the hex hash of the URI string, so reopening the same URI
            // reuses the same index file.
            File idx = new File(cacheDir, Integer.toHexString(f.getUri().toString().hashCode()) + ".idx");
            try {
                // The GRF is read in place through its document URI, without copying it.
                Log.d("GalreTraAndroid", "Opening SQL-listed GRF directly (no copy): " + name);
                // done keeps changing in the loop, but the lambda can only capture an effectively
                // final copy.
                final int current = done;
                GrfArchive archive = new GrfArchive(context, f.getUri(), name, idx, (pct, e, t, entry) -> {
                    if (progress != null) progress.onProgress(current, total,
                            "INDEX:" + pct + "% (" + e + "/" + t + ") " + name + " | reading: " + entry);
                });
                archives.add(archive);
                long elapsed = System.currentTimeMillis() - started;
                if (progress != null) progress.onProgress(done, total, "READY: " + name + " (" + elapsed + " ms)");
                Log.d("GalreTraAndroid", "GRF ready: " + name + " in " + elapsed + "ms, entries=" + archive.size());
            } catch (OutOfMemoryError e) {
                close();
                throw new IOException("Out of memory while indexing " + f.getName() + " (GRF " + done + " of " + total + "). Close other apps or remove unused GRFs from the SQL DATA.INI list.", e);
            } catch (Exception e) {
                String msg = Log.getStackTraceString(e);
                Log.e("GalreTraAndroid", "Skipping GRF " + f.getName() + ": " + msg);
                if (progress != null) progress.onProgress(done, total, "ERROR: " + f.getName() + "\n" + msg);
            }
        }
        // Reached when every selected GRF threw an ordinary exception and was skipped.
        if (archives.isEmpty()) {
            throw new IOException("No readable GRF files from SQL DATA.INI. References=" + required.size() + ", found=" + selected.size() + ".");
        }
    }

    /**
     * Performs a breadth-first walk, so a match nearer the root wins. A file matches if its name
     * equals wanted ignoring case, if its path below root ends with "/" plus wanted, or if its
     * path equals wanted. For example, wanted "data/rdata.grf" finds "client/data/rdata.grf"
     * through the ending test.
     */
    private DocumentFile findRecursive(DocumentFile root, String wanted) {
        String normalized = wanted.replace('\\', '/');
        String lower = normalized.toLowerCase(Locale.ROOT);
        ArrayDeque<DocumentFile> q = new ArrayDeque<>();
        // Document names hold no folders, so each folder's path below root is kept beside it.
        ArrayDeque<String> paths = new ArrayDeque<>();
        q.add(root);
        paths.add("");
        while (!q.isEmpty()) {
            DocumentFile dir = q.removeFirst();
            String prefix = paths.removeFirst();
            for (DocumentFile c : dir.listFiles()) {
                String name = c.getName();
                // Documents with no name cannot be matched or given a path, so they are skipped.
                if (name == null) continue;
                String path = prefix + name;
                if (c.isDirectory()) {
                    q.addLast(c);
                    paths.addLast(path + "/");
                } else if (name.equalsIgnoreCase(wanted) || path.toLowerCase(Locale.ROOT).endsWith("/" + lower) || path.equalsIgnoreCase(normalized)) return c;
            }
        }
        return null;
    }

    /**
     * Collects every file ending in .grf at any depth under root, in breadth-first order.
     */
    private List<DocumentFile> findAllGrfs(DocumentFile root) {
        List<DocumentFile> out = new ArrayList<>();
        ArrayDeque<DocumentFile> q = new ArrayDeque<>();
        q.add(root);
        while (!q.isEmpty()) {
            DocumentFile dir = q.removeFirst();
            for (DocumentFile c : dir.listFiles()) {
                if (c.isDirectory()) q.addLast(c);
                else if (c.getName() != null && c.getName().toLowerCase(Locale.ROOT).endsWith(".grf")) out.add(c);
            }
        }
        return out;
    }

    /**
     * Documents are compared by their URI string, because two DocumentFile objects may wrap the
     * same document.
     */
    private boolean containsUri(List<DocumentFile> list, DocumentFile file) {
        String value = file.getUri().toString();
        for (DocumentFile existing : list) if (existing.getUri().toString().equals(value)) return true;
        return false;
    }

    /**
     * ISO-8859-1 maps each byte to exactly one char, so any byte sequence decodes without loss or
     * error.
     */
    private String readText(DocumentFile file) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(file.getUri());
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            if (in == null) throw new IOException("Cannot read " + file.getName());
            byte[] b = new byte[8192];
            // The loop ends as soon as read returns 0 or -1.
            int n;
            while ((n = in.read(b)) > 0) out.write(b, 0, n);
            return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
        }
    }

    /**
     * Picked files are matched to entries by file name alone, ignoring case and folders. Every
     * entry must be present, otherwise nothing is opened. The archives then open in entry order
     * rather than in the order the files were picked.
     */
    public synchronized void openUris(List<Uri> uris, List<String> grfEntries, Progress progress) throws IOException {
        close();
        if (uris == null || uris.isEmpty()) throw new IOException("No GRF files were selected.");
        if (grfEntries == null || grfEntries.isEmpty()) {
            throw new IOException("No GRFs are configured in SQL DATA.INI for this license.");
        }

        LinkedHashMap<String, Uri> selected = new LinkedHashMap<>();
        for (Uri uri : uris) {
            if (uri == null) continue;
            DocumentFile document = DocumentFile.fromSingleUri(context, uri);
            String name = document == null ? null : document.getName();
            if (name != null && name.toLowerCase(Locale.ROOT).endsWith(".grf")) {
                // When two picked files share a name, the later one replaces the earlier.
                selected.put(name.toLowerCase(Locale.ROOT), uri);
            }
        }

        List<String> missing = new ArrayList<>();
        List<Uri> ordered = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (String entry : grfEntries) {
            // A null entry becomes "", which never matches a key ending in .grf, so it is reported
            // as missing.
            String name = baseName(entry);
            Uri uri = selected.get(name.toLowerCase(Locale.ROOT));
            if (uri == null) missing.add(name);
            else {
                ordered.add(uri);
                names.add(name);
            }
        }
        if (!missing.isEmpty()) {
            throw new IOException("Selected files are missing required GRFs: " + TextUtils.join(", ", missing));
        }
        openUriArchives(ordered, names, progress);
    }

    /**
     * Any failure closes everything opened so far and rethrows. IOExceptions and Errors pass
     * through unchanged, and other throwables are wrapped. Unlike openTree, no archive is skipped.
     */
    private void openUriArchives(List<Uri> uris, List<String> names, Progress progress) throws IOException {
        int total = uris.size();
        File cacheDir = new File(context.getFilesDir(), "grf-index");
        if (!cacheDir.exists()) cacheDir.mkdirs();
        int done = 0;
        for (int i = 0; i < uris.size(); i++) {
            Uri uri = uris.get(i);
            String name = names.get(i);
            done++;
            if (progress != null) progress.onProgress(done, total, name);
            // The index file is keyed by the hash of the URI string, the same scheme openTree
            // uses.
            File idx = new File(cacheDir, Integer.toHexString(uri.toString().hashCode()) + ".idx");
            try {
                int current = done;
                archives.add(new GrfArchive(context, uri, name, idx, (pct, e, t, entry) -> {
                    if (progress != null) progress.onProgress(current, total,
                            "INDEX:" + pct + "% (" + e + "/" + t + ") " + name + " | reading: " + entry);
                }));
                if (progress != null) progress.onProgress(done, total, "READY: " + name);
            } catch (Throwable t) {
                close();
                if (t instanceof IOException) throw (IOException) t;
                if (t instanceof Error) throw (Error) t;
                throw new IOException("Unable to open selected GRF: " + name, t);
            }
        }
        if (archives.isEmpty()) throw new IOException("No readable selected GRF files.");
    }

    /**
     * Resolves each entry's base name directly inside directory and requires all of them before
     * opening any. Opening runs in entry order, with the same all-or-nothing failure handling as
     * openUriArchives.
     */
    public synchronized void openFiles(File directory, List<String> grfEntries, Progress progress) throws IOException {
        close();
        if (directory == null || !directory.isDirectory()) throw new IOException("Downloaded GRF directory does not exist.");
        if (grfEntries == null || grfEntries.isEmpty()) {
            throw new IOException("No GRFs are configured in SQL DATA.INI for this license.");
        }

        List<File> files = new ArrayList<>();
        List<String> names = new ArrayList<>();
        List<String> missing = new ArrayList<>();
        for (String entry : grfEntries) {
            String name = baseName(entry);
            File file = findLocalFile(directory, name);
            if (file == null) missing.add(name);
            else {
                files.add(file);
                names.add(name);
            }
        }
        if (!missing.isEmpty()) {
            throw new IOException("Downloaded GRFs are missing: " + TextUtils.join(", ", missing));
        }

        int total = files.size();
        File cacheDir = new File(context.getFilesDir(), "grf-index");
        if (!cacheDir.exists()) cacheDir.mkdirs();
        int done = 0;
        for (int i = 0; i < files.size(); i++) {
            File file = files.get(i);
            String name = names.get(i);
            done++;
            if (progress != null) progress.onProgress(done, total, name);
            // The identity includes length and modification time, so a GRF rewritten in place, for
            // example by a THOR merge, gets a new index file instead of reusing an old one.
            String identity = file.getAbsolutePath() + ":" + file.length() + ":" + file.lastModified();
            File idx = new File(cacheDir, Integer.toHexString(identity.hashCode()) + ".idx");
            try {
                int current = done;
                GrfArchive archive = new GrfArchive(file, name, idx, (pct, e, t, entry) -> {
                    if (progress != null) progress.onProgress(current, total,
                            "INDEX:" + pct + "% (" + e + "/" + t + ") " + name + " | reading: " + entry);
                });
                archives.add(archive);
                if (progress != null) progress.onProgress(done, total, "READY: " + name);
            } catch (Throwable t) {
                close();
                if (t instanceof IOException) throw (IOException) t;
                if (t instanceof Error) throw (Error) t;
                throw new IOException("Unable to open downloaded GRF: " + name, t);
            }
        }
        if (archives.isEmpty()) throw new IOException("No readable downloaded GRF files.");
    }

    /**
     * For example, " data\rdata.grf " gives "rdata.grf", and null gives "".
     */
    private static String baseName(String entry) {
        String value = entry == null ? "" : entry.trim().replace('\\', '/');
        int slash = value.lastIndexOf('/');
        return slash >= 0 ? value.substring(slash + 1) : value;
    }

    /**
     * Tries the exact name first, then a case-insensitive match among the direct children only.
     * Subfolders are never searched.
     */
    private static File findLocalFile(File directory, String name) {
        File exact = new File(directory, name);
        if (exact.isFile()) return exact;
        File[] children = directory.listFiles();
        // listFiles returns null when the directory cannot be listed, which is treated as not
        // found.
        if (children != null) {
            for (File child : children) {
                if (child.isFile() && child.getName().equalsIgnoreCase(name)) return child;
            }
        }
        return null;
    }

    /**
     * Replaces any attached patches. targetGrfs runs parallel to files, and a missing position
     * means no target (""). A merge patch whose target does not match a loaded archive's base name
     * is switched to the data/ fallback.
     */
    public synchronized void attachThorPatches(List<File> files,
                                               List<String> targetGrfs,
                                               Progress progress) throws IOException {
        clearThorPatches();
        if (files == null || files.isEmpty()) return;
        int total = files.size();
        for (int i = 0; i < total; i++) {
            File file = files.get(i);
            String target = targetGrfs != null && i < targetGrfs.size() ? targetGrfs.get(i) : "";
            if (progress != null) progress.onProgress(i + 1, total, "THOR: " + file.getName());
            ThorArchive thor = new ThorArchive(file, target);
            if (thor.isGrfMerge()) {
                String wantedTarget = baseName(thor.getTargetGrf());
                boolean targetLoaded = false;
                for (GrfArchive grf : archives) {
                    // An empty target never matches, so an unspecified merge patch always falls
                    // back.
                    if (!wantedTarget.isEmpty() && wantedTarget.equalsIgnoreCase(baseName(grf.getDisplayName()))) {
                        targetLoaded = true;
                        break;
                    }
                }
                if (!targetLoaded) {
                    thor.useDataFallback();
                    if (progress != null) progress.onProgress(i + 1, total,
                            "THOR DATA/ FALLBACK: " + file.getName() + " (target "
                                    + (wantedTarget.isEmpty() ? "unspecified" : wantedTarget) + " not found)");
                }
            }
            thorPatches.add(thor);
            if (progress != null) progress.onProgress(i + 1, total,
                    "THOR READY: " + file.getName() + " -> "
                            + (thor.usesDataFallback() ? "data/ overlay" : thor.isGrfMerge() ? thor.getTargetGrf() : "filesystem")
                            + " (" + thor.size() + " entries)");
        }
        // Cached results may predate these patches, so they are dropped.
        cache.clear();
    }

    /**
     * Closes the archives so their files can be rewritten, then applies every attached patch to
     * each target GRF. It then clears the patches and reopens the targets with openFiles. The
     * return value is the sum of GrfPatchWriter.apply results. With no patches attached, nothing
     * is touched and 0 is returned.
     */
    public synchronized int commitThorPatchesToLocalGrfs(File directory,
                                                         List<String> targetGrfs,
                                                         Progress progress) throws IOException {
        if (thorPatches.isEmpty()) return 0;
        for (GrfArchive archive : archives) {
            try { archive.close(); } catch (Exception ignored) {}
        }
        archives.clear();
        cache.clear();

        int total = targetGrfs == null ? 0 : targetGrfs.size();
        int done = 0;
        int merged = 0;
        if (targetGrfs != null) {
            for (String target : targetGrfs) {
                done++;
                String name = baseName(target);
                File file = findLocalFile(directory, name);
                // Here the archives are already closed while the patches are still attached.
                if (file == null) throw new IOException("Target GRF missing during THOR merge: " + name);
                if (progress != null) progress.onProgress(done, total, "MERGING THOR -> " + name);
                merged += GrfPatchWriter.apply(file, thorPatches);
            }
        }
        clearThorPatches();
        // Reopening computes new index identities from the rewritten files' length and
        // modification time.
        openFiles(directory, targetGrfs, progress);
        return merged;
    }

    public synchronized void clearThorPatches() {
        for (ThorArchive thor : thorPatches) {
            try { thor.close(); } catch (Exception ignored) {}
        }
        thorPatches.clear();
        cache.clear();
    }

    public synchronized int thorPatchCount() { return thorPatches.size(); }

    /**
     * The pattern is compiled case-insensitively. Archives add matching paths first, then each
     * patch, oldest first, may change the set. The LinkedHashSet drops duplicates and keeps
     * first-seen order.
     */
    public synchronized List<String> search(String regex) {
        Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        LinkedHashSet<String> out = new LinkedHashSet<>();
        for (GrfArchive archive : archives) archive.search(p, out);
        for (ThorArchive thor : thorPatches) thor.applySearch(p, out);
        return new ArrayList<>(out);
    }

    /**
     * archive names the source of the bytes, or is null when they came from the cache.
     */
    public static final class Hit {
        public final byte[] data;
        public final String archive;
        public Hit(byte[] data, String archive) {
            this.data = data;
            this.archive = archive;
        }
    }

    /**
     * For example, "\data\sprite\a.spr" becomes "data/sprite/a.spr", and the cache key is its
     * lowercase form. Only found data is cached, so a missing path repeats the full search each
     * time.
     */
    public synchronized Hit getWithSource(String path) throws IOException {
        String norm = path.replace('\\', '/').replaceFirst("^/+", "");
        String key = norm.toLowerCase(Locale.ROOT);
        if (cache.containsKey(key)) return new Hit(cache.get(key), null);

        // Filesystem THOR patches take precedence over GRF content, newest patch first.
        for (int i = thorPatches.size() - 1; i >= 0; i--) {
            ThorArchive thor = thorPatches.get(i);
            // Merge patches are skipped here and handled per archive below.
            if (!thor.isFilesystemPatch()) continue;
            ThorArchive.Result result = thor.lookup(norm);
            if (result.kind == ThorArchive.RESULT_DATA) {
                cache.put(key, result.data);
                return new Hit(result.data, thor.getDisplayName());
            }
            // A removal in a newer filesystem patch stops older filesystem patches from supplying
            // the file, but the lookup still goes on to the archives.
            if (result.kind == ThorArchive.RESULT_REMOVE) break;
        }

        // Archives are tried in list order, which follows the DATA.INI entry order, so the first
        // archive that has the path wins. For each archive, merge patches aimed at it are checked
        // newest first. A removal skips the whole archive and moves on to the next one.
        nextArchive:
        for (GrfArchive archive : archives) {
            // Merge targets are compared by base name, ignoring case, the same rule
            // attachThorPatches used.
            String archiveKey = baseName(archive.getDisplayName());
            for (int i = thorPatches.size() - 1; i >= 0; i--) {
                ThorArchive thor = thorPatches.get(i);
                if (thor.isGrfMerge() && baseName(thor.getTargetGrf()).equalsIgnoreCase(archiveKey)) {
                    ThorArchive.Result result = thor.lookup(norm);
                    if (result.kind == ThorArchive.RESULT_DATA) {
                        cache.put(key, result.data);
                        return new Hit(result.data, thor.getDisplayName() + " -> " + archiveKey);
                    }
                    if (result.kind == ThorArchive.RESULT_REMOVE) continue nextArchive;
                }
            }

            byte[] data = archive.get(norm);
            if (data != null) {
                cache.put(key, data);
                return new Hit(data, archive.getDisplayName());
            }
        }
        return null;
    }

    /**
     * Returns the same data as getWithSource without the source label, or null when no layer has
     * the path.
     */
    public synchronized byte[] get(String path) throws IOException {
        Hit hit = getWithSource(path);
        return hit == null ? null : hit.data;
    }

    public synchronized boolean isLoaded() { return !archives.isEmpty(); }
    public synchronized int archiveCount() { return archives.size(); }

    @Override
    public synchronized void close() {
        clearThorPatches();
        for (GrfArchive a : archives) try { a.close(); } catch (Exception ignored) {}
        archives.clear();
        cache.clear();
    }
}
