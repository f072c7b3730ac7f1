/*
 * Describes one chart axis, linear or logarithmic, mapping values to fractions of its length with
 * at and back with value. The compact constructor normalises every range, so zoom and pan can
 * build new axes from value without guarding against degenerate spans. fit sizes an axis around
 * data with padding. ticks builds label positions, and add rounds each tick and keeps only those
 * on the axis or at its ends.
 */
package com.eltelio.gearbalancer.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * One chart axis: a value range with the maths of showing and reading it.
 * Linear axes step evenly; log axes step by decades.
 */
public record Scale(double min, double max, boolean log) {

    /**
     * Log axes keep min at or above 1e-6 and max just above min. A linear range with max not above
     * min becomes min..min+1, so Scale(5, 5, false) is 5..6. Otherwise the span is widened to at
     * least 1e-9, or a million ulps at large magnitudes.
     */
    public Scale {
        if (log) {
            min = Math.max(min, 1e-6);
            max = Math.max(max, min * 1.0001);
        } else if (!(max > min)) {
            max = min + 1;
        } else {
            // At extreme magnitudes a tiny span can round to nothing,
            // leaving max == min.
            max = Math.max(max, min + Math.max(1e-9, Math.ulp(Math.max(Math.abs(min), Math.abs(max))) * 1e6));
        }
    }

    /** An axis that names every value given, on the requested scale. */
    public static Scale fit(Collection<Double> values, boolean log) {
        double low = Double.POSITIVE_INFINITY, high = Double.NEGATIVE_INFINITY;
        for (double value : values) {
            // NaN and infinite values are skipped, and so are non-positive ones on a log axis.
            if (Double.isNaN(value) || Double.isInfinite(value) || log && value <= 0) continue;
            low = Math.min(low, value);
            high = Math.max(high, value);
        }
        // No usable values gives a default axis: 1..10 on log, 0..1 on linear.
        if (low > high) return log ? new Scale(1, 10, true) : new Scale(0, 1, false);
        if (log) {
            if (StatMath.near(low, high)) return new Scale(low / 2, high * 2, true);
            // Proportional padding keeps the margins even on a log axis.
            double pad = Math.pow(high / low, 0.05);
            return new Scale(low / pad, high * pad, true);
        }
        if (StatMath.near(low, high)) {
            // A single value gets a margin of at least 1, or half its magnitude: 10 gives 5..15
            // and 0 gives -1..1.
            double halo = Math.max(1, Math.abs(low) * 0.5);
            return new Scale(low - halo, high + halo, false);
        }
        double pad = (high - low) * 0.05;
        // Non-negative data never pads below zero: 2..100 pads by 4.9, and 2 − 4.9 < 0 gives
        // 0..104.9.
        return new Scale(low >= 0 && low - pad < 0 ? 0 : low - pad, high + pad, false);
    }

    /** The fraction of the axis, 0 at the minimum and 1 at the maximum. */
    public double at(double value) {
        // The fraction can fall outside 0..1 for values off the axis; on a log axis a non-positive
        // value gives -Infinity or NaN.
        if (log) return (Math.log(value) - Math.log(min)) / (Math.log(max) - Math.log(min));
        return (value - min) / (max - min);
    }

    /** The value a fraction of the axis names. */
    public double value(double at) {
        if (log) return Math.exp(Math.log(min) + at * (Math.log(max) - Math.log(min)));
        return min + at * (max - min);
    }

    /** Whether a value is drawable on this axis. */
    public boolean shows(double value) {
        return !Double.isNaN(value) && (!log || value > 0) && value >= min && value <= max;
    }

    /** The axis range after zooming by a factor around a fraction of it. */
    public Scale zoom(double focus, double factor) {
        // The fractions around focus are stretched by factor, then mapped back through value:
        // focus 0.5 with factor 0.5 keeps the middle half, 0.25..0.75.
        double lo = -focus * factor + focus;
        double hi = (1 - focus) * factor + focus;
        return new Scale(value(lo), value(hi), log);
    }

    /** The axis range after sliding by a fraction of it. */
    public Scale pan(double fraction) {
        // A fraction of 0.1 slides the window by a tenth of its span, measured in log space on log
        // axes.
        return new Scale(value(fraction), value(1 + fraction), log);
    }

    /** Up to roughly `most` ticks, every one of them a value the axis shows. */
    public List<Double> ticks(int most) {
        List<Double> out = new ArrayList<>();
        if (most < 1) return out;
        if (log) {
            int first = (int) Math.floor(Math.log10(min));
            int last = (int) Math.ceil(Math.log10(max));
            int decades = last - first;
            // The mantissa set depends on how many decades fit: 1..1000 spans 3 decades, and for
            // most 10 the 27 nine-step ticks are too many but 9 with 1, 2, 5 fit.
            double[] steps = decades * 9 <= most ? new double[]{1, 2, 3, 4, 5, 6, 7, 8, 9}
                : decades * 3 <= most ? new double[]{1, 2, 5}
                : decades <= most ? new double[]{1} : new double[0];
            if (steps.length == 0) {
                // Too many decades even for one tick each: the powers of ten are thinned, so 20
                // decades at most 5 keeps every 4th.
                int skip = (int) Math.ceil(decades / (double) most);
                for (int power = first; power <= last; power += skip) add(out, Math.pow(10, power));
                return out;
            }
            for (int power = first; power <= last; power++)
                for (double step : steps) add(out, step * Math.pow(10, power));
            // An axis this narrow has no interior decade to find. Name the
            // values themselves: losing the axis would lose the chart.
            if (out.size() < 2) {
                out.clear();
                double step = niceStep(max - min, most);
                for (double tick = Math.ceil(min / step) * step; tick <= max; tick += step) {
                    // Stops when the step is below the tick's floating-point resolution and adding
                    // it changes nothing.
                    if (tick + step == tick) break;
                    add(out, tick);
                }
            }
            return out;
        }
        double step = niceStep(max - min, most);
        // The small tolerance lets a tick that lands on max survive rounding; ticks within a
        // billionth of a step of zero print as exactly 0.
        for (double tick = Math.ceil(min / step) * step; tick <= max + step * 1e-9; tick += step) {
            if (tick + step == tick) break;
            add(out, Math.abs(tick) < step * 1e-9 ? 0 : tick);
        }
        return out;
    }

    private void add(List<Double> out, double tick) {
        // Round to twelve significant digits so float noise doesn't show: a
        // tick printed as 0.000640000000000001 always looks wrong.
        tick = Double.parseDouble(String.format(Locale.ROOT, "%.12g", tick));
        // Ticks near a bound are kept even when rounding pushed them just off the axis.
        if (shows(tick) || StatMath.near(tick, min) || StatMath.near(tick, max)) out.add(tick);
    }

    /** A 1-2-5 step that lays about `most` ticks across a span. */
    static double niceStep(double span, int most) {
        // Span 100 over 7 ticks is 14.3 roughly, under power 10; step 1 × 10 falls short and 2 ×
        // 10 = 20 is returned.
        double rough = span / Math.max(1, most);
        double power = Math.pow(10, Math.floor(Math.log10(rough)));
        for (double step : new double[]{1, 2, 5, 10}) {
            if (step * power >= rough) return step * power;
        }
        return 10 * power;
    }
}
