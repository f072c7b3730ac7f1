/*
 * Handles two editable tool fields, mining speed and tier, on an Entry. read records the pre-rule
 * speeds and tier and then applies rule changes; preview applies one change; field and edit turn
 * an editor column and value into a Guns.Edit. Speed changes work from the largest mining column
 * above 1.0 and scale every column above 1.0 by one factor, so the columns keep their ratios. A
 * tier is stored as a name and edited as an index into NAMES.
 */
package com.eltelio.gearbalancer.core;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Shared rules for tool mining speed and tiers.
 */
public final class Tools {
    public static final String SPEED = "tool.speed";
    public static final String TIER = "tool.tier";
    public static final List<String> FIELDS = List.of(SPEED, TIER);
    /** The vanilla tier ladder; a tier level is an index into it. */
    public static final List<String> NAMES = List.of("wooden", "stone", "iron", "diamond", "netherite");
    /** The mining speed columns. */
    public static final List<String> MINING = List.of("mining_stone", "mining_log", "mining_dirt");

    private Tools() {
    }

    public static boolean is(final String field) {
        return FIELDS.contains(field);
    }

    /** A column the tool stats panel knows what it means. */
    public static boolean column(final String column) {
        return MINING.contains(column) || column.equals("tier");
    }

    /**
     * Example: 2.0 is valid and means iron; 2.5, -1 and 5 are not.
     */
    public static boolean validLevel(final double value) {
        // Only whole indexes into NAMES.
        return value >= 0 && value < NAMES.size() && value == Math.rint(value);
    }

    /** {@code -1} when the text is not a tier name or a valid level. */
    public static int level(final String text) {
        final String v = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
        // "wood" is accepted as a second spelling of level 0 besides "wooden".
        if (v.equals("wood")) return 0;
        final int named = NAMES.indexOf(v);
        if (named >= 0) return named;
        try {
            final double number = Double.parseDouble(v);
            // Numeric text such as "3" or "3.0" gives 3; "7" or "1.5" gives -1.
            return validLevel(number) ? (int) number : -1;
        } catch (final NumberFormatException ignored) {
            return -1;
        }
    }

    /** The last valid tier change, or {@code -1}. */
    public static int level(final List<Rules.Change> changes) {
        int out = -1;
        for (final Rules.Change change : changes) {
            // Later valid changes override earlier ones; an invalid value is skipped and does not
            // reset the result.
            if (TIER.equals(change.field()) && validLevel(change.value())) out = (int) change.value();
        }
        return out;
    }

    /** The largest mining speed column above 1.0, or 0. */
    public static double normal(final Map<String, Double> plain) {
        double out = 0;
        for (final String key : MINING) {
            final Double value = plain.get(key);
            // Values at or below 1.0 are ignored: stone 6, log 2, dirt 1 give 6.
            if (value != null && value > 1.0 && value > out) out = value;
        }
        return out;
    }

    /** How much the changes scale this mining speed. 1.0 is no change. */
    public static double factor(final double normal, final List<Rules.Change> changes) {
        // The negated test also turns a NaN reference speed into no change.
        if (!(normal > 1.0)) return 1.0;
        return Projectiles.factor(normal, changes, SPEED);
    }

    /** The ratio that turns {@code base + bonus} into {@code base * factor + bonus}. */
    public static double scaled(final double base, final double factor, final double bonus) {
        // Example: base 6, factor 2, bonus 3: now is 9, so the ratio is (12 + 3) / 9 ≈ 1.667.
        if (!(base > 1.0) || factor == 1.0) return 1.0;
        final double now = base + bonus;
        return now > 0 ? (base * factor + bonus) / now : 1.0;
    }

    /** The ratio that turns the observed speed (plus the bonus when above 1.0) into
     *  {@code base * factor + bonus}. */
    public static double corrected(final double base, final double observed, final double factor, final double bonus) {
        if (!(base > 1.0)) return 1.0;
        // The bonus is added only to an observed speed above 1.0. Example: base 6, observed 6,
        // factor 2, bonus 3 gives (12 + 3) / 9 ≈ 1.667.
        final double now = observed > 1.0 ? observed + bonus : observed;
        return now > 0 ? (base * factor + bonus) / now : 1.0;
    }

    /** Remember the mining speeds and tier before the rules, then apply speed and tier changes. */
    public static void read(final Entry entry, final List<Rules.Change> changes) {
        for (final String key : MINING) {
            // Copies the mining values before the in-place scaling below, so the pre-rule speeds
            // stay available.
            if (entry.plain.containsKey(key)) entry.rulelessPlain.put(key, entry.plain.get(key));
        }
        entry.rulelessTier = entry.tier;
        // Scaling runs only when some change touches SPEED, and after the ruleless copies are
        // taken.
        if (Projectiles.touches(changes, SPEED)) scale(entry.plain, factor(normal(entry.plain), changes));
        final int level = level(changes);
        if (level >= 0) entry.tier = NAMES.get(level);
    }

    /** Apply one preview change to this entry. */
    public static void preview(final Entry out, final Rules.Change change) {
        if (TIER.equals(change.field())) {
            // An entry whose tier is empty keeps it empty, so a tier preview gives no tier to an
            // item without one.
            if (validLevel(change.value()) && !out.tier.isEmpty()) out.tier = NAMES.get((int) change.value());
        } else if (SPEED.equals(change.field())) {
            scale(out.plain, factor(normal(out.plain), List.of(change)));
        }
    }

    /** Scale every mining speed column above 1.0 in place. */
    private static void scale(final Map<String, Double> plain, final double factor) {
        if (factor == 1.0) return;
        for (final String key : MINING) {
            final Double value = plain.get(key);
            if (value != null && value > 1.0) plain.put(key, value * factor);
        }
    }

    /** The editable field behind a column, or null when there is nothing for it to change.
     *  Kept beside {@link #edit} so the table and the writer agree. */
    public static String field(final Entry entry, final String column) {
        // An entry that is neither marked as a tool nor has a mining speed above 1.0 gets no
        // editable column.
        if (!entry.kinds.contains("tool") && normal(entry.plain) <= 0.0) return null;
        if (column.equals("tier")) return entry.tier != null && !entry.tier.isEmpty() ? TIER : null;
        if (!MINING.contains(column)) return null;
        final Double value = entry.plain.get(column);
        return value != null && value > 1.0 ? SPEED : null;
    }

    /**
     * Translate one editor value for a column into the edit to write. Speeds are converted by the
     * column's ratio to the largest mining speed. Null when the column has nothing to change or
     * the operation does not fit.
     */
    public static Guns.Edit edit(final Entry entry, final String column, final String op, final double shown) {
        final String field = field(entry, column);
        if (field == null) return null;
        if (field.equals(TIER)) return op.equals("set") && validLevel(shown) ? new Guns.Edit(TIER, "set", shown) : null;
        // The column's share of the reference speed; field has already ensured the value is
        // present and above 1.0. Example: log 2 against reference 6 gives unit 1/3, so setting the
        // log column to 4 writes 12 for the reference.
        final double unit = entry.plain.get(column) / normal(entry.plain);
        if (!(unit > 0)) return null;
        return switch (op) {
            // "scale" multiplies every speed alike and needs no conversion; "set" and "scale"
            // refuse zero or negative values, while "add" may be negative.
            case "set" -> shown <= 0 ? null : new Guns.Edit(SPEED, "set", shown / unit);
            case "scale" -> shown <= 0 ? null : new Guns.Edit(SPEED, "multiply", shown);
            case "add" -> new Guns.Edit(SPEED, "offset", shown / unit);
            default -> null;
        };
    }
}
