/*
 * Builds compressed archive files on disk for the tests. grf writes a GRF whose entry table and
 * entry data are each zlib-deflated. thor writes a patch whose entry is inlined after the header
 * (single), or whose entries are deflated data followed by a deflated table of absolute offsets
 * (multi). Both take path/text pairs, encode each text as UTF-8 and write every number
 * little-endian through le. sha256 gives the hex digest that the tests compare files by.
 */
package com.galretra.android;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.DeflaterOutputStream;

/** Writes the GRF and THOR files that the tests read (and, once, stubs/grf/sample.grf). */
final class GrfFixtures {
    static final int FLAG_FILE = 0x01;
    static final int FLAG_ENCRYPTED = 0x02;

    private GrfFixtures() {
    }

    /** A GRF of version 0x200 or 0x300 whose entries, all with the given flags, hold the given texts. */
    static File grf(File file, int version, int flags, String... pathsAndTexts) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        // pathsAndTexts must hold pairs, path then text; an odd count throws
        // ArrayIndexOutOfBoundsException when i + 1 is read.
        for (int i = 0; i < pathsAndTexts.length; i += 2) {
            byte[] data = pathsAndTexts[i + 1].getBytes(StandardCharsets.UTF_8);
            byte[] packed = deflate(data);
            // Each table row holds the NUL-terminated path, the packed length twice, the plain
            // length, the flags byte, then the entry's offset into the body.
            table.write(pathsAndTexts[i].getBytes(StandardCharsets.UTF_8));
            table.write(0);
            le(table, packed.length, 4);
            le(table, packed.length, 4);
            le(table, data.length, 4);
            table.write(flags);
            // The offset is read before body.write, so it is where this entry's packed bytes
            // start: 0 for the first entry, then the sum of the earlier packed lengths.
            le(table, body.size(), version == 0x300 ? 8 : 4);
            body.write(packed);
        }
        int count = pathsAndTexts.length / 2;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The 15-byte signature and 15 zero bytes, then 16 more header bytes in either version, so
        // the body always starts at byte 46.
        out.write("Master of Magic".getBytes(StandardCharsets.ISO_8859_1));
        out.write(new byte[15]);
        // The table position is written as body.size(), relative to the end of the header; version
        // 0x200 stores the entry count plus 7, so two entries give 9.
        if (version == 0x300) {
            le(out, body.size(), 8);
            le(out, count, 4);
        } else {
            le(out, body.size(), 4);
            le(out, 0, 4);
            le(out, count + 7, 4);
        }
        le(out, version, 4);
        body.writeTo(out);
        if (version == 0x300) le(out, 0, 4);
        byte[] packedTable = deflate(table.toByteArray());
        // The table is stored as its packed size, its plain size, then the deflated table.
        le(out, packedTable.length, 4);
        le(out, table.size(), 4);
        out.write(packedTable);
        Files.write(file.toPath(), out.toByteArray());
        return file;
    }

    /**
     * A THOR patch (merge mode 0 filesystem, 1 GRF) for the given target GRF, in a multi container,
     * or a single one for one entry. An entry whose text is null is a removal.
     */
    static File thor(File file, int mergeMode, String target, boolean single, String... pathsAndTexts) throws IOException {
        // The header is the 24-byte signature, the merge mode byte, the entry count, the container
        // kind (0x21 single, 0x30 multi) and the length-prefixed target, 32 bytes plus the
        // target's length.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("ASSF (C) 2007 Aeomin DEV".getBytes(StandardCharsets.ISO_8859_1));
        out.write(mergeMode);
        // The count is the number of pairs even for a single container, which writes only the
        // first pair.
        le(out, pathsAndTexts.length / 2, 4);
        le(out, single ? 0x21 : 0x30, 2);
        // write(int) keeps only the low 8 bits, so lengths must stay under 256, and a char count
        // equals the UTF-8 byte count only for ASCII names.
        out.write(target.length());
        out.write(target.getBytes(StandardCharsets.ISO_8859_1));
        if (single) {
            // A single container has no removal: a null first text throws NullPointerException
            // here.
            byte[] data = pathsAndTexts[1].getBytes(StandardCharsets.UTF_8);
            byte[] packed = deflate(data);
            out.write(0);
            le(out, packed.length, 4);
            le(out, data.length, 4);
            out.write(pathsAndTexts[0].length());
            out.write(pathsAndTexts[0].getBytes(StandardCharsets.UTF_8));
            out.write(packed);
        } else {
            // The body follows the header and the two 4-byte table fields written below, so with
            // target "" it starts at 32 + 8 = 40, and with "rdata.grf" at 49.
            int dataStart = out.size() + 8;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            ByteArrayOutputStream table = new ByteArrayOutputStream();
            for (int i = 0; i < pathsAndTexts.length; i += 2) {
                table.write(pathsAndTexts[i].length());
                table.write(pathsAndTexts[i].getBytes(StandardCharsets.UTF_8));
                // The byte after each path is 1 for a removal, which gets no offset or sizes, and
                // 0 otherwise.
                table.write(pathsAndTexts[i + 1] == null ? 1 : 0);
                if (pathsAndTexts[i + 1] == null) continue;
                byte[] data = pathsAndTexts[i + 1].getBytes(StandardCharsets.UTF_8);
                byte[] packed = deflate(data);
                // These offsets are absolute in the file, unlike the body-relative offsets in grf.
                le(table, dataStart + body.size(), 4);
                le(table, packed.length, 4);
                le(table, data.length, 4);
                body.write(packed);
            }
            byte[] packedTable = deflate(table.toByteArray());
            le(out, packedTable.length, 4);
            le(out, dataStart + body.size(), 4);
            body.writeTo(out);
            out.write(packedTable);
        }
        Files.write(file.toPath(), out.toByteArray());
        return file;
    }

    static byte[] deflate(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the stream finishes the deflate data; reading out before the close would miss
        // its final bytes.
        try (DeflaterOutputStream z = new DeflaterOutputStream(out)) {
            z.write(data);
        }
        return out.toByteArray();
    }

    /**
     * Writes the low `bytes` bytes of value, least significant first: (0x0102, 2) gives 02 01, and
     * higher bytes are dropped.
     */
    static void le(ByteArrayOutputStream out, long value, int bytes) {
        for (int i = 0; i < bytes; i++) out.write((int) (value >>> (8 * i)) & 0xff);
    }

    static String sha256(File file) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()))) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }
}
