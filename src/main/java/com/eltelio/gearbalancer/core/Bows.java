/*
 * Holds the ranged-weapon keys an entry carries in its plain value map, reference numbers, and the
 * arithmetic that turns those values into damage, shots per second and damage per second. The
 * factory methods build plain maps with draw and load floored at 1 and gap at 0. stats, arrowStats
 * and tridentStats read an entry's plain map and write ranged_damage, plus gun.shots and dps for
 * bows, into its stats with trail lines. Damage comes either straight from DAMAGE or from SPEED
 * through the arrow formula, using a stated ARROW base or the process-wide chosen one.
 */
package com.eltelio.gearbalancer.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Ranged stats for bows, crossbows, arrows and tridents, with the reference values they are read against. */
public final class Bows {
    /** A bow's stated shot damage. */
    public static final String DAMAGE = "bow.damage";
    /** Ticks of drawing before the bow is at full strength. */
    public static final String DRAW = "bow.draw";
    /** Arrows loaded per charge. */
    public static final String LOAD = "bow.load";
    /** Ticks between the shots of a charge. */
    public static final String GAP = "bow.gap";
    /** The base damage of the arrow a bow is read against. */
    public static final String ARROW = "bow.arrow";
    /**
     * A launch speed, turned into damage through arrow when no DAMAGE is given.
     */
    public static final String SPEED = "bow.speed";
    /** An arrow item's own base damage. */
    public static final String ARROW_ITEM = "arrow.base";
    /** A multiplier on a bow's damage. */
    public static final String SCALE = "bow.scale";
    /** A trident's throw damage. */
    public static final String TRIDENT = "trident.throw";

    /**
     * Reference shot damage and full-draw ticks for a bow and a crossbow.
     */
    public static final double BOW_DAMAGE = 6;
    public static final double BOW_DRAW = 20;
    public static final double CROSSBOW_DAMAGE = 7;
    public static final double CROSSBOW_DRAW = 25;
    /** Full-draw launch speeds of a bow and a crossbow. */
    public static final double BOW_SPEED = 3;
    public static final double CROSSBOW_SPEED = 3.15;
    /** The default arrow base damage. */
    public static final double ARROW_BASE = 2;

    public static final double API_BOW_DAMAGE = 6;
    public static final double API_CROSSBOW_DAMAGE = 9;

    private Bows() {}

    /** The launch speed for a given damage against a baseline; no positive baseline gives zero. */
    public static double apiSpeed(boolean crossbow, double damage, double baseline) {
        // The negated test also sends NaN to zero. A bow dealing 12 against a baseline of 6 gives
        // 3 * 12 / 6 = 6. A crossbow at 9 against API_CROSSBOW_DAMAGE gives 3.15.
        return !(baseline > 0) ? 0
            : (crossbow ? CROSSBOW_SPEED : BOW_SPEED) * damage / baseline;
    }

    /** A pull in ticks, passed through float arithmetic and floored. */
    public static int apiCharge(int pull) {
        // The value goes through float division and multiplication, so any float rounding is kept,
        // and floor turns a result just under a whole number into the integer below.
        return (int) Math.floor(pull / 20f * 20f);
    }

    /** An attribute by the game's own formula: additions first, then base multipliers on that sum,
     *  then total multipliers on the result. */
    public static double attribute(double base, List<Double> add,
                                   List<Double> multiplyBase, List<Double> multiplyTotal) {
        // With base 4, add [2], multiplyBase [0.5] and multiplyTotal [0.1]: the sum is 6, base
        // multipliers give 6 + 3 = 9, and the total multiplier gives 9.9. Every base multiplier
        // scales the post-add sum, not the running total.
        double value = base;
        for (double each : add) value += each;
        double out = value;
        for (double each : multiplyBase) out += value * each;
        for (double each : multiplyTotal) out *= 1 + each;
        return out;
    }

    /** Ticks to reload: the whole ticks needed plus two. */
    public static double reload(double needed) {
        // For example, 24.7 ticks needed gives 26.
        return Math.floor(needed) + 2;
    }

    /** Arrow damage at the given speed with the default arrow base. */
    public static double arrow(double speed) {
        return arrow(speed, ARROW_BASE);
    }

    /** Arrow damage at the given speed and base: speed taken as a float, rounded up just below exact products. */
    public static double arrow(double speed, double base) {
        // Speed 3 with base 2 gives 6 * 0.999999 = 5.999994, which rounds up to 6, so float noise
        // just above 6 cannot lift the result to 7. Speed 3.15 with base 2 gives about 6.3, which
        // rounds up to 7.
        return Math.ceil((float) speed * base * 0.999999);
    }

    /** The base arrow a shot is read against; two until chosen otherwise. */
    private static volatile double chosen = ARROW_BASE;

    public static double chosen() { return chosen; }

    /** Set the base arrow, or fall back to the default for a non-positive value. */
    public static void choose(double base) { chosen = base > 0 ? base : ARROW_BASE; }

    /**
     * Either a stated damage or a launch speed makes an entry a bow.
     */
    public static boolean is(Entry entry) {
        return entry.plain.containsKey(DAMAGE) || entry.plain.containsKey(SPEED);
    }

    public static boolean isArrow(Entry entry) {
        return entry.plain.containsKey(ARROW_ITEM);
    }

    public static boolean isTrident(Entry entry) {
        return entry.plain.containsKey(TRIDENT);
    }

