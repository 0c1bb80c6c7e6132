/*
 * Reads a THOR patch archive from disk and serves its entries for listing, lookup by name and
 * pattern search. The constructor checks the fixed header, reads the merge mode, declared entry
 * count, container mode and an embedded target name, then parses either a compressed multi-entry
 * table or one inline entry. Each entry is stored under several normalized spellings of its name.
 * Entry bytes are not read during parsing: lookup and materializeEntries seek the shared
 * RandomAccessFile and inflate on demand, so they and close are synchronized on the instance.
 * useDataFallback can make a GRF-merge archive report itself as a filesystem patch.
 */
package com.galretra.android.grf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.InflaterInputStream;

public final class ThorArchive implements Closeable {
    /**
     * Values carried in Result.kind, telling callers whether a lookup found nothing, found bytes,
     * or found a removal.
     */
    public static final int RESULT_NONE = 0;
    public static final int RESULT_DATA = 1;
    public static final int RESULT_REMOVE = 2;

    private static final String SIGNATURE = "ASSF (C) 2007 Aeomin DEV";
    private static final int MODE_SINGLE = 0x21;
    private static final int MODE_MULTI = 0x30;
    private static final int MERGE_FILESYSTEM = 0x00;
    private static final int MERGE_GRF = 0x01;
    private static final int FLAG_REMOVE = 0x01;
    /**
     * Caps the sizes recorded for an entry and the bytes produced by inflating it; 536,870,912
     * fits in an int, so the later (int) casts keep the value.
     */
    private static final int MAX_ENTRY_BYTES = 512 * 1024 * 1024;
    private static final int MAX_TABLE_BYTES = 128 * 1024 * 1024;

    /**
     * Charset.forName throws at class initialization if the runtime lacks one of these charsets.
     */
    private static final Charset MS949 = Charset.forName("MS949");
    private static final Charset EUC_KR = Charset.forName("EUC-KR");
    private static final Charset CP1252 = Charset.forName("windows-1252");

    private final File file;
    private final String displayName;
    private final RandomAccessFile raf;
    private final int mergeMode;
    private final int containerMode;
    private final int declaredFileCount;
    private final String embeddedTargetGrf;
    private final String targetGrf;
    /**
     * Maps each normalized alias key to its Entry, so one Entry usually sits under several keys
     * and any walk over values() must skip repeats by identity.
     */
    private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>();
    /**
     * Set only by useDataFallback, and read by isGrfMerge and isFilesystemPatch.
     */
    private boolean fallbackToData = false;

    public ThorArchive(File file, String sourceNameHint) throws IOException {
        if (file == null || !file.isFile()) {
            throw new IOException("THOR patch file does not exist.");
        }
        this.file = file;
        this.displayName = file.getName();
        this.raf = new RandomAccessFile(file, "r");
        try {
            // The fixed header is 24 signature bytes, then merge mode (1), count (4), container
            // mode (2) and name length (1), which totals 32 bytes.
            if (raf.length() < 32) {
                throw new IOException("THOR file is too small: " + displayName);
            }

            byte[] header = new byte[24];
            raf.readFully(header);
            // ISO-8859-1 maps each byte to exactly one char, so this compares the raw bytes
            // against the signature.
            String signature = new String(header, StandardCharsets.ISO_8859_1);
            if (!SIGNATURE.equals(signature)) {
                throw new IOException("Invalid THOR signature: " + displayName);
            }

            mergeMode = raf.readUnsignedByte();
            // A count above 2,147,483,647 wraps to a negative int; parseMulti then reads nothing
            // and its final count check rejects the file.
            declaredFileCount = (int) readU32LE(raf);
            containerMode = readU16LE(raf);
            int nameLen = raf.readUnsignedByte();
            byte[] nameBytes = new byte[nameLen];
            raf.readFully(nameBytes);
            embeddedTargetGrf = nameLen == 0 ? "" : decodeBest(nameBytes);
            String hint = sourceNameHint == null ? "" : baseName(sourceNameHint.trim());
            // A non-blank hint wins and is cut to its base name, so a hint of "patches\\data.grf"
            // gives "data.grf"; otherwise the embedded name's base name is used.
            targetGrf = hint.isEmpty() ? baseName(embeddedTargetGrf) : hint;

            if (mergeMode != MERGE_FILESYSTEM && mergeMode != MERGE_GRF) {
                throw new IOException("Unsupported THOR merge mode 0x" + Integer.toHexString(mergeMode)
                        + " in " + displayName);
            }
            // A little-endian 0x30 0x00 reads as 0x30 and selects the multi-entry layout.
            if (containerMode == MODE_MULTI) {
                parseMulti();
            } else if (containerMode == MODE_SINGLE) {
                parseSingle();
            } else {
                throw new IOException("Unsupported THOR container mode 0x" + Integer.toHexString(containerMode)
                        + " in " + displayName);
            }
        } catch (IOException | RuntimeException e) {
            // A rejected file is closed here, since no caller gets it to close.
            raf.close();
            throw e;
        }
    }

