/*
 * Merges patch entries from THOR archives into a GRF 2.0 archive on disk and returns how many
 * entries were added, replaced or removed. apply checks the magic text and version, then
 * buildAtomic parses the zlib-compressed index into an ordered map keyed by normalized path. Patch
 * entries are applied to that map. The map is then streamed into a temporary file: kept payloads
 * are copied byte for byte, new payloads are deflated, and a fresh index and header are written.
 * The temporary file replaces the target through a backup rename.
 */
package com.galretra.android.grf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Applies THOR GRF-merge entries to a GRF 2.0 archive: retained entry payloads are
 * copied into a temporary file, added or replaced payloads are deflated, the zlib
 * index and header are rebuilt, and the result replaces the target via a backup rename.
 */
public final class GrfPatchWriter {
    /**
     * Size of the fixed header; every offset stored in the header and in index entries is relative
     * to its end.
     */
    private static final int HEADER = 46;
    private static final Charset MS949 = Charset.forName("MS949");

    private GrfPatchWriter() { }

    /**
     * Reads an unsigned little-endian 32-bit value, widened to long so values above 2^31 stay
     * positive.
     */
    private static long u32(byte[] b, int o) {
        return (b[o] & 0xFFL) | ((b[o + 1] & 0xFFL) << 8)
                | ((b[o + 2] & 0xFFL) << 16) | ((b[o + 3] & 0xFFL) << 24);
    }

    private static void put32(byte[] b, int o, long v) {
        for (int i = 0; i < 4; i++) b[o + i] = (byte) (v >> (8 * i));
    }

    private static void write32(OutputStream out, long v) throws IOException {
        for (int i = 0; i < 4; i++) out.write((int) (v >> (8 * i)) & 0xFF);
    }

    private static void write32(RandomAccessFile out, long v) throws IOException {
        for (int i = 0; i < 4; i++) out.write((int) (v >> (8 * i)) & 0xFF);
    }

    private static String key(String path) {
        if (path == null) return "";
        String p = path.replace('\\', '/').replaceFirst("^/+", "");
        // Normalized lookup key: "\\root\\Data\\Foo.BMP" becomes "/root/Data/Foo.BMP", then
        // "root/Data/Foo.BMP", then "Data/Foo.BMP", and finally "data/foo.bmp".
        return (p.regionMatches(true, 0, "root/", 0, 5) ? p.substring(5) : p).toLowerCase(Locale.ROOT);
    }

    /**
     * One index entry: pack, aligned and real are sizes, and offset is relative to the header end.
     * A non-null replacement marks a payload that must be deflated at write time.
     */
    private static final class Rec {
        byte[] name; int pack; int aligned; int real; int type; long offset; byte[] replacement;
        Rec(byte[] name, int pack, int aligned, int real, int type, long offset) {
            this.name = name; this.pack = pack; this.aligned = aligned; this.real = real; this.type = type; this.offset = offset;
        }
    }

    private static byte[] inflate(byte[] input, int outputHint) throws IOException {
        // The starting capacity is bounded by both the declared size and the compressed length, so
        // a huge declared size does not allocate up front.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(32, Math.min(outputHint, input.length)));
        try (InflaterInputStream z = new InflaterInputStream(new ByteArrayInputStream(input))) {
            byte[] buf = new byte[16 * 1024];
            for (int n; (n = z.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                // Stops as soon as the output grows past the declared raw length instead of
                // inflating unbounded data.
                if (out.size() > outputHint) throw new IOException("GRF index exceeds its declared size");
            }
        }
        return out.toByteArray();
    }

    private static byte[] deflate(byte[] input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(out)) { z.write(input); }
        return out.toByteArray();
    }

    private static byte[] readFully(RandomAccessFile raf, long offset, int length) throws IOException {
        byte[] out = new byte[length];
        raf.seek(offset); raf.readFully(out); return out;
    }

    /**
     * Rejects anything except a "Master of Magic" header whose version field at byte 42 is 0x200,
     * before any temporary file is touched.
     */
    public static int apply(File target, List<ThorArchive> thorArchives) throws IOException {
        if (target == null || !target.isFile()) throw new FileNotFoundException("Target GRF not found: " + target);
        try (RandomAccessFile probe = new RandomAccessFile(target, "r")) {
            byte[] header = readFully(probe, 0, HEADER);
            if (!"Master of Magic".equals(new String(header, 0, 15, StandardCharsets.ISO_8859_1))
                    || u32(header, 42) != 0x200L) throw new IOException("Physical THOR merge requires GRF 2.0: " + target.getName());
        }
        File tmp = new File(target.getAbsolutePath() + ".galretra-patch.tmp");
        File bak = new File(target.getAbsolutePath() + ".galretra-patch.bak");
        // A leftover temporary file from an earlier run is discarded before the rebuild starts.
        if (tmp.exists()) tmp.delete();
        return buildAtomic(target, thorArchives, tmp, bak);
    }

