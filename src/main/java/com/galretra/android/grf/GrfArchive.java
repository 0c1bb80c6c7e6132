/*
 * Opens a GRF archive read-only, from an Android content URI or a plain file, and serves the bytes
 * of its entries by name. A constructor first tries a cached index file, which it accepts only if
 * its size and markers match the archive; otherwise it parses the header and the zlib-packed file
 * table, then writes the cache. Each name is keyed under every decoding that produces no
 * replacement character, lower-cased and with forward slashes, in an open-addressing array of
 * packed hash and entry-index longs. Lookups try several decodings of the requested name; get then
 * reads the fixed record after the matched name and inflates or copies the stored bytes.
 */
package com.galretra.android.grf;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

public final class GrfArchive implements Closeable {

    /**
     * Header length in bytes: the signature is in bytes 0-14, the table fields at 30-41 and the
     * version at 42; table and entry offsets are counted from the end of this header.
     */
    private static final int HEADER = 46;

    /**
     * Entry flag bits read in get: an entry with either encrypted bit is rejected, and a clear
     * compressed bit allows the bytes to be returned uncompressed.
     */
    private static final int FLAG_COMPRESSED = 0x01;
    private static final int FLAG_ENCRYPTED = 0x02;
    private static final int FLAG_ENCRYPTED_HEADER = 0x04;

    /**
     * The cache file starts with the magic and the version and ends with the end marker; any
     * mismatch makes loadCachedIndex reject the file, so the table is parsed again.
     */
    private static final int CACHE_MAGIC = 0x524F4249; // ROBI
    private static final int CACHE_END = 0x454E4421; // END!
    private static final int CACHE_VERSION = 4;

    /**
     * Longest name scanned for its NUL during parsing; an entry with no NUL within this many bytes
     * counts as bad and is skipped.
     */
    private static final int GRF_NAME_BYTES = 2048;
    /**
     * Caps of 256 MiB on an entry's stored and unpacked sizes, and on the unpacked size of the
     * file table.
     */
    private static final int GRF_MAX_COMPRESSED_BYTES = 256 * 1024 * 1024;
    private static final int GRF_MAX_UNCOMPRESSED_BYTES = 256 * 1024 * 1024;

    /**
     * Receives parse progress: a percent from 0 to 100, the entries done and declared, and either
     * an entry name or a bracketed marker for skipped, truncated or cached states.
     */
    public interface IndexProgress {
        void onProgress(int percent, long completedEntries, long totalEntries, String entryName);
    }

    /**
     * The descriptor owns the open file; the stream and its channel wrap it, and every read uses
     * positional channel reads, so the channel position is never relied on.
     */
    private final ParcelFileDescriptor pfd;
    private final FileInputStream stream;
    private final FileChannel ch;

    private final String displayName;
    /**
     * Decompressed file table: each entry is a NUL-terminated name followed by its fixed record.
     */
    private byte[] table = new byte[0];
    /**
     * Offset in table where each entry's name starts, indexed by entry number.
     */
    private int[] entryPos = new int[0];
    /**
     * Open-addressing hash: a non-zero slot holds the key hash in its high 32 bits and the entry
     * index plus one in its low 32 bits, and zero marks an empty slot.
     */
    private long[] slots = new long[0];
    private int entryCount;
    /**
     * Log2 of the slot array length, used by slotIndex to take the top bits of the mixed hash.
     */
    private int slotBits;
    /**
     * Number of filled slots, which drives growth past 60% load.
     */
    private int slotsUsed;
    /**
     * Header version, 0x200 or 0x300; it decides whether entry data offsets are 4 or 8 bytes wide.
     */
    private int version;

    public GrfArchive(Context context, Uri uri, String displayName) throws IOException {
        this(context, uri, displayName, null, null);
    }

    public GrfArchive(Context context, Uri uri, String displayName, File indexCache) throws IOException {
        this(context, uri, displayName, indexCache, null);
    }

