/*
 * Works out an item's stat lines after balancing rules, working only on plain StatLine lists.
 * steps pairs each change of a rule with the modifier id it stores under. apply then runs those
 * steps in order over a running copy of the lines: slotFor picks the slot, a rule's recorded `was`
 * value is checked for drift, and one applies the change by its op. Most ops end in fold, which
 * merges a delta into the line already holding the attribute, slot and id, or appends a new line.
 * field and scales handle component-field changes, which apply skips.
 */
package com.eltelio.gearbalancer.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.ToDoubleFunction;
import java.util.regex.Pattern;

/**
 * The arithmetic of rules. It reads no adapter: lines in, lines out, so the
 * identity, ordering and derivation can be checked without Minecraft.
 */
public final class RuleMath {

    /** The pack's attribute-modifier namespace for generated line ids. */
    public static final String NAMESPACE = "gear_balancer";

    /**
     * Matches any character outside lowercase letters, digits, `_`, `.` and `-`; input is
     * lowercased first, so a rule id "Iron Sword!" becomes "iron_sword_".
     */
    private static final Pattern UNSAFE = Pattern.compile("[^a-z0-9_.-]");

    /** A rule ready to run: one of its changes under the id it will store. */
    public record Step(Rules.Rule rule, Rules.Change change, String modifierId) {}

    /** A `was` entry the live value has drifted from. */
    public record Drift(String rule, String item, String attribute, double was, double now) {}

    public interface DriftSink {
        void drift(Drift drift);
    }

    private RuleMath() {}

    /** A rule's changes, each with the modifier id it will store —
     *  declared or generated — in the rule's order. */
    public static List<Step> steps(Rules.Rule rule) {
        List<Step> out = new ArrayList<>(rule.changes().size());
        for (int j = 0; j < rule.changes().size(); j++) {
            // The index is the change's position in the rule, so generated ids stay stable only
            // while the change order does: the second change of rule "swords" stores as
            // gear_balancer:swords/1.
            out.add(new Step(rule, rule.changes().get(j), modifierId(rule, rule.changes().get(j), j)));
        }
        return out;
    }

    /** The id a change stores under: declared, else `gear_balancer:<rule>/<n>`. */
    public static String modifierId(Rules.Rule rule, Rules.Change change, int index) {
        // A declared modifier is returned verbatim, without the cleaning applied to generated ids.
        if (change.modifier() != null) return change.modifier();
        String clean = UNSAFE.matcher(rule.id().toLowerCase(Locale.ROOT)).replaceAll("_");
        return NAMESPACE + ":" + clean + "/" + index;
    }

    /** The slot a change runs on: the rule's own, else the slot that already
     *  governs the attribute on this item, else the slot it would wear in. */
    public static String slotFor(List<StatLine> lines, String attribute, String wanted, String worn) {
        // Any value other than "auto" is used as given, without checking it against the lines.
        if (!wanted.equals("auto")) return wanted;
        List<StatLine> own = new ArrayList<>();
        for (StatLine line : lines) if (line.attribute().equals(attribute)) own.add(line);
        // Lines already carrying this attribute take priority, so the change lands beside what
        // governs it; only when none carry it do all lines and the worn slot decide.
        if (!own.isEmpty()) return Slots.primary(own, worn);
        return Slots.primary(lines, worn);
    }

    /** What the GUI shows and compares: the total over base plus matching lines. */
    public static double shown(List<StatLine> lines, String attribute, String slot, double base) {
        return StatMath.total(base, matching(lines, attribute, slot));
    }

    private static List<StatLine> matching(List<StatLine> lines, String attribute, String slot) {
        List<StatLine> out = new ArrayList<>();
        for (StatLine line : lines) {
            if (covers(line, attribute, slot)) out.add(line);
        }
        return out;
    }

    /** Whether a line controls an attribute on a slot — exact or inherited. */
    private static boolean covers(StatLine line, String attribute, String slot) {
        // An exact slot match short-circuits; otherwise Slots.matches decides whether the line's
        // slot covers the requested one.
        return line.attribute().equals(attribute)
            && (line.slot().equals(slot) || Slots.matches(line.slot(), slot));
    }

    /**
     * Whether addressing this slot targets the player's base for this
     * attribute: only for attributes in {@link Keys#WITH_PLAYER_BASE} on the
     * mainhand.
     */
    public static boolean withBase(String attribute, String slot) {
        return Keys.WITH_PLAYER_BASE.contains(attribute) && slot.equals("mainhand");
    }

    /**
     * What the table and compare show for a computed row: the total with the
     * base where {@link #withBase} holds, otherwise the equipment-only view
     * (every flat line on the slot, never percents).
     */
    public static double tableValue(List<StatLine> lines, String attribute, String slot, double base) {
        // Outside the base case only flat lines count: ADD 3, ADD 2 and MULTIPLY_BASE 0.1 on the
        // slot give 5.
        if (withBase(attribute, slot)) return shown(lines, attribute, slot, base);
        double adds = 0;
        for (StatLine line : matching(lines, attribute, slot)) {
            if (line.op() == StatLine.Op.ADD) adds += line.amount();
        }
        return adds;
    }