    /** The shot on its own: a bow's damage, or its speed converted with its arrow (default two). */
    public static double normal(Map<String, Double> plain) {
        // Unlike unscaled, this never uses the chosen base. Neither method applies SCALE.
        if (plain.containsKey(DAMAGE)) return plain.get(DAMAGE);
        if (!plain.containsKey(SPEED)) return 0;
        return arrow(plain.get(SPEED), plain.getOrDefault(ARROW, ARROW_BASE));
    }

    /** The shot without its scale: a bow's damage, or its speed converted with its arrow or the chosen one. */
    public static double unscaled(Map<String, Double> plain) {
        if (plain.containsKey(DAMAGE)) return plain.get(DAMAGE);
        if (!plain.containsKey(SPEED)) return 0;
        return arrow(plain.get(SPEED), plain.containsKey(ARROW)
            ? plain.get(ARROW) : chosen);
    }

    /** A bow given by speed, and the ticks a full draw asks for. */
    public static Map<String, Double> bowSpeed(double speed, double draw) {
        // Map.of gives an immutable map, and a draw below one tick becomes 1.
        return Map.of(SPEED, speed, DRAW, Math.max(1, draw));
    }

    /** A crossbow given by speed, its loading, and the ticks between the shots of a charge. */
    public static Map<String, Double> crossbowSpeed(double speed, double draw, double load, double gap) {
        return Map.of(SPEED, speed, DRAW, Math.max(1, draw),
            LOAD, Math.max(1, load), GAP, Math.max(0, gap));
    }

    /** The shot a bow fires, and the ticks a full draw asks for. */
    public static Map<String, Double> bow(double damage, double draw) {
        return Map.of(DAMAGE, damage, DRAW, Math.max(1, draw));
    }

    /** The shot a crossbow fires, its loading, and the ticks between the shots of a charge. */
    public static Map<String, Double> crossbow(double damage, double draw, double load, double gap) {
        return Map.of(DAMAGE, damage, DRAW, Math.max(1, draw), LOAD, Math.max(1, load),
            GAP, Math.max(0, gap));
    }

    /** The same values with the base arrow stated. */
    public static Map<String, Double> withArrow(Map<String, Double> values, double base) {
        // Copies first, so the given map is left alone; the result is immutable.
        Map<String, Double> out = new HashMap<>(values);
        out.put(ARROW, base);
        return Map.copyOf(out);
    }

    /** Shots per second from the draw, the arrows per charge, and the ticks between them. */
    public static double shots(double draw, double load, double gap) {
        // Draw 20 with one arrow gives 20 / 20 = 1 shot per second. Draw 25, load 3 and gap 10
        // give 60 / 55, about 1.09. The denominator's floor of 1 keeps zero draw and gap from
        // dividing by zero.
        return load * 20 / Math.max(1, draw + load * gap);
    }

    public static void stats(Entry entry) {
        Map<String, Double> plain = entry.plain;
        double base = plain.containsKey(ARROW) ? plain.get(ARROW) : chosen;
        double scale = plain.getOrDefault(SCALE, 1.0);
        // Stated damage is multiplied by the scale directly. Speed-based damage instead puts the
        // shaved scale onto the arrow base before arrow rounds up. Callers are expected to pass
        // entries where is() holds, since with neither key the SPEED lookup is null.
        double damage = plain.containsKey(DAMAGE) ? plain.get(DAMAGE) * scale
            : arrow(plain.get(SPEED), base * Projectiles.shave(scale));
        // Missing values default to a one-arrow, 20-tick draw, which gives one shot per second.
        double draw = plain.getOrDefault(DRAW, 20.0);
        double load = plain.getOrDefault(LOAD, 1.0);
        double gap = plain.getOrDefault(GAP, 0.0);
        double shots = shots(draw, load, gap);
        // The arrow is only cited when the damage came from the speed with a non-default arrow.
        List<String> hit = !plain.containsKey(DAMAGE) && base != ARROW_BASE
            ? List.of("bow_full_draw", "bow_arrow:" + Csv.number(StatMath.round(base)))
            : List.of("bow_full_draw");
        List<String> rate = new ArrayList<>();
        rate.add("bow_draw:" + Csv.number(StatMath.round(draw)));
        // Load and gap appear in the trail only for multi-shot charges.
        if (load > 1) {
            rate.add("bow_load:" + Csv.number(load));
            rate.add("bow_gap:" + Csv.number(gap));
        }
        entry.stats.put("ranged_damage", new Stat(damage, damage, Confidence.EXACT, hit));
        entry.stats.put("gun.shots", new Stat(shots, draw, Confidence.EXACT, List.copyOf(rate)));
        // Damage per second is damage times shots and reuses the damage trail.
        entry.stats.put("dps", new Stat(damage * shots, damage * shots, Confidence.EXACT, hit));
    }

    /** An arrow's damage when fired from a bow at full speed. */
    public static void arrowStats(Entry entry) {
        double base = entry.plain.get(ARROW_ITEM);
        // The arrow is read as fired at BOW_SPEED's 3, so base 2 gives 6. Expects isArrow(entry)
        // to hold.
        double damage = arrow(3, base);
        entry.stats.put("ranged_damage", new Stat(damage, damage, Confidence.EXACT,
            List.of("arrow_from_bow", "bow_arrow:" + Csv.number(StatMath.round(base)))));
    }

    /** A trident's throw damage as stated. */
    public static void tridentStats(Entry entry) {
        // Expects isTrident(entry) to hold, so the throw value is present.
        double damage = entry.plain.get(TRIDENT);
        entry.stats.put("ranged_damage", new Stat(damage, damage, Confidence.EXACT, List.of("trident_throw")));
    }
}
