/*
 * Ranks one stat across entries from highest to lowest for bar display. of keeps only relevant
 * entries, sends those with an unknown value to the tray as "no_number", and marks a row hollow
 * when either the stat or the entry is less than exact. Ties in value are ordered by
 * case-insensitive name and then by key. most gives the top value that share scales bars against,
 * and outliers hands the rows to Plot.far.
 */
package com.eltelio.gearbalancer.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * One field, ordered from highest to lowest, with entries lacking a
 * number set aside in {@link #tray}.
 */
public final class Rank {

    /**
     * {@code hollow} is set when the stat or the entry as a whole isn't
     * exact, so the value is drawn as uncertain.
     */
    public record Row(Entry entry, double value, boolean hollow) {}

    public final String key;
    public final List<Row> rows = new ArrayList<>();
    public final List<Plot.Tray> tray = new ArrayList<>();

    private Rank(String key) {
        this.key = key;
    }

    public static Rank of(Collection<Entry> entries, String key, Predicate<Entry> relevant) {
        var rank = new Rank(key);
        for (var entry : entries) {
            if (!relevant.test(entry)) continue;
            var stat = entry.stat(key);
            if (!stat.known()) {
                rank.tray.add(new Plot.Tray(entry, "no_number"));
                continue;
            }
            // Anything short of exact, in the stat or the entry, is hollow.
            rank.rows.add(new Row(entry, stat.value(),
                    stat.confidence() != Confidence.EXACT || entry.overall != Confidence.EXACT));
        }
        // reversed applies only to the value, so names and keys still sort ascending among equal
        // values.
        rank.rows.sort(Comparator
                .comparingDouble(Row::value).reversed()
                .thenComparing(r -> r.entry().name, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(r -> r.entry().key()));
        return rank;
    }

    public double most() {
        // An empty ranking or a negative top value gives 0, and share then returns 0 for every
        // bar.
        return rows.isEmpty() ? 0 : Math.max(0, rows.get(0).value());
    }

    /** The bar's fill: √ of the share, so small values stay visible. */
    public static double share(double value, double most) {
        // Example: value 25 against most 100 gives √0.25 = 0.5. A value above most is capped at a
        // full bar.
        if (most <= 0 || value <= 0) return 0;
        return Math.sqrt(Math.min(1, value / most));
    }

    /**
     * The outliers this ranking would circle in a plot, by the same
     * rule ({@link Plot#far}) a plot uses.
     */
    public Map<String, Plot.Far> outliers(Function<Entry, String> tier, int smallest, double limit) {
        var points = new ArrayList<Plot.Point>(rows.size());
        // A ranking has a single axis, so every point is placed at x = 0.
        for (var r : rows) points.add(new Plot.Point(r.entry(), 0, r.value(), r.hollow()));
        return Plot.far(points, tier, smallest, limit);
    }
}
