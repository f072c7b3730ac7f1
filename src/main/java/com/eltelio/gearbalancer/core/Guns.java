/*
 * Reads the gun.* keys of an entry's plain map and turns them into displayed stats and back. is
 * and editable test for those keys; stats requires DAMAGE to be present and writes ranged_damage,
 * pellets, the optional penetration, crit and spread, and, when a rate is known, shots and dps
 * into entry.stats. apply and clamp fold a rule change into one stored field, while cell and field
 * turn an edit on a shown column into an edit on a stored field, converting shown units back to
 * stored ones. The class keeps no state beyond its constants.
 */
package com.eltelio.gearbalancer.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Gun stats: the gun.* fields of an entry's plain map, the stats derived from them,
 * and the mapping of edited gun columns back to the fields.
 */
public final class Guns {
    /** Per-shot damage the source stated. */
    public static final String DAMAGE = "gun.damage";
    /** Factor applied to the stated damage. */
    public static final String MULTIPLIER = "gun.multiplier";
    /** Ticks between shots. */
    public static final String RATE = "gun.rate";
    /**
     * Projectiles per shot; whether the damage is split among them or multiplied by them depends
     * on EACH.
     */
    public static final String PELLETS = "gun.pellets";
    /** Armour penetration. */
    public static final String PEN = "gun.armor_pen";
    public static final String SPREAD = "gun.spread";
    public static final String CRIT = "gun.crit_chance";
    public static final String BURST = "gun.burst";
    public static final String FALLOFF_START = "gun.falloff_start";
    public static final String FALLOFF_END = "gun.falloff_end";
    public static final String FALLOFF_MIN = "gun.falloff_min";
    /** Extra projectiles per shot. */
    public static final String EXTRA = "gun.extra_projectiles";
    public static final String SCALING = "gun.scaling";
    /** Derived shots per second; a column, not a stored field. */
    public static final String SHOTS = "gun.shots";
    /** Above zero: each pellet deals the full damage, so per-shot damage multiplies by pellets. */
    public static final String EACH = "gun.each";
    /** Shots per second, when the source states it directly. */
    public static final String PER_SECOND = "gun.per_second";
    /** Rounds per minute, shown as a reason beside the shots. */
    public static final String RPM = "gun.rpm";
    /** Present when the damage value is fixed and may not be edited. */
    public static final String FIXED = "gun.fixed";
    /**
     * Game ticks per second, used to convert ticks between shots into shots per second.
     */
    public static final double TICKS = 20.0;

    public static final List<String> FIELDS =
            List.of(DAMAGE, RATE, PELLETS, PEN, SPREAD, CRIT);

    /** Columns shown for gun entries. */
    public static final List<String> COLUMNS =
            List.of("ranged_damage", PELLETS, SHOTS, PEN, CRIT, SPREAD);

    private Guns() {}

    /** Whether an entry is built from a gun item. */
    public static boolean is(Entry entry) {
        // Only the presence of the key counts, whatever its value.
        return entry.plain.containsKey(DAMAGE);
    }

    /** Whether its damage is editable: a gun whose damage is not marked fixed. */
    public static boolean editable(Map<String, Double> plain) {
        return plain.containsKey(DAMAGE) && !plain.containsKey(FIXED);
    }

    /** Shots per second from the ticks between shots, at least one tick. */
    public static double shots(double rate) {
        // A rate of 4 ticks gives 5 shots per second; a rate of 0 or below is treated as one tick
        // and gives 20.
        return TICKS / Math.max(1.0, rate);
    }

    /**
     * Folds a change into a gun field and clamps the result; a change that yields NaN
     * leaves the value as it was.
     */
    public static double apply(String field, double current, Rules.Change change) {
        double next = RuleMath.field(current, change);
        return Double.isNaN(next) ? current : clamp(field, next);
    }

