/*
 * Compares two collections of entries by key. Entries only in the later collection are added,
 * entries only in the earlier one are removed, and each listed stat key that differs on a shared
 * entry becomes a Change. Where a key repeats, only its first entry on each side counts. Changes
 * are sorted by size and indexed by entry key and stat key, so change can answer per-cell lookups
 * once of returns.
 */
package com.eltelio.gearbalancer.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The difference between two scans: what was added, what went away, and every number that moved.
 *  Pure; nothing here knows Minecraft. */
public final class Diff {
    /** One number that moved on one item. The two sides hold the real item, so either side can be shown. */
    public record Change(Entry before, Entry after, String key, double was, double now) {
        /** How big the move was, for sorting only: a doubling and a halving are the same size. */
        public double size() {
            // A move to or from an unknown value sorts first.
            if (Double.isNaN(was) || Double.isNaN(now)) return Double.POSITIVE_INFINITY;
            // Moves to or from zero, and sign flips, sort just after unknowns unless both sides
            // are equal.
            if (was == 0 || now == 0 || (was < 0) != (now < 0)) return Math.abs(now - was) == 0 ? 0 : Double.MAX_VALUE;
            // 10 to 20 and 20 to 10 both give log 2, about 0.693.
            return Math.abs(Math.log(now / was));
        }
    }

    public final List<Entry> added = new ArrayList<>();
    public final List<Entry> removed = new ArrayList<>();
    public final List<Change> changes = new ArrayList<>();
    /** The earlier picture itself, by item, so a detail panel can read both sides rather than a verdict. */
    public final Map<String, Entry> before = new LinkedHashMap<>();
    private final Map<String, Change> index = new HashMap<>();
    /**
     * Shared entries where none of the compared keys moved.
     */
    public int same;

    private Diff() {}

    /** Line up what is there now against what was there before, by item key. Only the given keys are compared. */
    public static Diff of(Collection<Entry> before, Collection<Entry> after, List<String> keys) {
        Diff diff = new Diff();
        // putIfAbsent keeps the first earlier entry for each key.
        for (Entry entry : before) diff.before.putIfAbsent(entry.key(), entry);
        Set<String> seen = new LinkedHashSet<>();

        for (Entry entry : after) {
            // A repeated key in the later scan is skipped after its first entry.
            if (!seen.add(entry.key())) continue;
            Entry old = diff.before.get(entry.key());
            if (old == null) {
                diff.added.add(entry);
                continue;
            }
            boolean changed = false;
            for (String key : keys) {
                if (!old.has(key) && !entry.has(key)) continue;
                double was = old.stat(key).value();
                double now = entry.stat(key).value();
                // Both unknown with the stat present on both sides, or absent on both, counts as
                // unchanged. Both unknown where only one side has the stat counts as a change.
                if (Double.isNaN(was) && Double.isNaN(now) && old.has(key) == entry.has(key)) continue;
                // Two known values within StatMath.near count as equal. One known and one unknown
                // value always counts as a change.
                if (!Double.isNaN(was) && !Double.isNaN(now) && StatMath.near(was, now)) continue;
                diff.changes.add(new Change(old, entry, key, was, now));
                changed = true;
            }
            if (!changed) diff.same++;
        }
        // Removed entries keep the earlier scan's order.
        for (Entry entry : diff.before.values()) {
            if (!seen.contains(entry.key())) diff.removed.add(entry);
        }

        // The moves worth seeing first: the largest by how many times over, then the rest by name.
        diff.changes.sort(Comparator.comparingDouble(Change::size).reversed()
            .thenComparing(c -> c.after().name, String.CASE_INSENSITIVE_ORDER));

        // Keyed by entry key and stat key joined with '|', matching the lookup in change.
        for (Change change : diff.changes) diff.index.put(change.after().key() + "|" + change.key(), change);
        return diff;
    }

    /** How many items moved, each counted once however many of its numbers shifted. */
    public int changedItems() {
        Set<String> keys = new LinkedHashSet<>();
        for (Change change : changes) keys.add(change.after().key());
        return keys.size();
    }

    /** The move, if this item's number moved; so a cell names what changed and by how much. */
    public Change change(Entry entry, String key) {
        // Null when that stat did not move on that item.
        return index.get(entry.key() + "|" + key);
    }
}
