/*
 * Finds numbers in tooltip text and decides whether a line naming an attribute shows an expected
 * value. numbers extracts each signed number with its printed decimal places and any trailing
 * percent sign, and check compares those against the accepted values through StatMath.nearShown.
 */
package com.eltelio.gearbalancer.core;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks whether a tooltip shows the expected number for an attribute. Kept free of Minecraft.
 */
public final class TooltipCheck {
    /**
     * Accepts comma-grouped thousands such as "1,234.5" or plain digits, with an optional sign
     * before and "%" after, spaces allowed between them.
     */
    private static final Pattern NUMBER =
            Pattern.compile("([+-]?)\\s*(\\d{1,3}(?:,\\d{3})+(?:\\.\\d+)?|\\d+(?:\\.\\d+)?)\\s*(%?)");

    private TooltipCheck() {}

    /** One number on a line: value as shown, its decimal places, and whether a % sign trails it. */
    public record Found(double value, int decimals, boolean percent) {}

    public static List<Found> numbers(final String line) {
        final List<Found> found = new ArrayList<>();
        final Matcher matcher = NUMBER.matcher(line);
        while (matcher.find()) {
            final String digits = matcher.group(2).replace(",", "");
            final int dot = digits.indexOf('.');
            double value = Double.parseDouble(digits);
            // A "+" or no sign both leave the value positive.
            if (matcher.group(1).equals("-")) value = -value;
            // Decimals are counted from the text. Example: "12.50%" gives value 12.5, 2 decimals,
            // percent true.
            found.add(new Found(value, dot < 0 ? 0 : digits.length() - dot - 1, !matcher.group(3).isEmpty()));
        }
        return found;
    }

    public enum Result {
        /** A line with the attribute's name shows one of the accepted values. */
        MATCH,
        /** A line with the attribute's name has numbers, none of them accepted. */
        MISMATCH,
        /** No line with the attribute's name has a number. */
        NO_LINE,
    }

    /** A number matches when an accepted value (times 100 for percentages) rounds to it at its
     *  printed precision, counted as at least two decimal places. */
    public static Result check(final List<String> lines, final String attributeName, final double... accepted) {
        Result result = Result.NO_LINE;
        for (final String line : lines) {
            if (!line.contains(attributeName)) continue;
            for (final Found found : numbers(line)) {
                // Any number on a line naming the attribute turns the result into MISMATCH, yet a
                // later accepted number on any line still returns MATCH.
                result = Result.MISMATCH;
                // Counting at least two decimals means a shown "5" accepts roughly 4.995 to 5.005,
                // not 4.5 to 5.5.
                final int decimals = Math.max(found.decimals(), 2);
                for (final double value : accepted) {
                    // Example: an accepted 0.15 against "+15%" compares 15.0 with 15 and matches.
                    if (StatMath.nearShown(found.percent() ? value * 100.0 : value, found.value(), decimals)) {
                        return Result.MATCH;
                    }
                }
            }
        }
        return result;
    }
}
