/*
 * Pure arithmetic: total folds stat lines over a base, round fixes three decimals, and near and
 * nearShown compare values with a small relative tolerance.
 */
package com.eltelio.gearbalancer.core;

import java.util.List;

/** The arithmetic of {@link StatLine}: additions first, then multiplies of the added base, then
 *  multiplies of the total. */
public final class StatMath {
    private StatMath() {}

    public static double total(final double base, final List<StatLine> lines) {
        double value = base;
        for (final StatLine line : lines) {
            if (line.op() == StatLine.Op.ADD) value += line.amount();
        }
        // Example: base 4, ADD 2, two MULTIPLY_BASE 0.5, MULTIPLY_TOTAL 0.1 gives value 6, out
        // 6+3+3=12, then 12×1.1=13.2.
        double out = value;
        for (final StatLine line : lines) {
            if (line.op() == StatLine.Op.MULTIPLY_BASE) out += value * line.amount();
        }
        for (final StatLine line : lines) {
            if (line.op() == StatLine.Op.MULTIPLY_TOTAL) out *= 1.0 + line.amount();
        }
        return out;
    }

    /** Rounds to three decimal places. */
    public static double round(final double value) {
        return Math.round(value * 1000.0) / 1000.0;
    }

    public static boolean near(final double a, final double b) {
        // The tolerance is one millionth of the larger magnitude but never below 1e-6, so values
        // near zero compare absolutely.
        return Math.abs(a - b) <= 1e-6 * Math.max(1.0, Math.max(Math.abs(a), Math.abs(b)));
    }

    /** Would this value display as {@code shown} at this many decimal places? */
    public static boolean nearShown(final double value, final double shown, final int decimals) {
        // Half a unit in the last shown place: 0.005 for two decimals, so 1.234 counts as shown
        // 1.23.
        final double half = 0.5 * Math.pow(10.0, -decimals);
        return Math.abs(value - shown) <= half + 1e-6 * Math.max(1.0, Math.abs(value));
    }
}
