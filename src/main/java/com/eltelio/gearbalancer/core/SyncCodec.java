/*
 * Serialises a map of file name to text into one gzipped payload, splits it into chunks for
 * sending, and on the receiving side reassembles the chunks and unpacks the map. pack and unpack
 * share one layout: a count, then length-prefixed UTF-8 name and text pairs. hash gives lowercase
 * SHA-256 hex, and Assembler accepts the joined bytes only when they hash to the value announced
 * with the transfer. Size limits are passed in by the caller, for example MOST_BYTES or
 * MOST_EDIT_BYTES.
 */
package com.eltelio.gearbalancer.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Packs synced rules for the wire and takes them apart again. Kept free of Minecraft. */
public final class SyncCodec {

    private SyncCodec() {
    }

    /** Largest unpacked rule payload accepted. */
    public static final int MOST_BYTES = 64 << 20;

    /**
     * Only lowercase letters, digits, underscore, dot and hyphen before ".json", at most 80 of
     * them, so a name holds no path separators.
     */
    private static final Pattern FILE_NAME = Pattern.compile("[a-z0-9_.-]{1,80}\\.json");

    /** Largest unpacked edit payload accepted, and the chunk size it is sent in. */
    public static final int MOST_EDIT_BYTES = 4 << 20;
    public static final int EDIT_CHUNK = 16_000;

    /** Chunk size for rule payloads. */
    public static final int CHUNK = 200_000;

    /** Whether a file name is a plain lowercase JSON file name that does not start with a dot. */
    public static boolean safeName(final String name) {
        // The pattern alone would accept names such as "..json" or ".a.json"; the second test
        // rules out the leading dot.
        return FILE_NAME.matcher(name).matches() && !name.startsWith(".");
    }

    /** Gzips the files, sorted by name, as a count followed by length-prefixed name/text pairs. */
    public static byte[] pack(final Map<String, String> files) {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(bytes))) {
                // Sorting by name makes the packed order independent of the caller's map order.
                final Map<String, String> sorted = new TreeMap<>(files);
                out.writeInt(sorted.size());
                for (final Map.Entry<String, String> file : sorted.entrySet()) {
                    write(out, file.getKey());
                    write(out, file.getValue());
                }
            }
            // Taken only after the try closes the stream, because the gzip trailer is written on
            // close.
            return bytes.toByteArray();
        } catch (final IOException impossible) {
            // A byte array stream does not fail on write, so an IOException here is turned into an
            // unchecked error.
            throw new IllegalStateException(impossible);
        }
    }

    private static void write(final DataOutputStream out, final String text) throws IOException {
        final byte[] data = text.getBytes(StandardCharsets.UTF_8);
        // The prefix is the UTF-8 byte length, not the character count, so read can allocate the
        // exact array.
        out.writeInt(data.length);
        out.write(data);
    }

    /** Throws on a corrupt stream, a bad count or length, or a payload larger than {@code most}. */
    public static Map<String, String> unpack(final byte[] packed, final int most) throws IOException {
        final Map<String, String> out = new TreeMap<>();
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(
                new ByteArrayInputStream(packed)))) {
            final int count = in.readInt();
            // A negative count or one above 10,000 is rejected before any entry is read.
            if (count < 0 || count > 10_000) throw new IOException("Bad file count " + count);
            long total = 0;
            for (int index = 0; index < count; index++) {
                // Each length is checked against most before its array is allocated, then the
                // running total is checked across all entries.
                final String name = read(in, most);
                final String text = read(in, most);
                // The total counts decoded characters; a name that appears twice keeps only its
                // later text in the map.
                total += name.length() + text.length();
                if (total > most) throw new IOException("Too large");
                out.put(name, text);
            }
        }
        return out;
    }

    private static String read(final DataInputStream in, final int most) throws IOException {
        final int length = in.readInt();
        if (length < 0 || length > most) throw new IOException("Bad length " + length);
        final byte[] data = new byte[length];
        // readFully throws EOFException when the stream ends before length bytes arrive.
        in.readFully(data);
        return new String(data, StandardCharsets.UTF_8);
    }

    /** Lowercase hex SHA-256 of the data. */
    public static String hash(final byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (final NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /** Whether a string is the kind of thing {@link #hash} makes. */
    public static boolean isHash(final String text) {
        // Exactly 64 lowercase hex digits, the length HexFormat gives a 32-byte SHA-256 digest;
        // uppercase digits are rejected.
        if (text == null || text.length() != 64) return false;
        for (int at = 0; at < text.length(); at++) {
            final char c = text.charAt(at);
            if (!(c >= '0' && c <= '9') && !(c >= 'a' && c <= 'f')) return false;
        }
        return true;
    }

    public static List<byte[]> split(final byte[] data, final int size) {
        final List<byte[]> out = new ArrayList<>();
        // Example: 450,000 bytes with size 200,000 give chunks of 200,000, 200,000 and 50,000.
        // size must be positive.
        for (int at = 0; at < data.length; at += size) {
            out.add(Arrays.copyOfRange(data, at, Math.min(data.length, at + size)));
        }
        if (out.isEmpty()) {
            // An empty payload is still sent as one empty chunk.
            out.add(new byte[0]);
        }
        return out;
    }

    /** Collects the chunks of one transfer. Any contradicting chunk breaks it for good; the hash
     *  decides whether the joined data is whole. */
    public static final class Assembler {
        private final String hash;
        private final byte[][] parts;
        private final int most;
        /**
         * The time passed in at creation, only returned by started; the class does not read it
         * itself.
         */
        private final long started;
        private int received;
        /**
         * Running sum of accepted chunk lengths, checked against most on every add.
         */
        private long bytes;
        private boolean broken;

        public Assembler(final String hash, final int count, final int most, final long now) {
            this.hash = hash;
            // A count larger than the byte limit could need is rejected up front.
            final boolean bad = count <= 0 || count > most / 1024 + 1;
            this.parts = new byte[bad ? 0 : count][];
            this.most = most;
            this.started = now;
            this.broken = bad;
        }

        public String hash() {
            return hash;
        }

        public long started() {
            return started;
        }

        /** @return true when the chunk was accepted. */
        public boolean add(final int index, final int count, final byte[] data) {
            if (broken) return false;
            // The count must equal the one given at construction, the index must be in range, and
            // each index may arrive once.
            if (count != parts.length || index < 0 || index >= parts.length || parts[index] != null) {
                broken = true;
                return false;
            }
            bytes += data.length;
            if (bytes > most) {
                broken = true;
                return false;
            }
            parts[index] = data;
            received++;
            return true;
        }

        public boolean broken() {
            return broken;
        }

        public boolean complete() {
            return !broken && received == parts.length;
        }

        /** @throws IOException when {@code complete()} is false or the hash does not match. */
        public byte[] join() throws IOException {
            if (!complete()) throw new IOException("Missing chunks: " + received + " of " + parts.length);
            // bytes never exceeds most, an int, so the cast holds.
            final ByteArrayOutputStream out = new ByteArrayOutputStream((int) bytes);
            // Parts are joined in index order, whatever order they arrived in, before the hash is
            // compared.
            for (final byte[] part : parts) out.write(part);
            final byte[] data = out.toByteArray();
            if (!SyncCodec.hash(data).equals(hash)) throw new IOException("The rules did not arrive whole");
            return data;
        }
    }
}