    /**
     * After the header come the table's compressed size and its absolute offset; the table is a
     * zlib stream of records: name length, name, flags, and for data entries offset, compressed
     * size and real size.
     */
    private void parseMulti() throws IOException {
        long tableCompressedSize = readU32LE(raf);
        long tableOffset = readU32LE(raf);
        if (tableCompressedSize <= 0 || tableCompressedSize > MAX_TABLE_BYTES) {
            throw new IOException("Invalid THOR file table size in " + displayName);
        }
        // Both values come from readU32LE and are below 2^32, so their sum cannot overflow a long.
        if (tableOffset < 0 || tableOffset + tableCompressedSize > raf.length()) {
            throw new IOException("Invalid THOR file table offset in " + displayName);
        }
        byte[] packed = new byte[(int) tableCompressedSize];
        raf.seek(tableOffset);
        raf.readFully(packed);
        byte[] table = inflateUnknown(packed, MAX_TABLE_BYTES);
        DataInputStream din = new DataInputStream(new ByteArrayInputStream(table));

        int parsed = 0;
        // Stops at the declared count or when the inflated table runs out; any bytes left after
        // the declared count are ignored.
        while (parsed < declaredFileCount && din.available() > 0) {
            int nameLen = din.readUnsignedByte();
            // A zero-length name is rejected; a name that fits but lacks the bytes after it ends
            // in an EOFException from the next read.
            if (nameLen <= 0 || nameLen > din.available()) {
                throw new IOException("Invalid THOR filename length in " + displayName);
            }
            byte[] nameBytes = new byte[nameLen];
            din.readFully(nameBytes);
            String name = decodeBest(nameBytes);
            int flags = din.readUnsignedByte();
            final Entry entry;
            // Removal records carry no offset or sizes, so they are 12 bytes shorter than data
            // records.
            if ((flags & FLAG_REMOVE) != 0) {
                entry = new Entry(name, true, 0, 0, 0);
            } else {
                long offset = readU32LE(din);
                long compressed = readU32LE(din);
                long actual = readU32LE(din);
                validateEntryBounds(name, offset, compressed, actual);
                entry = new Entry(name, false, offset, (int) compressed, (int) actual);
            }
            addAliases(nameBytes, entry);
            parsed++;
        }
        if (parsed != declaredFileCount) {
            throw new IOException("THOR file table ended early in " + displayName + ": "
                    + parsed + "/" + declaredFileCount);
        }
    }

    /**
     * A single-entry archive follows the header with a flag byte, compressed size, real size, name
     * length and name, and its packed data starts immediately after the name.
     */
    private void parseSingle() throws IOException {
        // Flag byte is skipped; a single-file archive always carries data.
        raf.readUnsignedByte();
        long compressed = readU32LE(raf);
        long actual = readU32LE(raf);
        int nameLen = raf.readUnsignedByte();
        if (nameLen <= 0 || nameLen > 255) {
            throw new IOException("Invalid single-file THOR filename length in " + displayName);
        }
        byte[] nameBytes = new byte[nameLen];
        raf.readFully(nameBytes);
        String name = decodeBest(nameBytes);
        // The data offset is simply wherever the name ended.
        long offset = raf.getFilePointer();
        validateEntryBounds(name, offset, compressed, actual);
        Entry entry = new Entry(name, false, offset, (int) compressed, (int) actual);
        addAliases(nameBytes, entry);
    }

