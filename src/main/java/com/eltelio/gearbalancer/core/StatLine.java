/*
 * Plain data; op chooses which of StatMath.total's three passes applies the amount.
 */
package com.eltelio.gearbalancer.core;

/** One attribute modifier line of a rule: the slot it goes on, the attribute, how it applies,
 *  the amount and the modifier's id. */
public record StatLine(String slot, String attribute, Op op, double amount, String modifierId) {
    public enum Op {ADD, MULTIPLY_BASE, MULTIPLY_TOTAL}
}
