/*
 * Builds an Entry predicate from filter-bar text. tokens splits the text on unquoted whitespace,
 * and each token becomes one term through part. test then passes only when every term passes, so
 * an empty query matches every entry. The @, #, slot:, kind: and has: prefixes check substrings of
 * the entry's mod, tags, slots, kinds and marks. A name, operator and number token becomes a stat
 * comparison, whose name is resolved against the known set through Keys.resolve. Any other token
 * searches searchText.
 */
package com.eltelio.gearbalancer.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.DoublePredicate;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The filter bar's mini-language: whitespace-separated terms, ANDed.
 *
 * <pre>
 *   #gun_impact
 *   blast_radius>=14
 *   hardcoded<5
 *   has:exact                 has:damage        has:nothing
 *   @demonsweapons  -@minecraft   slot:ranged   kind:ranged
 *   berserker
 * </pre>
 *
 * Comparisons use a small epsilon, so {@code damage=200} also matches
 * values a hair away from 200. Quoted words stay together, and a leading
 * {@code -} negates a term.
 */
public final class Query implements Predicate<Entry> {

    /**
     * Group 1 is the stat name, group 2 the operator and group 3 a plain or negative decimal, or ?
     * for "unknown". "blast_radius>=14" splits into blast_radius, >= and 14; ".5" has no leading
     * digit, so it fails and falls to the text search.
     */
    private static final Pattern STAT =
            Pattern.compile("([a-zA-Z_][a-zA-Z0-9_.:%]*)(>=|<=|!=|>|<|=)(-?\\d+(?:\\.\\d+)?|\\?)");

    /**
     * The terms, ANDed in test.
     */
    private final List<Predicate<Entry>> parts = new ArrayList<>();

    /** Stat names that could not resolve. */
    public final List<String> problems = new ArrayList<>();

    /** Parses {@code text}; unresolvable stat names land in {@link #problems} and match nothing. */
    public static Query parse(String text, Set<String> known) {
        var query = new Query();
        for (String token : tokens(text)) query.add(token, known);
        return query;
    }

    private static List<String> tokens(String text) {
        var out = new ArrayList<String>();
        var current = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Quote marks toggle quoting and are dropped, so "two words" becomes the single token
            // two words; an unclosed quote runs to the end of the text.
            if (c == '"') { quoted = !quoted; continue; }
            if (Character.isWhitespace(c) && !quoted) {
                if (!current.isEmpty()) out.add(current.toString());
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        if (!current.isEmpty()) out.add(current.toString());
        return out;
    }

    private void add(String token, Set<String> known) {
        // A digit after the dash keeps the token unnegated, so -5 stays a text search for "-5"; a
        // lone - is also just text.
        boolean not = token.length() > 1 && token.startsWith("-") && !Character.isDigit(token.charAt(1));
        String body = not ? token.substring(1) : token;

        Predicate<Entry> term = part(body, known);
        if (term != null) parts.add(not ? term.negate() : term);
    }

    private Predicate<Entry> part(String body, Set<String> known) {
        // The prefixes and the text search use the lowercased form, while the stat branch passes
        // body with its own case to Keys.resolve.
        String lower = body.toLowerCase(Locale.ROOT);

        // The length check sends a bare @ or # to the text search.
        if (lower.startsWith("@") && lower.length() > 1) {
            String mod = lower.substring(1);
            // Namespace (item id) or human name (mod display name).
            return e -> e.mod.contains(mod) || e.modText.contains(mod);
        }
        if (lower.startsWith("#") && lower.length() > 1) {
            String tag = lower.substring(1);
            return e -> anyContains(e.tags, tag);
        }
        if (lower.startsWith("slot:")) {
            // An empty remainder matches any entry with at least one slot, since every string
            // contains "". kind: behaves the same way.
            String slot = lower.substring(5);
            return e -> anyContains(e.liveSlots, slot);
        }
        if (lower.startsWith("kind:")) {
            // Prefix match against the live kinds.
            String kind = lower.substring(5);
            return e -> {
                for (String k : e.liveKinds) if (k.startsWith(kind)) return true;
                return false;
            };
        }
        if (lower.startsWith("has:")) {
            String mark = lower.substring(4);
            if (mark.equals("nothing"))
                return entry -> Marks.facts(entry.liveMarks).isEmpty();
            return entry -> anyContains(entry.liveMarks, mark);
        }

        Matcher stat = STAT.matcher(body);
        if (stat.matches()) {
            String key = Keys.resolve(stat.group(1), known);
            if (key == null) {
                // The failing term makes the whole query match nothing, unless the token was
                // negated, in which case it matches everything.
                problems.add(stat.group(1));
                return e -> false;
            }
            return compare(key, stat.group(2), stat.group(3));
        }

        // Anything else is a plain text search.
        return e -> e.searchText.contains(lower);
    }

    private static boolean anyContains(Set<String> values, String part) {
        for (String value : values) if (value.contains(part)) return true;
        return false;
    }

    private static Predicate<Entry> compare(String key, String op, String number) {
        // Every operator except != asks for an unknown value, so "damage=?" finds unknown damage
        // and "damage!=?" finds known damage; entries without the key match neither.
        if (number.equals("?")) {
            boolean wantedUnknown = !op.equals("!=");
            return e -> e.has(key) && e.stat(key).known() != wantedUnknown;
        }
        double n = Double.parseDouble(number);
        var value = switch (op) {
            // The strict operators exclude values within the epsilon of n, and the inclusive ones
            // admit them, so damage>=200 also accepts 199.9999995.
            case ">" -> (DoublePredicate) v -> v > n && !same(v, n);
            case "<" -> (DoublePredicate) v -> v < n && !same(v, n);
            case ">=" -> (DoublePredicate) v -> v >= n || same(v, n);
            case "<=" -> (DoublePredicate) v -> v <= n || same(v, n);
            case "!=" -> (DoublePredicate) v -> !same(v, n);
            default -> (DoublePredicate) v -> same(v, n);
        };
        return e -> {
            Stat s = e.stat(key);
            // An unknown stat fails every numeric comparison, including !=.
            return s.known() && value.test(s.value());
        };
    }

    private static boolean same(double actual, double value) {
        return Math.abs(actual - value) < 1e-6;
    }

    @Override
    public boolean test(Entry entry) {
        for (Predicate<Entry> part : parts) if (!part.test(entry)) return false;
        return true;
    }
}