    /**
     * Only the compressed range is checked against the file length; the real size is checked
     * later, when inflateExact compares it with the actual output.
     */
    private void validateEntryBounds(String name, long offset, long compressed, long actual)
            throws IOException {
        if (compressed < 0 || compressed > MAX_ENTRY_BYTES || actual < 0 || actual > MAX_ENTRY_BYTES) {
            throw new IOException("THOR entry is too large: " + name);
        }
        if (offset < 0 || offset + compressed > raf.length()) {
            throw new IOException("THOR entry points outside archive: " + name);
        }
    }

    /**
     * Registers the entry under the same name bytes decoded as UTF-8, MS949, EUC-KR and
     * ISO-8859-1, so a request in any of these spellings finds it. ISO-8859-1 never yields U+FFFD,
     * so a key is added unless the name is made only of slashes. A later entry with an equal key
     * takes that key over.
     */
    private void addAliases(byte[] nameBytes, Entry entry) {
        LinkedHashSet<String> aliases = new LinkedHashSet<>();
        addKey(aliases, new String(nameBytes, StandardCharsets.UTF_8));
        addKey(aliases, new String(nameBytes, MS949));
        addKey(aliases, new String(nameBytes, EUC_KR));
        addKey(aliases, new String(nameBytes, StandardCharsets.ISO_8859_1));
        if (aliases.isEmpty()) {
            addKey(aliases, entry.displayName);
        }
        for (String key : aliases) {
            entries.put(key, entry);
        }
    }

    /**
     * Reads and inflates every data entry into memory at once; removal entries get null data. The
     * HashSet keeps each Entry once although it sits under several keys.
     */
    public synchronized List<PatchEntry> materializeEntries() throws IOException {
        ArrayList<PatchEntry> list = new ArrayList<>();
        HashSet<Entry> seen = new HashSet<>();
        for (Entry entry : entries.values()) {
            if (!seen.add(entry)) {
                continue;
            }
            list.add(new PatchEntry(entry.displayName, entry.remove,
                    entry.remove ? null : readEntry(entry)));
        }
        return list;
    }

    /**
     * Tries the candidate spellings in the order candidates returns them; the first key present
     * decides, and a removal is reported without reading any bytes.
     */
    public synchronized Result lookup(String requestedName) throws IOException {
        for (String key : candidates(requestedName)) {
            Entry entry = entries.get(key);
            if (entry == null) {
                continue;
            }
            if (entry.remove) {
                return Result.remove();
            }
            return Result.data(readEntry(entry));
        }
        return Result.none();
    }

    /**
     * Matches against the entry's normalized name; a matching removal deletes that name from out
     * and a matching data entry adds it, so out accumulates across successive calls.
     */
    public synchronized void applySearch(Pattern pattern, Set<String> out) {
        HashSet<Entry> seen = new HashSet<>();
        for (Entry entry : entries.values()) {
            if (!seen.add(entry)) {
                continue;
            }
            String normalized = normalize(entry.displayName);
            if (pattern.matcher(normalized).find()) {
                if (entry.remove) {
                    out.remove(normalized);
                } else {
                    out.add(normalized);
                }
            }
        }
    }

    /**
     * Seeks the shared file pointer before reading, which is why every caller is synchronized. If
     * inflation fails but both sizes are equal, the bytes are taken as stored uncompressed: a
     * 100-byte entry recorded as 100/100 that is not a zlib stream comes back as its raw 100
     * bytes.
     */
    private byte[] readEntry(Entry entry) throws IOException {
        raf.seek(entry.offset);
        byte[] packed = new byte[entry.compressedSize];
        raf.readFully(packed);
        try {
            return inflateExact(packed, entry.realSize);
        } catch (IOException ex) {
            if (entry.compressedSize == entry.realSize) {
                return packed;
            }
            throw new IOException("Could not decompress THOR entry " + entry.displayName
                    + " in " + displayName, ex);
        }
    }

