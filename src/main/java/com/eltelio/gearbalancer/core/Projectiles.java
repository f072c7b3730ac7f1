/*
 * Turns rule changes into ranged-damage values for arrows, bows and tridents, and maps table
 * columns to those fields, passing Tinkers' columns to Tools and gun entries to Guns. apply is the
 * core. read runs every matching change over the stored values in a plain-stat map and first saves
 * the rule-free values into a second map. preview runs a single change over values that may
 * already carry rules. The bow is not stored as a damage number but as bow.scale, a factor over
 * Bows.normal, so both paths convert through that value. edit goes the other way, dividing a
 * number the user typed by a per-field unit to build a set, multiply or offset change.
 */
package com.eltelio.gearbalancer.core;

import java.util.List;
import java.util.Map;

/**
 * Ranged-damage fields for arrows, bows and tridents, plus the
 * Tinkers' columns handled by {@link Tools} and gun columns by {@link Guns}.
 */
public final class Projectiles {

    /**
     * Field names that Rules.Change.field() is compared against; FIELDS gathers them for is.
     */
    public static final String ARROW = "arrow.damage";
    public static final String BOW = "bow.full_draw";
    public static final String TRIDENT = "trident.damage";

    public static final List<String> FIELDS = List.of(ARROW, BOW, TRIDENT);

    /** The trident's base impact damage. */
    public static final double TRIDENT_BASE = 8.0;

    /**
     * The relative amount shave removes: a factor of 2 becomes 2 × (1 − 1e-6) = 1.999998.
     */
    private static final double SHAVE = 1e-6;

    private Projectiles() {}

    public static boolean is(String field) {
        return FIELDS.contains(field);
    }

    /**
     * A value pushed through the changes on {@code field}, in order.
     * Non-finite results are skipped, and the value never drops below zero.
     */
    public static double apply(double current, List<Rules.Change> changes, String field) {
        double out = current;
        for (var change : changes) {
            // Changes on other fields are passed over, so one mixed list of changes can be given
            // for every field.
            if (!field.equals(change.field())) continue;
            // Each change works on the result of the changes before it, so the order of the list
            // matters.
            double next = RuleMath.field(out, change);
            // A NaN or infinite step leaves out unchanged, and later changes continue from the
            // last good value; a negative step such as -2 is stored as 0.
            if (!Double.isNaN(next) && !Double.isInfinite(next)) out = Math.max(0, next);
        }
        return out;
    }

    /** The ground-truth multiplier for a nested value — unrounded, for {@code bow.scale}. */
    public static double factor(double original, List<Rules.Change> changes, String field) {
        // An original of zero, below zero or NaN gives 1 instead of dividing by it; an original of
        // 4 that the rules turn into 6 gives 1.5.
        return original > 0 ? apply(original, changes, field) / original : 1;
    }

    /** Pulls any factor other than 1 just below its exact value. */
    public static double shave(double factor) {
        // Exactly 1 is returned untouched, so a value no rule changed keeps its exact scale.
        return factor == 1 ? 1 : factor * (1 - SHAVE);
    }

    public static boolean hooked(String field) {
        return is(field) || Tools.is(field);
    }

    public static boolean column(String column) {
        return Guns.field(column) != null || Tools.column(column);
    }

    public static boolean touches(List<Rules.Change> changes, String field) {
        for (var change : changes) if (field.equals(change.field())) return true;
        return false;
    }

    /**
     * Applies the rules to the projectile stats in {@code plain}, first
     * copying the rule-less values into {@code ruleless}.
     */
    public static void read(Map<String, Double> plain, Map<String, Double> ruleless, List<Rules.Change> changes) {
        // ruleless always gets the pre-rule value, but plain is only rewritten when some change
        // targets ARROW.
        if (plain.containsKey("arrow.base")) {
            ruleless.put("arrow.base", plain.get("arrow.base"));
            if (touches(changes, ARROW))
                plain.put("arrow.base", apply(plain.get("arrow.base"), changes, ARROW));
        }
        // Unlike arrow and trident, both maps get bow.scale whenever a bow stat exists: 1.0 in
        // ruleless, and in plain a factor that stays 1 when no change hits BOW.
        if (plain.containsKey("bow.speed") || plain.containsKey("bow.damage")) {
            // The bow is ruled through a single scale over its normal value.
            ruleless.put("bow.scale", 1.0);
            // Example: Bows.normal of 6 with rules that lead to 9 stores bow.scale 1.5.
            plain.put("bow.scale", factor(Bows.normal(plain), changes, BOW));
        }
        if (plain.containsKey("trident.throw")) {
            ruleless.put("trident.throw", plain.get("trident.throw"));
            if (touches(changes, TRIDENT))
                plain.put("trident.throw", apply(plain.get("trident.throw"), changes, TRIDENT));
        }
    }