    /**
     * Opens the URI through the content resolver, builds or loads the index, and releases the
     * descriptor if any step fails.
     */
    public GrfArchive(Context context, Uri uri, String displayName, File indexCache, IndexProgress progress) throws IOException {
        this.displayName = displayName != null ? displayName : uri.toString();
        ContentResolver cr = context.getContentResolver();
        ParcelFileDescriptor opened = cr.openFileDescriptor(uri, "r");
        if (opened == null) throw new IOException("Cannot open GRF: " + this.displayName);
        pfd = opened;
        try {
            stream = new FileInputStream(pfd.getFileDescriptor());
            ch = stream.getChannel();
            // The cache is tried first; a missing or rejected cache falls back to a full parse,
            // after which the cache is written.
            if (indexCache == null || !loadCachedIndex(indexCache)) {
                load(progress);
                if (indexCache != null) {
                    if (progress != null) {
                        progress.onProgress(100, entryCount, entryCount, "saving index cache");
                    }
                    saveCachedIndex(indexCache);
                }
            } else {
                // The cached path still reads the header, since validateHeader sets version, which
                // get needs for the offset width.
                validateHeader(read(ch, 0, HEADER));
                if (progress != null) {
                    progress.onProgress(100, entryCount, entryCount, "cached index");
                }
            }
        } catch (Throwable t) {
            // On failure the descriptor is closed and the index emptied; IOException and Error
            // propagate unchanged and anything else is wrapped in an IOException.
            try { pfd.close(); } catch (Exception e) { }
            table = new byte[0];
            entryPos = new int[0];
            slots = new long[0];
            entryCount = 0;
            if (t instanceof IOException) throw (IOException) t;
            if (t instanceof Error) throw (Error) t;
            throw new IOException("Unable to open GRF: " + this.displayName, t);
        }
    }

    /**
     * Same flow as the URI constructor, but opens the file directly and throws
     * FileNotFoundException when the path is null or not a regular file.
     */
    public GrfArchive(File file, String displayName, File indexCache, IndexProgress progress) throws IOException {
        if (file == null || !file.isFile()) {
            throw new FileNotFoundException("GRF file not found: " + file);
        }
        this.displayName = displayName != null ? displayName : file.getName();
        pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        try {
            stream = new FileInputStream(pfd.getFileDescriptor());
            ch = stream.getChannel();
            if (indexCache == null || !loadCachedIndex(indexCache)) {
                load(progress);
                if (indexCache != null) {
                    if (progress != null) {
                        progress.onProgress(100, entryCount, entryCount, "saving index cache");
                    }
                    saveCachedIndex(indexCache);
                }
            } else {
                validateHeader(read(ch, 0, HEADER));
                if (progress != null) {
                    progress.onProgress(100, entryCount, entryCount, "cached index");
                }
            }
        } catch (Throwable t) {
            try { pfd.close(); } catch (Exception e) { }
            table = new byte[0];
            entryPos = new int[0];
            slots = new long[0];
            entryCount = 0;
            if (t instanceof IOException) throw (IOException) t;
            if (t instanceof Error) throw (Error) t;
            throw new IOException("Unable to open GRF: " + this.displayName, t);
        }
    }

    public String getDisplayName() {
        return displayName;
    }

    private void validateHeader(byte[] head) throws IOException {
        // The first 15 header bytes are compared as Latin-1 text against the accepted signatures.
        String sig = new String(head, 0, 15, StandardCharsets.ISO_8859_1);
        if (!sig.equals("Master of Magic") && !sig.equals("Event Horizon")) {
            throw new IOException("Invalid GRF signature: " + sig);
        }
        // Version is an unsigned little-endian 32-bit value at byte 42.
        version = (int) u32(head, 42);
        if (version != 0x200 && version != 0x300) {
            throw new IOException("Unsupported GRF version 0x" + Integer.toHexString(version));
        }
    }