    private static byte[] inflateExact(byte[] packed, int expectedSize) throws IOException {
        // The initial capacity is clamped to 32 bytes to 1 MiB: an expected size of 10 starts at
        // 32 and one of 5 MiB starts at 1 MiB.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(32, Math.min(expectedSize, 1024 * 1024)));
        try (InflaterInputStream inflater = new InflaterInputStream(new ByteArrayInputStream(packed))) {
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = inflater.read(buffer)) > 0) {
                out.write(buffer, 0, read);
                // The limit is checked after each write, so output can pass it by up to one 16 KiB
                // chunk before the throw.
                if (out.size() > MAX_ENTRY_BYTES) {
                    throw new IOException("THOR decompressed entry exceeds safety limit.");
                }
            }
        }
        byte[] result = out.toByteArray();
        // Output must match the recorded real size exactly; a truncated or padded stream fails
        // here and reaches the stored-data fallback in readEntry.
        if (expectedSize >= 0 && result.length != expectedSize) {
            throw new IOException("THOR decompressed size mismatch: expected " + expectedSize
                    + ", got " + result.length);
        }
        return result;
    }

    /**
     * Inflates the file table, whose uncompressed size is not recorded, so only the cap is
     * enforced.
     */
    private static byte[] inflateUnknown(byte[] packed, int maxOutput) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(1024 * 1024, maxOutput));
        try (InflaterInputStream inflater = new InflaterInputStream(new ByteArrayInputStream(packed))) {
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = inflater.read(buffer)) > 0) {
                out.write(buffer, 0, read);
                if (out.size() > maxOutput) {
                    throw new IOException("THOR file table exceeds safety limit.");
                }
            }
        }
        return out.toByteArray();
    }

    /**
     * Little-endian: bytes 01 02 00 00 give 0x0201 = 513. Returning a long keeps values up to
     * 4,294,967,295 non-negative.
     */
    private static long readU32LE(DataInput in) throws IOException {
        return (long) in.readUnsignedByte()
                | ((long) in.readUnsignedByte() << 8)
                | ((long) in.readUnsignedByte() << 16)
                | ((long) in.readUnsignedByte() << 24);
    }

    private static int readU16LE(DataInput in) throws IOException {
        return in.readUnsignedByte() | (in.readUnsignedByte() << 8);
    }

    /**
     * Names without bytes at or above 0x80 are decoded byte for byte. Otherwise UTF-8 is kept when
     * it decodes without U+FFFD, and MS949 is used when it does not. Backslashes always become
     * slashes.
     */
    private static String decodeBest(byte[] bytes) {
        boolean has8 = false;
        for (byte b : bytes) {
            if ((b & 0x80) != 0) {
                has8 = true;
                break;
            }
        }
        if (!has8) {
            return new String(bytes, StandardCharsets.ISO_8859_1).replace('\\', '/');
        }
        String utf8 = new String(bytes, StandardCharsets.UTF_8);
        if (utf8.indexOf('\uFFFD') < 0) {
            return utf8.replace('\\', '/');
        }
        return new String(bytes, MS949).replace('\\', '/');
    }

    /**
     * Builds lookup keys in priority order: the request as given, its URL-decoded form, then its
     * chars re-encoded as ISO-8859-1 and windows-1252 and read back as MS949 and EUC-KR. This
     * recovers Korean names that were earlier decoded as single-byte text. A malformed percent
     * escape makes URLDecoder throw, and that candidate is skipped.
     */
    private static LinkedHashSet<String> candidates(String input) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        if (input == null) {
            return out;
        }
        addKey(out, input);
        try {
            addKey(out, URLDecoder.decode(input, StandardCharsets.UTF_8.name()));
        } catch (Exception ignored) {
        }
        for (Charset charset : new Charset[]{StandardCharsets.ISO_8859_1, CP1252}) {
            try {
                byte[] raw = input.getBytes(charset);
                addKey(out, new String(raw, MS949));
                addKey(out, new String(raw, EUC_KR));
            } catch (Exception ignored) {
            }
        }
        return out;
    }

    /**
     * Empty keys and keys containing U+FFFD are dropped, so a failed decoding never becomes a key.
     */
    private static void addKey(Set<String> out, String value) {
        String normalized = normalize(value);
        if (!normalized.isEmpty() && normalized.indexOf('\uFFFD') < 0) {
            out.add(normalized);
        }
    }

    /**
     * For example, "\\Data\\Sprite.SPR" becomes "data/sprite.spr". Locale.ROOT keeps the case
     * mapping independent of the device locale, which matters for letters such as the Turkish
     * dotted and dotless i.
     */
    private static String normalize(String value) {
        if (value == null) {
            return "";
        }
        String s = value.replace('\\', '/');
        s = s.replaceFirst("^/+", "");
        return s.toLowerCase(Locale.ROOT);
    }

    /**
     * Returns the text after the last slash or backslash, so "a\\b\\c.grf" gives "c.grf".
     */
    private static String baseName(String value) {
        if (value == null) {
            return "";
        }
        String s = value.replace('\\', '/').trim();
        int slash = s.lastIndexOf('/');
        return slash >= 0 ? s.substring(slash + 1) : s;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getTargetGrf() {
        return targetGrf;
    }

    public String getEmbeddedTargetGrf() {
        return embeddedTargetGrf;
    }

    /**
     * Does nothing for filesystem-mode archives. A GRF-mode archive is refused if any entry is a
     * removal; otherwise, after this call, isGrfMerge returns false and isFilesystemPatch returns
     * true.
     */
    public void useDataFallback() throws IOException {
        if (mergeMode != MERGE_GRF) {
            return;
        }
        for (Entry entry : entries.values()) {
            if (entry.remove) {
                throw new IOException("THOR " + displayName
                        + " includes delete entries; cannot safely fallback to data/ without a target GRF.");
            }
        }
        fallbackToData = true;
    }

    public boolean usesDataFallback() {
        return fallbackToData;
    }

    public boolean isGrfMerge() {
        return mergeMode == MERGE_GRF && !fallbackToData;
    }

    public boolean isFilesystemPatch() {
        return mergeMode == MERGE_FILESYSTEM || fallbackToData;
    }

    /**
     * Counts distinct Entry objects rather than alias keys, so an entry stored under three
     * spellings counts once.
     */
    public int size() {
        return new HashSet<>(entries.values()).size();
    }

    public File getFile() {
        return file;
    }

    /**
     * Errors on close are swallowed; the constructor already closes the file when it rejects it.
     */
    @Override
    public synchronized void close() {
        try {
            raf.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Relies on identity equality, which the deduplicating HashSets in materializeEntries,
     * applySearch and size depend on.
     */
    private static final class Entry {
        final String displayName;
        final boolean remove;
        final long offset;
        final int compressedSize;
        final int realSize;

        Entry(String displayName, boolean remove, long offset, int compressedSize, int realSize) {
            this.displayName = displayName;
            this.remove = remove;
            this.offset = offset;
            this.compressedSize = compressedSize;
            this.realSize = realSize;
        }
    }

    /**
     * Holds one entry's name, its removal flag, and its bytes, which are null for removals.
     */
    public static final class PatchEntry {
        public final String name;
        public final boolean remove;
        public final byte[] data;

        PatchEntry(String name, boolean remove, byte[] data) {
            this.name = name;
            this.remove = remove;
            this.data = data;
        }
    }

    /**
     * data is non-null only when kind is RESULT_DATA.
     */
    public static final class Result {
        public final int kind;
        public final byte[] data;

        private Result(int kind, byte[] data) {
            this.kind = kind;
            this.data = data;
        }

        public static Result none() {
            return new Result(RESULT_NONE, null);
        }

        public static Result remove() {
            return new Result(RESULT_REMOVE, null);
        }

        public static Result data(byte[] data) {
            return new Result(RESULT_DATA, data);
        }
    }
}