    /**
     * One item's lines after its rules. Rules run in order with the running
     * lines as input; each adjusted line keeps the id it holds.
     */
    public static List<StatLine> apply(List<StatLine> lines, List<Step> steps, ToDoubleFunction<String> base,
                                       String worn, String item, DriftSink drift) {
        // Steps work on a copy of the list; lines are replaced with set or add, never edited in
        // place.
        List<StatLine> out = new ArrayList<>(lines);
        for (Step step : steps) {
            Rules.Change change = step.change();
            // Field changes have no stat line; they go through field instead.
            if (change.isField()) continue;
            String attribute = change.attribute();
            // The slot is resolved against the running lines, so a line added by an earlier step
            // can steer a later "auto" change.
            String slot = slotFor(out, attribute, change.slot(), worn);
            double b = base.applyAsDouble(attribute);
            // Drift is checked before the change runs, comparing the recorded value with the
            // current table value through StatMath.nearShown at 2. A drifted entry is only
            // reported; the change still applies.
            Double was = step.rule().was().get(item);
            if (was != null && drift != null) {
                double now = tableValue(out, attribute, slot, b);
                if (!StatMath.nearShown(now, was, 2)) {
                    drift.drift(new Drift(step.rule().id(), item, attribute, was, now));
                }
            }
            one(out, step, attribute, slot, b, base);
        }
        return out;
    }

    // --- line folding ----------------------------------------------------------

    /** The id a folded line holds: the declared modifier, else the change's.
     *  Pooled lines (a declared `modifier`) share it across slots; unique
     *  lines are per (rule, slot). */
    private static String lineId(Step step, String slot) {
        // With a declared modifier every slot shares one id, so the line is pooled; otherwise the
        // cleaned slot is appended, so gear_balancer:swords/0 on "mainhand" becomes
        // gear_balancer:swords/0/mainhand.
        if (step.change().modifier() != null) return step.modifierId();
        return step.modifierId() + "/" + UNSAFE.matcher(slot.toLowerCase(Locale.ROOT)).replaceAll("_");
    }

    private static void one(List<StatLine> out, Step step, String attribute, String slot, double base,
                            ToDoubleFunction<String> bases) {
        Rules.Change change = step.change();
        double value = change.value();
        String own = change.modifier();
        // A change naming an operation skips the op switch entirely: multiplied reads the op
        // itself, treating set_shown and scale_shown specially and anything else as an amount to
        // add.
        if (change.operation() != null) {
            multiplied(out, step, attribute, slot, change.operation());
            return;
        }
        switch (change.op()) {
            // Without a declared modifier every line covering the attribute on the slot goes,
            // inherited ones included; with one, only lines holding that id.
            case "remove" -> out.removeIf(existing -> covers(existing, attribute, slot)
                && (own == null || existing.modifierId().equals(own)));
            case "set_raw" -> {
                // The keep == null guard keeps the first exact-slot ADD line's id. The new line
                // then prefers the declared id, then that kept id, then a generated one, so the
                // item keeps the id it already held.
                String keep = null;
                for (StatLine existing : out) {
                    if (keep == null && existing.attribute().equals(attribute)
                        && existing.slot().equals(slot) && existing.op() == StatLine.Op.ADD) {
                        keep = existing.modifierId();
                    }
                }
                out.removeIf(existing -> covers(existing, attribute, slot));
                out.add(new StatLine(slot, attribute, StatLine.Op.ADD, value,
                    own != null ? own : (keep != null ? keep : lineId(step, slot))));
            }
            case "add" -> fold(out, step, attribute, slot, value);
            case "depends_on" -> {
                String from = change.target();
                // The source's part above its own base, scaled: source shown 12 over base 4 gives
                // part 8, and value 0.5 folds 4 into this attribute. The source base comes from
                // bases, not from this attribute's base.
                double part = shown(out, from, slot, bases.applyAsDouble(from)) - bases.applyAsDouble(from);
                if (Math.abs(part * value) > 1e-12) fold(out, step, attribute, slot, part * value);
            }
            case "convert" -> {
                String to = change.target();
                // Moves the part above base into the target: shown 10 over base 1 gives 9, and
                // value 2 folds 18 into the target. All covering lines of the source go, and a
                // negligible result adds no line.
                double part = shown(out, attribute, slot, base) - base;
                out.removeIf(existing -> covers(existing, attribute, slot));
                if (Math.abs(part * value) > 1e-12) fold(out, step, to, slot, part * value);
            }
            case "multiply_base", "multiply_total" -> {
                // A declared modifier replaces its own line; lineId returns that declared id for
                // the new line.
                if (own != null) out.removeIf(existing -> covers(existing, attribute, slot)
                    && existing.modifierId().equals(own));
                out.add(new StatLine(slot, attribute,
                    change.op().equals("multiply_base") ? StatLine.Op.MULTIPLY_BASE : StatLine.Op.MULTIPLY_TOTAL,
                    value,
                    lineId(step, slot)));
            }
            case "set_shown", "scale_shown" -> {
                // Scaling with no covering lines does nothing; set_shown still proceeds.
                if (change.op().equals("scale_shown") && matching(out, attribute, slot).isEmpty()) break;
                if (!withBase(attribute, slot)) {
                    // Without the player base the table shows only the flat
                    // part: fold the delta into an addend, keeping the id the
                    // item holds so drift detection recognizes it.
                    double now = tableValue(out, attribute, slot, 0.0);
                    // The delta moves the flat total to the target: now 5 with scale_shown 1.2
                    // gives 6, so 1 is folded.
                    double delta = (change.op().equals("set_shown") ? value : now * value) - now;
                    if (Math.abs(delta) > 1e-12) fold(out, step, attribute, slot, delta);
                    break;
                }
                double now = shown(out, attribute, slot, base);
                double wanted = change.op().equals("set_shown") ? value : now * value;
                // Only flat additions fold; percent modifiers are left as found.
                List<StatLine> lines = matching(out, attribute, slot);
                // Percent lines are only read here: MULTIPLY_BASE amounts add together and
                // MULTIPLY_TOTAL amounts compound, so totals 0.1 and 0.2 give 1.1 × 1.2 = 1.32.
                double adds = 0, multiplyBase = 0, multiplyTotal = 1;
                for (StatLine line : lines) {
                    switch (line.op()) {
                        case ADD -> adds += line.amount();
                        case MULTIPLY_BASE -> multiplyBase += line.amount();
                        case MULTIPLY_TOTAL -> multiplyTotal *= 1 + line.amount();
                    }
                }
                double factor = (1 + multiplyBase) * multiplyTotal;
                // A factor near zero, such as MULTIPLY_BASE -1, can't be divided by. The percent
                // lines are dropped too, leaving only the one addend.
                if (Math.abs(factor) < 1e-9) {
                    // -100% blocks division; replace the lines with one flat
                    // addend that reaches the wanted total.
                    out.removeIf(existing -> covers(existing, attribute, slot));
                    out.add(new StatLine(slot, attribute, StatLine.Op.ADD, wanted - base,
                        lineId(step, slot)));
                    break;
                }
                // Solves (base + adds + delta) × factor = wanted: base 1, adds 3, factor 1.8 and
                // wanted 9 give 9 / 1.8 − 4 = 1.
                double delta = wanted / factor - (base + adds);
                if (Math.abs(delta) > 1e-12) fold(out, step, attribute, slot, delta);
            }
            default -> {
            }
        }
    }