    private static int buildAtomic(File target, List<ThorArchive> thorArchives,
                                   File tmp, File bak) throws IOException {
        int changed = 0;
        try (RandomAccessFile in = new RandomAccessFile(target, "r")) {
            byte[] header = readFully(in, 0, HEADER);
            long realCount = u32(header, 34);
            // The field at byte 38 stores the entry count plus realCount plus 7. For example, 107
            // with realCount 0 gives 100 entries.
            long seedCount = u32(header, 38) - realCount - 7L;
            long indexOffset = u32(header, 30);
            long fileLen = in.length();
            byte[] idxHeader = readFully(in, HEADER + indexOffset, 8);
            long zLen = u32(idxHeader, 0), rawLen = u32(idxHeader, 4);
            // The compressed index must fit between its 8-byte length prefix and the end of the
            // file. Both lengths must also fit in an int array.
            if (zLen > fileLen - HEADER - 8 - indexOffset || zLen > Integer.MAX_VALUE || rawLen > Integer.MAX_VALUE)
                throw new IOException("Corrupt GRF index: " + target.getName());
            byte[] table = inflate(readFully(in, HEADER + 8 + indexOffset, (int) zLen),
                    (int) rawLen);
            LinkedHashMap<String, Rec> map = new LinkedHashMap<>();
            int p = 0;
            // Parsing stops at the declared count or at the end of the inflated table. If a key
            // repeats, the later entry replaces the earlier one but keeps the earlier map
            // position.
            for (long i = 0; i < seedCount && p < table.length; i++) {
                int e = p; while (e < table.length && table[e] != 0) e++;
                // The NUL at e plus the 17 following field bytes must lie inside the table.
                if (e + 18 > table.length) throw new IOException("Corrupt GRF index: " + target.getName());
                byte[] name = Arrays.copyOfRange(table, p, e);
                map.put(key(new String(name, MS949)), new Rec(name, (int) u32(table, e + 1),
                        (int) u32(table, e + 5), (int) u32(table, e + 9),
                        table[e + 13] & 0xFF, u32(table, e + 14)));
                // entry: NUL-terminated name, then 17 bytes of sizes, type and offset
                p = e + 18;
            }
            for (ThorArchive ta : thorArchives) {
                // Only GRF-merge archives whose target name matches this file, ignoring case, are
                // applied, in list order.
                if (!ta.isGrfMerge() || !ta.getTargetGrf().equalsIgnoreCase(target.getName())) continue;
                for (ThorArchive.PatchEntry pe : ta.materializeEntries()) {
                    String k = key(pe.name); if (k.isEmpty()) continue;
                    if (pe.remove) {
                        // A removal counts as a change only when the key was present.
                        if (map.remove(k) != null) changed++; continue;
                    }
                    String cleanName = pe.name.replace('\\', '/').replaceFirst("^/+", "");
                    if (cleanName.regionMatches(true, 0, "root/", 0, 5)) cleanName = cleanName.substring(5);
                    // Sizes here are placeholders that are filled in after deflating. Replacing an
                    // existing key keeps that entry's position in the output order.
                    Rec rec = new Rec(cleanName.getBytes(MS949), 0, 0, pe.data.length, 1, 0);
                    rec.replacement = pe.data; map.put(k, rec); changed++;
                }
            }
            // With nothing changed, no temporary file is written and the target is left as is.
            if (changed == 0) return 0;
            try (RandomAccessFile out = new RandomAccessFile(tmp, "rw")) {
                // The header is written now only to reserve its 46 bytes. It is rewritten at the
                // end, once the new index offset is known.
                out.setLength(0); out.write(header);
                for (Rec r : map.values()) {
                    long src = r.offset; r.offset = out.getFilePointer() - HEADER;
                    if (r.replacement != null) {
                        byte[] z = deflate(r.replacement); r.pack = r.aligned = z.length;
                        r.real = r.replacement.length; r.type = 1; out.write(z);
                    } else {
                        if (r.aligned < 0 || (r.aligned > 0 && HEADER + src + r.aligned > fileLen))
                            throw new IOException("Corrupt GRF entry: " + target.getName());
                        // Kept entries are copied as their stored aligned bytes without
                        // recompression, so pack, real and type stay valid.
                        out.write(readFully(in, HEADER + src, r.aligned));
                    }
                }
                ByteArrayOutputStream raw = new ByteArrayOutputStream();
                for (Rec r : map.values()) {
                    // Entry layout matches what the parse loop reads: name, NUL, three sizes, one
                    // type byte, offset.
                    raw.write(r.name); raw.write(0); write32(raw, r.pack); write32(raw, r.aligned);
                    write32(raw, r.real); raw.write(r.type); write32(raw, r.offset);
                }
                byte[] rawIndex = raw.toByteArray(), zIndex = deflate(rawIndex);
                long newIndex = out.getFilePointer() - HEADER;
                // The index block is the compressed length, the raw length, then the zlib data.
                write32(out, zIndex.length); write32(out, rawIndex.length); out.write(zIndex);
                // This stores the inverse of the count derivation, so realCount survives the
                // rewrite.
                put32(header, 30, newIndex); put32(header, 38, map.size() + realCount + 7L);
                out.seek(0); out.write(header); out.getFD().sync();
            }
        }
        if (bak.exists() && !bak.delete()) throw new IOException("Cannot replace old GRF backup: " + bak.getName());
        // The original is moved aside first so it can be restored if the new file cannot take its
        // name.
        if (!target.renameTo(bak)) throw new IOException("Cannot create GRF backup: " + target.getName());
        if (!tmp.renameTo(target)) { bak.renameTo(target); throw new IOException("Cannot activate patched GRF: " + target.getName()); }
        // If the backup cannot be deleted now, it is scheduled for deletion at JVM exit.
        if (!bak.delete()) bak.deleteOnExit(); return changed;
    }
}
