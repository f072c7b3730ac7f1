/*
 * Stores one stat reading; NaN in value marks it unknown, and known tests exactly that, so MISSING
 * and unknown differ only in whether a reason is kept.
 */
package com.eltelio.gearbalancer.core;

import java.util.List;

/**
 * One readout of one stat: the value, the raw value, how sure it is and why.
 * An unknown stat holds NaN.
 */
public record Stat(double value, double raw, Confidence confidence, List<String> reasons) {

    public static final Stat MISSING = new Stat(Double.NaN, Double.NaN, Confidence.UNKNOWN, List.of());

    public static Stat unknown(final String reason) {
        return new Stat(Double.NaN, Double.NaN, Confidence.UNKNOWN, List.of(reason));
    }

    public boolean known() {
        return !Double.isNaN(value);
    }

}