    private void load(IndexProgress progress) throws IOException {
        byte[] h = read(ch, 0, HEADER);
        validateHeader(h);

        // Little-endian header fields: table offset at 30, seed at 34 and file count at 38.
        long tablePos = u32(h, 30);
        long tableFilesHint = u32(h, 38);
        long tableSeedHint = u32(h, 34);
        long fileSize = ch.size();

        long declaredFiles;
        // The 32-bit offset is checked against the file size before the 0x300 branch replaces it.
        if (tablePos < 0 || tablePos > fileSize - 8) {
            throw new IOException("Invalid GRF file table offset: " + tablePos + " / " + fileSize);
        }

        if (version == 0x300) {
            // Version 0x300 rereads bytes 30-45 as a 64-bit table offset followed by a 32-bit file
            // count.
            byte[] x = read(ch, 30, 16);
            tablePos = u64(x, 0);
            declaredFiles = u32(x, 8);
        } else {
            // 0x200 stores the file count offset by the seed and 7.
            declaredFiles = tableFilesHint - tableSeedHint - 7;
        }

        // The table offset counts from the end of the header; in 0x300, 4 extra bytes precede the
        // packed and unpacked size pair.
        long realtable = tablePos + HEADER + (version == 0x300 ? 4 : 0);
        byte[] sizeAttrs = read(ch, realtable, 8);
        int pack = (int) u32(sizeAttrs, 0);
        int actual = (int) u32(sizeAttrs, 4);
        // Rejects negative sizes, an oversized unpacked table, or a packed table that runs past
        // the end of the file.
        if (pack < 0 || actual < 0 || actual > GRF_MAX_UNCOMPRESSED_BYTES ||
                realtable + 8 + (long) pack > fileSize) {
            throw new IOException("Invalid GRF table size: " + pack + "/" + actual);
        }

        byte[] packed = read(ch, realtable + 8, pack);
        byte[] nameTable = inflate(packed, actual);

        // Per-entry record after the name: 3 sizes, 1 flag byte and a 4- or 8-byte offset.
        int offsetBytes = version == 0x300 ? 8 : 4;
        // rowTail is 12 size bytes, a flag byte and the offset: 17 bytes for 0x200 and 21 for
        // 0x300; minRow adds a one-byte name and its NUL.
        int rowTail = offsetBytes + 13;
        int minRow = offsetBytes + 15;
        long bounded = declaredFiles < 0 ? 0 : declaredFiles;
        // Caps the position array by how many minimal entries could fit, so a huge declared count
        // cannot force a huge allocation: a 1700-byte 0x200 table gives 1700 / 19 + 1 = 90.
        long byRemaining = nameTable.length / minRow + 1L;
        int capacity = (int) Math.min(bounded, byRemaining);
        int[] positions = new int[capacity];

        // Picks the smallest power of two of at least twice the capacity, between 2^10 and 2^30: a
        // capacity of 1500 needs 3000 slots, so bits becomes 12 (4096).
        int bits = 10;
        while ((1L << bits) < capacity * 2L && bits < 30) bits++;

        // Fields are set before the loop because insertKey and entryHasKey read table, entryPos
        // and slots while entries are added.
        table = nameTable;
        entryPos = positions;
        entryCount = 0;
        slots = new long[1 << bits];
        slotBits = bits;
        slotsUsed = 0;

        long lastUi = System.currentTimeMillis();
        int lastPct = -1;
        int pos = 0;
        long index = 0;
        // Stops at the declared count or the end of the table, whichever comes first.
        while (index < declaredFiles && pos < nameTable.length) {
            int max = Math.min(nameTable.length, pos + GRF_NAME_BYTES);
            int nul = pos;
            while (nul < max && nameTable[nul] != 0) nul++;
            // A skipped bad entry still advances index but adds no entry, so later entry numbers
            // shift down relative to the declared order.
            if (nul >= max) {
                // No NUL within the name limit: resync to the next NUL, skip the entry's fixed
                // record and continue.
                while (nul < nameTable.length && nameTable[nul] != 0) nul++;
                if (nul >= nameTable.length) {
                    if (progress != null) {
                        progress.onProgress(100, index + 1L, declaredFiles, "<GRF TABLE END AFTER BAD ENTRY #" + index + ">");
                    }
                    break;
                }
                if (progress != null) {
                    int pct = declaredFiles > 0L ? (int) Math.min(100L, ((index + 1L) * 100L) / declaredFiles) : 0;
                    progress.onProgress(pct, index + 1L, declaredFiles, "<SKIP BAD ENTRY #" + index + ">");
                }
                pos = nul + 1 + rowTail;
                index++;
                continue;
            }
            int nameLen = nul - pos;
            int rpos = nul + 1;
            // A name whose fixed record would run past the table ends parsing, keeping the entries
            // already added.
            if (rpos + rowTail > nameTable.length) {
                // Corrupt/truncated last fixed-width record. Keep the complete entries parsed so far.
                if (progress != null) {
                    progress.onProgress(declaredFiles > 0L ? (int) Math.min(100L, ((index + 1L) * 100L) / declaredFiles) : 0, index + 1L, declaredFiles, "<SKIP TRUNCATED ENTRY #" + index + ">");
                }
                break;
            }
            // The capacity was limited by table size, so running out of it also ends parsing.
            if (entryCount >= capacity) {
                if (progress != null) {
                    progress.onProgress(declaredFiles > 0L ? (int) Math.min(100L, ((index + 1L) * 100L) / declaredFiles) : 0, index + 1L, declaredFiles, "<SKIP TRUNCATED ENTRY #" + index + ">");
                }
                break;
            }

            // The position is stored before the keys are inserted, because a colliding insert may
            // call entryHasKey on this entry.
            int idx = entryCount++;
            positions[idx] = pos;
            // Index every plausible decoding of the name.
            String[] keys = aliasesOf(nameTable, pos, nameLen);
            for (String key : keys) {
                insertKey(key, idx);
            }
            // Progress is reported only for the first, the last and every 2000th entry, and then
            // only if the percent changed or a second has passed since the last report.
            if (progress != null && declaredFiles > 0 && (index == 0 || index + 1 == declaredFiles || index % 2000 == 0)) {
                long done = index + 1;
                int pct = (int) Math.min(100L, (done * 100L) / declaredFiles);
                long now = System.currentTimeMillis();
                if (pct != lastPct || now - lastUi >= 1000) {
                    String display = new String(nameTable, pos, nameLen, StandardCharsets.UTF_8).replace('\\', '/');
                    progress.onProgress(pct, done, declaredFiles, display);
                    lastPct = pct;
                    lastUi = now;
                }
            }
            pos = rpos + rowTail;
            index++;
        }
        // Trims the position array to the entries actually added.
        if (entryCount < positions.length) entryPos = Arrays.copyOf(positions, entryCount);
    }