    /** The bounds a gun field may not cross. */
    public static double clamp(String field, double value) {
        // Examples: RATE 2.4 becomes 2 and 0.3 becomes 1; CRIT 1.5 becomes 1; any other field is
        // floored at 0.
        return switch (field) {
            // Whole numbers, at least one.
            case RATE, PELLETS -> Math.max(1, Math.round(value));
            // A chance, stored as a fraction.
            case CRIT -> Math.max(0, Math.min(1, value));
            default -> Math.max(0, value);
        };
    }

    /**
     * Fills an entry's gun stats from its plain map: per-shot damage with the reasons
     * behind it, pellets, armour penetration, crit chance in percent and spread, and,
     * when a rate is known, shots per second and damage per second.
     */
    public static void stats(Entry entry) {
        Map<String, Double> plain = entry.plain;
        // Unboxing throws if DAMAGE is absent, so callers must check is first.
        double base = plain.get(DAMAGE);
        double multiplier = plain.getOrDefault(MULTIPLIER, 1.0);
        double pellets = plain.getOrDefault(PELLETS, 1.0);
        boolean each = plain.getOrDefault(EACH, 0.0) > 0;
        List<String> damage = new ArrayList<>();
        // Each reason string carries its numbers, such as the stated damage and the multiplier.
        if (multiplier != 1.0) {
            damage.add("gun_multiplier:" + Csv.number(StatMath.round(base)) + " × " + Csv.number(StatMath.round(multiplier)));
        }
        if (plain.getOrDefault(SCALING, 0.0) > 0) {
            damage.add("gun_scaling");
        }
        if (plain.getOrDefault(EXTRA, 0.0) > 0) {
            damage.add("gun_extra:" + Csv.number(plain.get(EXTRA)));
        }
        if (pellets > 1) {
            damage.add((each ? "gun_each:" : "gun_split:") + Csv.number(pellets));
        }
        if (plain.containsKey(FIXED)) {
            damage.add("gun_fixed");
        }
        // For base 6, multiplier 1.5 and 8 pellets, per-shot damage is 72 when each pellet deals
        // full damage and 9 when the damage is split.
        double perShot = base * multiplier * (each ? pellets : 1.0);
        entry.stats.put("ranged_damage",
                new Stat(perShot, base, Confidence.EXACT, List.copyOf(damage)));
        entry.stats.put(PELLETS, new Stat(pellets, pellets, Confidence.EXACT, List.of()));
        if (plain.containsKey(PEN)) {
            entry.stats.put(PEN, new Stat(plain.get(PEN), plain.get(PEN), Confidence.EXACT, List.of()));
        }
        if (plain.containsKey(CRIT)) {
            // Shown in percent with the fraction kept alongside: 0.25 shows as 25.
            entry.stats.put(CRIT, new Stat(plain.get(CRIT) * 100, plain.get(CRIT), Confidence.EXACT, List.of()));
        }
        if (plain.containsKey(SPREAD)) {
            entry.stats.put(SPREAD, new Stat(plain.get(SPREAD), plain.get(SPREAD), Confidence.EXACT, List.of()));
        }
        List<String> rate = new ArrayList<>();
        double shots;
        // A stated shots-per-second value wins over the ticks rate; RPM only adds a reason.
        if (plain.containsKey(PER_SECOND)) {
            shots = plain.get(PER_SECOND);
            if (plain.containsKey(RPM)) {
                rate.add("gun_rpm:" + Csv.number(plain.get(RPM)));
            }
        } else if (plain.containsKey(RATE)) {
            shots = shots(plain.get(RATE));
            rate.add("gun_rate:" + Csv.number(plain.get(RATE)));
        } else {
            // Without a rate, shots and dps are not written, but the stats above remain.
            return;
        }
        if (plain.getOrDefault(BURST, 0.0) > 1) {
            rate.add("gun_burst:" + Csv.number(plain.get(BURST)));
        }
        // The second value is the tick rate when known, otherwise the stated shots.
        entry.stats.put(SHOTS, new Stat(shots, plain.getOrDefault(RATE, shots),
                Confidence.EXACT, List.copyOf(rate)));
        // dps is per-shot damage times shots, for example 9 × 5 = 45; burst only adds a reason and
        // does not change it.
        entry.stats.put("dps", new Stat(perShot * shots, perShot * shots,
                Confidence.EXACT, List.copyOf(damage)));
    }