    /** Applies a single change on top of {@code plain} — the plot preview's input. */
    public static void preview(Map<String, Double> plain, Rules.Change change) {
        // A one-element list makes apply run only this change.
        var one = List.of(change);

        // A change on any other field leaves plain as it is.
        switch (change.field()) {
            case ARROW -> {
                if (plain.containsKey("arrow.base"))
                    plain.put("arrow.base", apply(plain.get("arrow.base"), one, ARROW));
            }
            case BOW -> {
                double normal = Bows.normal(plain);
                // The negated test also rejects NaN, and returning here keeps the division by
                // normal below from dividing by zero.
                if (!(normal > 0)) return;
                // Starting from the stored scale makes the preview stack on earlier rules. With
                // normal 6 and scale 1.5 the change sees 9; if it turns 9 into 12, bow.scale
                // becomes 2.0.
                double scale = plain.getOrDefault("bow.scale", 1.0);
                plain.put("bow.scale", apply(normal * scale, one, BOW) / normal);
            }
            case TRIDENT -> {
                if (plain.containsKey("trident.throw"))
                    plain.put("trident.throw", apply(plain.get("trident.throw"), one, TRIDENT));
            }
            default -> {}
        }
    }

    public static String field(Entry entry, String column) {
        // Tools columns are checked first, then gun entries, which give null when not editable.
        // Only the ranged_damage column then maps to one of the three fields, chosen by Bows' item
        // checks.
        if (Tools.column(column)) return Tools.field(entry, column);
        if (Guns.is(entry))
            return Guns.editable(entry.plain) ? Guns.field(column) : null;
        if (!column.equals("ranged_damage")) return null;
        if (Bows.is(entry)) return BOW;
        if (Bows.isArrow(entry)) return ARROW;
        if (Bows.isTrident(entry)) return TRIDENT;
        return null;
    }

    /**
     * A total the user read, translated back to the field's own
     * number through the field's unit.
     */
    public static Guns.Edit edit(Entry entry, String column, String op, double shown) {
        if (Tools.column(column)) return Tools.edit(entry, column, op, shown);
        if (Guns.is(entry))
            return Guns.editable(entry.plain) ? Guns.cell(column, op, shown, entry.plain) : null;
        String field = field(entry, column);
        if (field == null) return null;

        // The unit relates a stored field number to the total the user sees, and set and add
        // divide the shown number by it.
        double unit = switch (field) {
            case TRIDENT -> 1;
            case BOW -> {
                double now = Bows.unscaled(entry.plain);
                // Example: unscaled 12 over normal 6 gives a unit of 2, so "set 18" stores 9. With
                // no positive unscaled value the unit is 0, and the edit is refused below.
                yield now > 0 ? now / Bows.normal(entry.plain) : 0;
            }
            case ARROW -> 3;
            default -> 1;
        };
        // The negated test also refuses a NaN unit.
        if (!(unit > 0)) return null;

        return switch (op) {
            // set and scale refuse negative input, while add accepts it as a negative offset.
            // scale passes the number through unchanged because a multiplier has no unit, and an
            // unknown op gives null.
            case "set" -> shown < 0 ? null : new Guns.Edit(field, "set", shown / unit);
            case "scale" -> shown < 0 ? null : new Guns.Edit(field, "multiply", shown);
            case "add" -> new Guns.Edit(field, "offset", shown / unit);
            default -> null;
        };
    }
}
