/*
 * Records the outcome of comparing expected and actual modifier values on worn items, grouped by
 * item key, and converts the record to and from JSON with Gson. The string constants are the
 * values stored in Row.result.
 */
package com.eltelio.gearbalancer.core;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * What a check of the equipped set wrote down, per item.
 */
public final class Worn {
    public static final String MATCH = "match";
    public static final String MISMATCH = "mismatch";
    public static final String EXTRA = "extra";
    public static final String GONE = "gone";
    /** The player does not have the attribute. */
    public static final String LACKS = "player_lacks_attribute";
    public static final String ERROR = "error";

    /** One checked modifier line. */
    public static final class Row {
        public String slot = "";
        public String attribute = "";
        public double expected;
        public double actual;
        public double before;
        public String result = "";

        public Row() {
        }

        public Row(final String slot, final String attribute, final double expected, final double actual,
                    final double before, final String result) {
            this.slot = slot;
            this.attribute = attribute;
            this.expected = expected;
            this.actual = actual;
            this.before = before;
            this.result = result;
        }
    }

    private static final Gson GSON = new Gson();

    public int format = 1;
    public String fingerprint = "";
    public String created = "";
    public boolean complete;
    /**
     * The TreeMap keeps items sorted by key, also in the written JSON.
     */
    public Map<String, List<Row>> items = new TreeMap<>();

    public static Worn read(final String json) {
        final Worn worn = GSON.fromJson(json, Worn.class);
        // Gson returns null for empty input; an empty record is returned instead.
        if (worn == null) return new Worn();
        // A document that sets items to null gets an empty map, so callers can use items without a
        // null check.
        if (worn.items == null) worn.items = new TreeMap<>();
        return worn;
    }

    public String write() {
        return GSON.toJson(this);
    }

    public void add(final String item, final Row row) {
        // Rows are kept in call order per item; the first row for an item creates its list.
        this.items.computeIfAbsent(item, k -> new ArrayList<>()).add(row);
    }

    public List<Row> rows(final String item) {
        // For an unknown item the returned empty list is immutable and not stored in items; new
        // rows go through add.
        return this.items.getOrDefault(item, List.of());
    }
}
