/*
 * Holds a saved copy of balancer entries with the game version and mod list they were made with,
 * and writes it to disk as JSON through Gson, plain or gzipped. Both writers go through a sibling
 * ".tmp" file that is then moved over the target. Both loaders reject a null entry list or a
 * format newer than FORMAT, and rewrap JSON errors as IOException. fingerprint reduces a mod map
 * to a short, order-independent text built from SyncCodec.hash.
 */
package com.eltelio.gearbalancer.core;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * A saved copy of the balancer settings, stored as JSON either plain or gzipped.
 */
public final class Snapshot {
    /**
     * Loading refuses any file whose stored format is larger than this number.
     */
    public static final int FORMAT = 1;
    private static final Gson GSON = new Gson();

    public int format = FORMAT;
    public String name = "";
    public String created = "";
    /** Minecraft version it was made on. */
    public String minecraft = "";
    /** Mod ids and versions. */
    public Map<String, String> mods = new TreeMap<>();
    public List<Entry> entries = new ArrayList<>();

    /** A short hash of every mod id and its version, in sorted order. */
    public static String fingerprint(final Map<String, String> mods) {
        final StringBuilder text = new StringBuilder();
        // Copying into a TreeMap sorts by mod id, so the same mods in any map order give the same
        // text and the same fingerprint.
        for (final Map.Entry<String, String> mod : new TreeMap<>(mods).entrySet()) {
            text.append(mod.getKey()).append('=').append(mod.getValue()).append('\n');
        }
        // Keeps the first 24 hex characters of the SHA-256, that is 96 of its 256 bits.
        return SyncCodec.hash(text.toString().getBytes(StandardCharsets.UTF_8)).substring(0, 24);
    }

    public void save(final Path file) throws IOException {
        // The target path needs a parent directory; it is created when absent.
        Files.createDirectories(file.getParent());
        // The JSON goes to the temporary file first, so the target is replaced only after writing
        // and closing succeed; an exception leaves the previous file untouched.
        final Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        try (Writer out = Files.newBufferedWriter(temporary, StandardCharsets.UTF_8)) {
            GSON.toJson(this, out);
        }
        Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
    }

    /** Same as {@link #save}, gzipped. */
    public void saveGzip(final Path file) throws IOException {
        Files.createDirectories(file.getParent());
        final Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        // The try block closes the writer, which finishes the gzip stream and its trailer before
        // the move below.
        try (Writer out = new OutputStreamWriter(new GZIPOutputStream(
                Files.newOutputStream(temporary)), StandardCharsets.UTF_8)) {
            GSON.toJson(this, out);
        }
        Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
    }

    public static Snapshot loadGzip(final Path file) throws IOException {
        try (InputStream raw = Files.newInputStream(file);
                Reader in = new InputStreamReader(new GZIPInputStream(raw), StandardCharsets.UTF_8)) {
            // A non-gzip file fails in GZIPInputStream with an IOException; bad JSON inside fails
            // as JsonParseException and is rewrapped below.
            return checked(GSON.fromJson(in, Snapshot.class));
        } catch (final JsonParseException e) {
            throw new IOException("Not a snapshot: " + e.getMessage(), e);
        }
    }

    private static Snapshot checked(final Snapshot snapshot) throws IOException {
        // Gson returns null when the stream holds no JSON, and entries can come out null when the
        // document sets it so.
        if (snapshot == null || snapshot.entries == null) throw new IOException("Empty snapshot");
        if (snapshot.format > Snapshot.FORMAT) throw new IOException("Made by a newer version");
        return snapshot;
    }

    /** Rejects empty files and files written by a newer format. */
    public static Snapshot load(final Path file) throws IOException {
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            final Snapshot snapshot = GSON.fromJson(in, Snapshot.class);
            // Same two checks as checked, applied to the plain JSON file.
            if (snapshot == null || snapshot.entries == null) throw new IOException("Empty snapshot");
            if (snapshot.format > FORMAT) throw new IOException("Made by a newer version");
            return snapshot;
        } catch (final JsonParseException e) {
            throw new IOException("Not a snapshot: " + e.getMessage(), e);
        }
    }
}