    private static byte[] inflate(byte[] packed, int expected) throws IOException {
        // Expects a zlib-wrapped stream and fills at most expected bytes.
        Inflater inf = new Inflater(false);
        inf.setInput(packed);
        byte[] out = new byte[expected];
        int got = 0;
        try {
            got = inf.inflate(out);
            // Output that is short while the stream is still unfinished is an error; a stream that
            // finishes early yields a shorter array through the copy below.
            if (!inf.finished() && got < expected) {
                throw new IOException("GRF table decompression incomplete: " + got + "/" + expected);
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("GRF table decompression failed (packed=" + packed.length + ", expected=" + expected + ")", e);
        } finally {
            inf.end();
        }
        return got == expected ? out : Arrays.copyOf(out, got);
    }

    /**
     * Lookup key form: backslashes become slashes, leading slashes go and the text is lower-cased,
     * so "\Data\A.SPR" becomes "data/a.spr"; null gives "".
     */
    private static String norm(String s) {
        if (s == null) return "";
        s = s.replace('\\', '/');
        s = s.replaceFirst("^/+", "");
        return s.toLowerCase(Locale.ROOT);
    }

    private static final Charset EUC_KR = Charset.forName("EUC-KR");
    private static final Charset MS949 = Charset.forName("MS949");
    private static final Charset CP1252 = Charset.forName("windows-1252");
    private static final String[] NO_KEYS = new String[0];

    private static void addAlias(Set<String> out, String s) {
        // EUC-KR/MS949 byte sequences that are invalid UTF-8 become U+FFFD.
        if (s != null && s.indexOf('\uFFFD') < 0) {
            String n = norm(s);
            if (!n.isEmpty()) out.add(n);
        }
    }

    /**
     * Returns the lookup keys of one stored name without keeping the strings.
     */
    private static String[] aliasesOf(byte[] nameTable, int pos, int len) {
        boolean high = false;
        int end = pos + len;
        for (int i = pos; i < end; i++) {
            if (nameTable[i] < 0) { high = true; break; }
        }
        // A name with only bytes below 0x80 has a single key; an empty name gives no keys and so
        // can never be found.
        if (!high) {
            String n = norm(new String(nameTable, pos, len, StandardCharsets.ISO_8859_1));
            return n.isEmpty() ? NO_KEYS : new String[] { n };
        }

        // Insertion order is UTF-8, EUC-KR, then MS949, with duplicates dropped; Latin-1 is used
        // only when all three contain replacement characters.
        LinkedHashSet<String> out = new LinkedHashSet<>(4);
        addAlias(out, new String(nameTable, pos, len, StandardCharsets.UTF_8));
        addAlias(out, new String(nameTable, pos, len, EUC_KR));
        addAlias(out, new String(nameTable, pos, len, MS949));
        if (out.isEmpty()) {
            addAlias(out, new String(nameTable, pos, len, StandardCharsets.ISO_8859_1));
        }
        return out.toArray(new String[0]);
    }

    /**
     * Builds the ordered request keys that find tries: the name as given, its UTF-8 URL-decoded
     * form, and Korean re-decodings of those and of the Latin-1 URL-decoded form.
     */
    private static LinkedHashSet<String> candidates(String requested) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        if (requested == null) return out;
        String req = requested.replace('\\', '/').replaceFirst("^/+", "");
        addCandidate(out, req);
        try {
            String dec = URLDecoder.decode(req, StandardCharsets.UTF_8.name());
            addCandidate(out, dec);
            addMojibakeCandidates(out, dec);
        } catch (Exception ignored) {
        }
        try {
            String dec = URLDecoder.decode(req, StandardCharsets.ISO_8859_1.name());
            if (!dec.equals(req)) addMojibakeCandidates(out, dec);
        } catch (Exception ignored) {
        }
        addMojibakeCandidates(out, req);
        return out;
    }

