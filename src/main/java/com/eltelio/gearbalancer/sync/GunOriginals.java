/*
 * Stores, per id, a table of named numbers as JSON text. write turns a nested map into JSON and
 * read parses it back. received replaces a shared table with the parsed result, remote looks
 * entries up by id, and clear empties the table again.
 */
package com.eltelio.gearbalancer.sync;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

public final class GunOriginals {
    private static final Gson GSON = new Gson();
    /**
     * The field is replaced whole with an immutable map and never changed in place, so a reader
     * sees either the old table or the new one.
     */
    private static volatile Map<String, Map<String, Double>> remote = Map.of();

    private GunOriginals() {}

    public static String write(Map<String, Map<String, Double>> guns) {
        return GSON.toJson(guns);
    }

    public static Map<String, Map<String, Double>> read(String json) {
        try {
            Type type = new TypeToken<Map<String, Map<String, Double>>>() {}.getType();
            Map<String, Map<String, Double>> out = GSON.fromJson(json, type);
            // Gson returns null for empty input. Both that case and malformed JSON become an empty
            // map, so read never returns null.
            return out == null ? Map.of() : Map.copyOf(out);
        } catch (JsonParseException ignored) {
            return Map.of();
        }
    }

    public static void received(String json) {
        remote = read(json);
    }

    public static Map<String, Double> remote(String id) {
        // Returns null when the id has no entry, including after clear.
        return remote.get(id);
    }

    public static void clear() {
        remote = Map.of();
    }
}
