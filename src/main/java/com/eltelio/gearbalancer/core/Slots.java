/*
 * Maps a rule's slot word ("any", "hand", "armor", a real slot name or a "curio:" name) onto the
 * fixed list of real equipment slots. matches tests one word against one real slot, used collects
 * every slot a list of stat lines writes, and primary picks from that set the single slot a read
 * reports on.
 */
package com.eltelio.gearbalancer.core;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/** Turns a rule's slot word into the real equipment slots it can touch. */
public final class Slots {
    /** The real slots, in the order {@link #primary} falls back to them. */
    public static final List<String> REAL = List.of("mainhand", "offhand", "head", "chest", "legs", "feet", "body");

    private Slots() {}

    /** Whether a rule's slot word means this slot. "any" touches everything. */
    public static boolean matches(final String slot, final String real) {
        // Any other word, including a "curio:" name, matches only a real slot spelled exactly the
        // same, so a curio word matches nothing in REAL.
        return switch (slot) {
            case "any" -> true;
            case "hand" -> real.equals("mainhand") || real.equals("offhand");
            case "armor" -> real.equals("head") || real.equals("chest") || real.equals("legs") || real.equals("feet") || real.equals("body");
            default -> slot.equals(real);
        };
    }

    /** Every slot the lines write. Curio slots and "any" are kept as written; other words are
     *  expanded to the real slots they match. */
    public static Set<String> used(final List<StatLine> lines) {
        // A TreeSet keeps the result sorted and without duplicates, so lines on "hand" and on
        // "mainhand" give mainhand once.
        final Set<String> used = new TreeSet<>();
        for (final StatLine line : lines) {
            if (line.slot().startsWith("curio:")) {
                used.add(line.slot());
            } else if (line.slot().equals("any")) {
                used.add("any");
            } else {
                for (final String real : REAL) {
                    if (matches(line.slot(), real)) used.add(real);
                }
            }
        }
        return used;
    }

    /** The slot a read is about: the worn slot when the lines use it, otherwise the main hand,
     *  otherwise the first used real slot. */
    public static String primary(final List<StatLine> lines, final String equipment) {
        final Set<String> used = used(lines);
        // Example: lines on "hand" worn in "offhand" give offhand; lines on "armor" worn in "head"
        // give head. The main hand is left to the next check.
        if (!equipment.isEmpty() && !equipment.equals("mainhand") && used.contains(equipment)) {
            return equipment;
        }
        if (used.contains("mainhand")) return "mainhand";
        for (final String real : REAL) {
            if (used.contains(real)) return real;
        }
        // Reached when only curio slots, "any" or nothing are used; the worn slot is returned as
        // given, or mainhand when none was given.
        return equipment.isEmpty() ? "mainhand" : equipment;
    }
}