    private static void addCandidate(Set<String> out, String s) {
        String n = norm(s);
        if (!n.isEmpty()) out.add(n);
    }

    /**
     * Handles names whose Korean bytes were read as Western text: for a string with any char at or
     * above 0x80, its Latin-1 and windows-1252 byte forms are decoded again as EUC-KR and MS949.
     */
    private static void addMojibakeCandidates(Set<String> out, String s) {
        boolean hi = false;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) >= 0x80) { hi = true; break; }
        }
        if (!hi) return;
        Charset[] byteCharsets = new Charset[] { StandardCharsets.ISO_8859_1, CP1252 };
        for (Charset bc : byteCharsets) {
            try {
                byte[] b = s.getBytes(bc);
                addCandidate(out, new String(b, EUC_KR));
                addCandidate(out, new String(b, MS949));
            } catch (Exception ignored) { }
        }
    }

    private static boolean looksCompressed(byte[] data) {
        // zlib header: 0x78 followed by one of the common level bytes.
        return data.length >= 2 &&
                ((data[0] & 0xff) == 0x78) &&
                ((data[1] & 0xff) == 0x9c || (data[1] & 0xff) == 0x01 || (data[1] & 0xff) == 0xda || (data[1] & 0xff) == 0x5e);
    }

    /**
     * Scans to the name's NUL; load records only entries whose NUL it found, and the cache check
     * only bounds positions to the table.
     */
    private int nameEnd(int pos) {
        while (table[pos] != 0) pos++;
        return pos;
    }

    /**
     * Confirms a hash match by decoding the entry's stored name again, since only hashes and
     * indexes are kept in the slots.
     */
    private boolean entryHasKey(int idx, String key) {
        int pos = entryPos[idx];
        String[] aliases = aliasesOf(table, pos, nameEnd(pos) - pos);
        for (String alias : aliases) {
            if (alias.equals(key)) return true;
        }
        return false;
    }

    /**
     * Linear probing from the mixed hash; an equal hash for the same entry, or for an entry that
     * already has this key, is skipped, so a repeated name keeps its first entry.
     */
    private void insertKey(String key, int idx) {
        long[] arr = slots;
        int mask = arr.length - 1;
        int hash = key.hashCode();
        int i = slotIndex(hash, slotBits);
        for (;;) {
            long slot = arr[i];
            if (slot == 0) {
                // Index plus one is stored so that zero stays free to mark an empty slot.
                arr[i] = ((long) hash << 32) | ((idx + 1) & 0xffffffffL);
                // Grows past 60% load: with 1024 slots, the 615th filled slot triggers growth,
                // since 6150 exceeds 6144.
                if (++slotsUsed * 10L > arr.length * 6L) growSlots();
                return;
            }
            int oldHash = (int)(slot >>> 32);
            if (oldHash == hash) {
                int oldIdx = (int) slot - 1;
                if (oldIdx == idx || entryHasKey(oldIdx, key)) return;
            }
            i = (i + 1) & mask;
        }
    }

    /**
     * Doubles the array and re-places each slot by its stored hash, so no names need decoding.
     */
    private void growSlots() {
        long[] old = slots;
        int bits = slotBits + 1;
        long[] arr = new long[1 << bits];
        int mask = arr.length - 1;
        for (long slot : old) {
            if (slot == 0) continue;
            int i = slotIndex((int)(slot >>> 32), bits);
            while (arr[i] != 0) i = (i + 1) & mask;
            arr[i] = slot;
        }
        slots = arr;
        slotBits = bits;
    }

    /**
     * Probes like insertKey and stops at the first empty slot; returns the entry index or -1.
     */
    private int lookup(String key) {
        long[] arr = slots;
        if (arr.length == 0) return -1;
        int mask = arr.length - 1;
        int hash = key.hashCode();
        int i = slotIndex(hash, slotBits);
        for (;;) {
            long slot = arr[i];
            if (slot == 0) return -1;
            int oldHash = (int)(slot >>> 32);
            if (oldHash == hash) {
                int idx = (int) slot - 1;
                // The index is range-checked before entryHasKey reads entryPos.
                if (idx >= 0 && idx < entryCount && entryHasKey(idx, key)) return idx;
            }
            i = (i + 1) & mask;
        }
    }

    /**
     * Tries each candidate key in order and returns the first hit; a runtime exception during one
     * lookup skips that candidate.
     */
    private int find(String name) {
        LinkedHashSet<String> cands = candidates(name);
        for (String cand : cands) {
            try {
                int i = lookup(cand);
                if (i >= 0) return i;
            } catch (RuntimeException ignored) {
            }
        }
        return -1;
    }

    public int size() { return entryCount; }

    public boolean contains(String name) { return find(name) >= 0; }

    /**
     * Adds every normalized alias that the pattern finds within, not the raw stored name; an alias
     * shared by several entries is added once per entry.
     */
    public void search(Pattern rx, Collection<String> out) {
        Matcher m = rx.matcher("");
        for (int i = 0; i < entryCount; i++) {
            int pos = entryPos[i];
            for (String alias : aliasesOf(table, pos, nameEnd(pos) - pos)) {
                m.reset(alias);
                if (m.find()) out.add(alias);
            }
        }
    }

    /**
     * Returns null when no candidate matches; otherwise reads the record that follows the name's
     * NUL.
     */
    public byte[] get(String name) throws IOException {
        int i = find(name);
        if (i < 0) return null;

        int end = nameEnd(entryPos[i]);
        // Record layout after the NUL: 32-bit sizes at +1, +5 and +9, a flag byte at +13, then the
        // data offset at +14.
        int real = (int) u32(table, end + 1);
        int pack = (int) u32(table, end + 5);
        int actual = (int) u32(table, end + 9);
        int flags = table[end + 13] & 0xff;
        long data = (version == 0x300) ? u64(table, end + 14) : u32(table, end + 14);

        if ((flags & (FLAG_ENCRYPTED | FLAG_ENCRYPTED_HEADER)) != 0) {
            throw new IOException("Encrypted GRF entry requires Android Gravity DES decoder: " + norm(name));
        }
        if (pack < 0 || pack > GRF_MAX_COMPRESSED_BYTES ||
                actual < 0 || actual > GRF_MAX_UNCOMPRESSED_BYTES) {
            throw new IOException("Invalid GRF entry size (" + pack + "/" + actual + "): " + norm(name));
        }

        // Reads pack bytes at the data offset, counted from the end of the header.
        byte[] c = read(ch, HEADER + data, pack);
        // Stored bytes are returned as they are only when the compressed flag is clear, both sizes
        // agree and no zlib header is seen; every other case is inflated to actual bytes.
        if ((flags & FLAG_COMPRESSED) == 0 && real == actual && !looksCompressed(c)) {
            return Arrays.copyOf(c, actual);
        }
        return inflate(c, actual);
    }

    /**
     * Cache layout: magic, version, archive size, entry count, table length and slot bits, then
     * the table, positions, slots and end marker; any check failing returns false.
     */
    private boolean loadCachedIndex(File file) {
        if (!file.isFile()) return false;
        DataInputStream in = null;
        try {
            in = new DataInputStream(new BufferedInputStream(new FileInputStream(file), 64 * 1024));
            if (in.readInt() != CACHE_MAGIC || in.readInt() != CACHE_VERSION) return false;
            long archiveSize = in.readLong();
            if (archiveSize != ch.size()) return false;
            int count = in.readInt();
            int tlen = in.readInt();
            int bits = in.readInt();
            if (count < 0 || tlen <= 0 || bits < 10 || bits > 30) return false;
            // 28 is the fixed ints and long at the front: count 2, tlen 40 and bits 10 give 28 +
            // 40 + 8 + 8192 + 4 = 8272 bytes.
            long expected = 28L + tlen + ((long) count * 4L) + ((1L << bits) * 8L) + 4L;
            if (file.length() != expected) return false;
            byte[] nameTable = new byte[tlen];
            in.readFully(nameTable);
            int[] positions = new int[count];
            readInts(in, positions);
            long[] loadedSlots = new long[1 << bits];
            readLongs(in, loadedSlots);
            if (in.readInt() != CACHE_END) return false;
            // Positions and slot indexes are bounds-checked so that lookups cannot read outside
            // the loaded arrays.
            for (int pos : positions) if (pos < 0 || pos >= tlen) return false;
            for (long slot : loadedSlots) {
                if (slot == 0) continue;
                int idx = (int) slot - 1;
                if (idx < 0 || idx >= count) return false;
            }
            table = nameTable;
            entryPos = positions;
            entryCount = count;
            slots = loadedSlots;
            slotBits = bits;
            return true;
        } catch (Throwable ignored) {
            // Any exception empties the index so the caller's full parse starts from a blank
            // state.
            table = new byte[0];
            entryPos = new int[0];
            slots = new long[0];
            entryCount = 0;
            return false;
        } finally {
            if (in != null) try { in.close(); } catch (Exception ignored) { }
        }
    }

    /**
     * Writes to a ".part" file and renames it over the cache, so a failed write leaves no partial
     * file under the final name; errors are swallowed and the cache is best-effort.
     */
    private void saveCachedIndex(File file) {
        File tmp = new File(file.getAbsolutePath() + ".part");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp), 64 * 1024))) {
            out.writeInt(CACHE_MAGIC);
            out.writeInt(CACHE_VERSION);
            out.writeLong(ch.size());
            out.writeInt(entryCount);
            out.writeInt(table.length);
            out.writeInt(slotBits);
            out.write(table, 0, table.length);
            writeInts(out, entryPos, entryCount);
            writeLongs(out, slots);
            out.writeInt(CACHE_END);
        } catch (Throwable ignored) {
            tmp.delete();
            return;
        }
        if (!tmp.renameTo(file)) tmp.delete();
    }

    /**
     * A 64 KiB big-endian buffer carries 16384 ints per chunk, the same byte order that
     * DataInputStream uses, so readInts restores the same values.
     */
    private static void writeInts(DataOutputStream out, int[] values, int count) throws IOException {
        ByteBuffer buf = ByteBuffer.allocate(64 * 1024);
        IntBuffer ints = buf.asIntBuffer();
        int per = ints.capacity();
        for (int i = 0; i < count; i += per) {
            int n = Math.min(per, count - i);
            ints.clear();
            ints.put(values, i, n);
            out.write(buf.array(), 0, n * 4);
        }
    }

    /**
     * Same chunking for longs, 8192 per 64 KiB chunk.
     */
    private static void writeLongs(DataOutputStream out, long[] values) throws IOException {
        ByteBuffer buf = ByteBuffer.allocate(64 * 1024);
        LongBuffer longs = buf.asLongBuffer();
        int per = longs.capacity();
        for (int i = 0; i < values.length; i += per) {
            int n = Math.min(per, values.length - i);
            longs.clear();
            longs.put(values, i, n);
            out.write(buf.array(), 0, n * 8);
        }
    }

    private static void readInts(DataInputStream in, int[] values) throws IOException {
        ByteBuffer buf = ByteBuffer.allocate(64 * 1024);
        IntBuffer ints = buf.asIntBuffer();
        int per = ints.capacity();
        for (int i = 0; i < values.length; i += per) {
            int n = Math.min(per, values.length - i);
            in.readFully(buf.array(), 0, n * 4);
            ints.clear();
            ints.get(values, i, n);
        }
    }

    private static void readLongs(DataInputStream in, long[] values) throws IOException {
        ByteBuffer buf = ByteBuffer.allocate(64 * 1024);
        LongBuffer longs = buf.asLongBuffer();
        int per = longs.capacity();
        for (int i = 0; i < values.length; i += per) {
            int n = Math.min(per, values.length - i);
            in.readFully(buf.array(), 0, n * 8);
            longs.clear();
            longs.get(values, i, n);
        }
    }

    /**
     * Returns only a numbered label and never reads the table; a negative index gives "".
     */
    public String debugEntryName(long index) {
        if (index < 0) return "";
        return "entry #" + index;
    }


    /**
     * Unsigned little-endian 32-bit read, widened to long so that values of 2^31 and above stay
     * positive.
     */
    private static long u32(byte[] b, int i) {
        return (b[i] & 0xFFL) | ((b[i + 1] & 0xFFL) << 8) |
                ((b[i + 2] & 0xFFL) << 16) | ((b[i + 3] & 0xFFL) << 24);
    }

    private static long u64(byte[] b, int i) {
        return u32(b, i) | (u32(b, i + 4) << 32);
    }

    /**
     * Multiplies by a golden-ratio constant and keeps the top bits bits, which spreads similar
     * string hashes over the table.
     */
    private static int slotIndex(int hash, int bits) {
        return (hash * 0x9e3779b9) >>> (32 - bits);
    }

    /**
     * Positional reads loop until the buffer is full and throw EOFException if the end of the file
     * comes first.
     */
    private static byte[] read(FileChannel ch, long pos, int len) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(len);
        while (b.hasRemaining()) {
            int n = ch.read(b, pos);
            if (n < 0) throw new EOFException();
            if (n > 0) pos += n;
        }
        return b.array();
    }

    @Override
    public void close() throws IOException {
        // Each close runs in a finally so the descriptor is released even when an earlier close
        // throws.
        try {
            ch.close();
        } finally {
            try {
                stream.close();
            } finally {
                pfd.close();
            }
        }
        // The index is emptied afterwards, so size returns 0 and lookups return -1.
        table = new byte[0];
        entryPos = new int[0];
        slots = new long[0];
        entryCount = 0;
    }
}
