/*
 * Defines the item sheet's columns, its sorting, its CSV export and the compare view's helpers
 * over Entry values. Text columns read through text, and any other column is a stat key read as a
 * Stat. shown prints a stat blank when the entry lacks it, "?" when it can't be read, and
 * otherwise as a number. The same rendering drives the table cells, the CSV and the differs check.
 */
package com.eltelio.gearbalancer.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The sheet's own fields — its columns, its ordering and its spreadsheet
 * export — with no Minecraft in sight.
 */
public final class Sheet {
    private Sheet() {}

    /** The text columns a sheet can carry. */
    public static final String
        NAME = "name", MOD = "mod", KIND = "kind", TIER = "tier",
        SLOT = "slot", MARKS = "marks", ID = "id";

    /** Every text column. */
    public static final List<String> TEXT = List.of(NAME, MOD, KIND, TIER, SLOT, MARKS, ID);

    /** Whether a column is a text field rather than a stat. */
    public static boolean isText(String column) {
        // Any column not listed here is treated as a stat key.
        return TEXT.contains(column);
    }

    /** An entry's value under a text column, joined when it has several. */
    public static String text(Entry entry, String column, Notes notes) {
        return switch (column) {
            case NAME -> entry.name;
            case MOD -> entry.modLabel();
            case KIND -> String.join(" ", entry.liveKinds);
            case TIER -> notes.tier(entry);
            case SLOT -> String.join(" ", entry.slots());
            case MARKS -> String.join(" ", Marks.facts(entry.liveMarks));
            case ID -> entry.key();
            default -> "";
        };
    }

    /** Every stat attribute the entries carry, sorted ascending. */
    public static Set<String> statKeys(java.util.Collection<Entry> entries) {
        // A TreeSet removes duplicates and sorts in natural string order.
        Set<String> keys = new TreeSet<>();
        for (Entry entry : entries) keys.addAll(entry.stats.keySet());
        return keys;
    }

    /**
     * The sheet's ordering for one column. Text sorts on its joined value; a
     * missing value always sinks, in either direction; and ties fall back to
     * name order, then key.
     */
    public static Comparator<Entry> order(String column, boolean descending, Notes notes) {
        Comparator<Entry> tie = Comparator.comparing((Entry entry) -> entry.name, String.CASE_INSENSITIVE_ORDER)
            .thenComparing(Entry::key);
        if (isText(column)) {
            // Each entry's joined text is cached by identity for the comparator's life, so text
            // runs once per entry rather than once per comparison. Entries changed after that keep
            // their first value.
            Map<Entry, String> keys = new IdentityHashMap<>();
            Comparator<Entry> by = (a, b) -> {
                String left = keys.computeIfAbsent(a, entry -> text(entry, column, notes));
                String right = keys.computeIfAbsent(b, entry -> text(entry, column, notes));
                // The emptiness check comes before the direction flip, so empty values sink in
                // both directions.
                if (left.isEmpty() != right.isEmpty()) return left.isEmpty() ? 1 : -1;
                int result = left.compareToIgnoreCase(right);
                return descending ? -result : result;
            };
            return by.thenComparing(tie);
        }
        Comparator<Entry> by = (a, b) -> {
            Stat left = a.stat(column), right = b.stat(column);
            // Ranks are not flipped by direction: known values (0) come before present but
            // unreadable ones (1), then absent ones (2). Equal non-zero ranks return 0, leaving
            // name and key to decide.
            int rankLeft = rank(a, column, left), rankRight = rank(b, column, right);
            if (rankLeft != rankRight) return Integer.compare(rankLeft, rankRight);
            if (rankLeft > 0) return 0; // no values to compare or to tie-break on
            // Only known values follow the direction; the groups without a
            // number stay last either way.
            int result = Double.compare(left.value(), right.value());
            return descending ? -result : result;
        };
        return by.thenComparing(tie);
    }

    /**
     * 0 for a known value, 1 when the entry has the stat but it can't be read, 2 when the entry
     * lacks it.
     */
    private static int rank(Entry entry, String column, Stat stat) {
        if (stat.known()) return 0;
        return entry.has(column) ? 1 : 2;
    }

    /** One cell as the table prints it: text as is, stats blank when absent and "?" when unreadable. */
    public static String cell(Entry entry, String column, Notes notes) {
        return isText(column) ? text(entry, column, notes) : shown(entry, column);
    }

    /**
     * The spreadsheet the list exports as: a header row of the given titles
     * plus every row in the given order.
     */
    public static String csv(List<Entry> rows, List<String> columns, List<String> titles, Notes notes) {
        StringBuilder out = new StringBuilder();
        // Titles are printed as the header in place of column names, so they must line up with
        // columns.
        line(out, titles);
        for (Entry entry : rows) {
            for (int i = 0; i < columns.size(); i++) {
                String column = columns.get(i);
                if (i > 0) out.append(',');
                // Text goes through Csv.cell, while stat cells are the bare strings from shown.
                out.append(isText(column) ? Csv.cell(text(entry, column, notes)) : shown(entry, column));
            }
            out.append('\n');
        }
        return out.toString();
    }

    /** One stat as the editor prints it — blank is missing, "?" is unreadable. */
    private static String shown(Entry entry, String key) {
        if (!entry.has(key)) return "";
        Stat stat = entry.stat(key);
        return stat.known() ? Csv.number(stat.value()) : "?";
    }

    private static void line(StringBuilder out, List<String> cells) {
        for (int i = 0; i < cells.size(); i++) {
            if (i > 0) out.append(',');
            out.append(Csv.cell(cells.get(i)));
        }
        out.append('\n');
    }

    /** Every stat key some entry carries, in first-seen order. */
    public static List<String> comparedKeys(List<Entry> entries) {
        // The contains check keeps each key once, in the order entries first show it.
        List<String> keys = new ArrayList<>();
        for (Entry entry : entries)
            for (String key : entry.stats.keySet())
                if (!keys.contains(key)) keys.add(key);
        return keys;
    }

    /** Whether the row carries mixed values there, counting absence and unreadability. */
    public static boolean differs(List<Entry> entries, String key) {
        // Printed forms are compared, so a missing "" and an unreadable "?" count as different. An
        // empty or single-entry list gives false.
        String first = null;
        for (Entry entry : entries) {
            String value = shown(entry, key);
            if (first == null) first = value;
            else if (!first.equals(value)) return true;
        }
        return false;
    }

    /** The row's leader to highlight, or none when the known values don't differ. */
    public static Entry best(List<Entry> entries, String key) {
        Entry best = null;
        boolean varied = false;
        Double first = null;
        for (Entry entry : entries) {
            Stat stat = entry.stat(key);
            // Only known values count, and each is compared with the first through StatMath.near,
            // so values within that tolerance don't count as varied.
            if (!stat.known()) continue;
            if (first == null) first = stat.value();
            else if (!StatMath.near(first, stat.value())) varied = true;
        }
        if (!varied) return null;
        for (Entry entry : entries) {
            Stat stat = entry.stat(key);
            // Strictly greater is needed, so ties keep the earliest entry: values 3, 5, 5 pick the
            // second.
            if (stat.known() && (best == null || stat.value() > best.stat(key).value())) best = entry;
        }
        return best;
    }
}