    /**
     * Shots per second at a TaCZ RPM: the RPM is clamped to 1..1200 and turned into a
     * whole-millisecond interval between shots.
     */
    public static double tacz(int rpm) {
        // Integer division: 700 RPM gives 85 ms and about 11.76 shots per second; 1200 gives 50 ms
        // and 20; 0 is raised to 1 and gives 60000 ms.
        long interval = 60000L / Math.max(1, Math.min(1200, rpm));
        return 1000.0 / interval;
    }

    /** Hits needed to take {@code health} at {@code shot} damage each. */
    public static int hits(double health, double shot) {
        return Plot.hits(health, shot);
    }

    /** An edit to one gun field: set, multiply or offset. */
    public record Edit(String field, String op, double value) {}

    /**
     * Maps an edited gun cell back to a field edit. Damage is divided by the current
     * multiplier, and by the pellets when each deals full damage, shots per second become
     * ticks between shots, and crit chance goes from percent to a fraction. Returns null when
     * the column or edit has no field equal.
     */
    public static Edit cell(String column, String op, double shown, Map<String, Double> plain) {
        // A missing multiplier counts as 1; a zero multiplier is treated as 1 below to avoid
        // dividing by zero.
        double multiplier = plain.getOrDefault(MULTIPLIER, 1.0)
                * (plain.getOrDefault(EACH, 0.0) > 0 ? plain.getOrDefault(PELLETS, 1.0) : 1.0);
        String field = field(column);
        if (field == null) {
            return null;
        }
        if (op.equals("set")) {
            // Damage is divided by the multiplier so the shown per-shot value stays as typed: 12
            // with multiplier 1.5 stores 8. Shots become rounded ticks, so 3 shots gives 20 / 3 ≈
            // 6.67, stored as 7 ticks.
            double value = switch (column) {
                case "ranged_damage" -> shown / (multiplier == 0 ? 1.0 : multiplier);
                // No shots at all has no rate to write.
                case SHOTS -> shown <= 0 ? -1 : Math.max(1, Math.round(TICKS / shown));
                // Shown as a percent, stored as a fraction.
                case CRIT -> shown / 100.0;
                default -> shown;
            };
            // The -1 marker from a non-positive shots value turns into null.
            return value < 0 ? null : new Edit(field, "set", value);
        }
        if (op.equals("scale")) {
            // Doubling shots multiplies the ticks by 0.5.
            if (shown <= 0 && column.equals(SHOTS)) {
                return null;
            }
            // Shots scale inversely with the ticks between them.
            return new Edit(field, "multiply", column.equals(SHOTS) ? 1.0 / shown : shown);
        }
        if (op.equals("add")) {
            return switch (column) {
                case "ranged_damage" -> new Edit(field, "offset", shown / (multiplier == 0 ? 1.0 : multiplier));
                // Adding to shots has no single tick offset, so no edit is made.
                case SHOTS -> null;
                case CRIT -> new Edit(field, "offset", shown / 100.0);
                default -> new Edit(field, "offset", shown);
            };
        }
        return null;
    }

    /** The gun field a column maps to, or null if the column is not a gun column. */
    public static String field(String column) {
        // Damage and shots map to their stored fields; the other gun columns are stored under
        // their own names.
        return switch (column) {
            case "ranged_damage" -> DAMAGE;
            case SHOTS -> RATE;
            case PELLETS, PEN, CRIT, SPREAD -> column;
            default -> null;
        };
    }
}
