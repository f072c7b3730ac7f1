/*
 * Orders trust from most to least certain; worse relies on this declaration order.
 */
package com.eltelio.gearbalancer.core;

/** How much to trust a number shown in the interface. */
public enum Confidence {
    /** Read from the item, exactly as the game computes it. */
    EXACT,
    /** Approximate. */
    PARTIAL,
    /** Not known. */
    UNKNOWN;

    /** The less certain of two; never more sure than its worst part. */
    public Confidence worse(Confidence other) {
        // The later constant wins; equal ones return this.
        return compareTo(other) >= 0 ? this : other;
    }
}