    /** Scale one percent family over its own attribute+slot, by the units
     *  that family produces, keeping the ids the lines hold. */
    private static void multiplied(List<StatLine> out, Step step, String attribute, String slot, StatLine.Op op) {
        Rules.Change change = step.change();
        String own = change.modifier();
        double now = 0;
        boolean any = false;
        for (StatLine line : out) {
            if (covers(line, attribute, slot) && line.op() == op
                && (own == null || line.modifierId().equals(own))) {
                now += line.amount();
                any = true;
            }
        }
        double delta = switch (change.op()) {
            case "set_shown" -> change.value() - now;
            case "scale_shown" -> any ? now * change.value() - now : 0;
            default -> change.value();
        };
        if (Math.abs(delta) > 1e-12) fold(out, step, attribute, slot, op, delta);
    }

    private static void fold(List<StatLine> out, Step step, String attribute, String slot, double delta) {
        fold(out, step, attribute, slot, StatLine.Op.ADD, delta);
    }

    private static void fold(List<StatLine> out, Step step, String attribute, String slot,
                             StatLine.Op op, double delta) {
        String own = step.change().modifier();
        // The first exact attribute+slot line with the declared id, or without one the same op,
        // takes the delta and keeps its id. A declared-id line of a different op restarts from 0
        // under the new op. ADD 3 plus delta 2 becomes ADD 5.
        for (int i = 0; i < out.size(); i++) {
            StatLine line = out.get(i);
            if (line.attribute().equals(attribute) && line.slot().equals(slot)
                && (own != null ? line.modifierId().equals(own) : line.op() == op)) {
                out.set(i, new StatLine(line.slot(), attribute, op,
                    (line.op() == op ? line.amount() : 0) + delta, line.modifierId()));
                return;
            }
        }
        out.add(new StatLine(slot, attribute, op, delta, lineId(step, slot)));
    }

    // --- component fields --------------------------------------------------------

    /** Whether a change composes with sibling rules instead of overwriting them. */
    public static boolean scales(Rules.Change change) {
        // Multiply and offset are relative to the current value; set and other ops are not.
        return change.op().equals("multiply") || change.op().equals("offset");
    }

    /** A field value after one change; NaN when no value comes out. */
    public static double field(double current, Rules.Change change) {
        double value = change.value();
        // Current 4 becomes 6 under multiply 1.5 and 5.5 under offset 1.5. Any other op gives NaN.
        return switch (change.op()) {
            case "set" -> value;
            case "multiply" -> current * value;
            case "offset" -> current + value;
            default -> Double.NaN;
        };
    }
}
