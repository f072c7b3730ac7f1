/*
 * Fills an entry's judged view from its raw reads. apply resets the per-entry outputs and applies
 * notes and kind corrections. It then folds worn-check rows in as marks and runs attributes, plain
 * and derived in that order, because each later step reads stats the earlier ones stored. Last, it
 * rates overall confidence and builds the search text. Every stat carries a confidence and reason
 * strings. why rebuilds a readable trail for one key from before and after stat lines, curio lines
 * and those reasons.
 */
package com.eltelio.gearbalancer.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/** Turns raw statlines into confident numbers with receipts. */
public final class Judge {
    /**
     * Ceiling on hits counted per second when damage is turned into DPS; a faster attack speed is
     * clamped to this and noted as a hit_limit reason.
     */
    public static final double HITS_A_SECOND = 2.0;

    private Judge() {}

    /**
     * Expects the raw fields (marks, kinds, after, curios, plain, bases, caps) to be filled
     * already; it replaces stats, also and the live sets each call, so running it again recomputes
     * from scratch instead of piling up.
     */
    public static void apply(Entry entry, Notes notes, Worn worn) {
        entry.stats = new LinkedHashMap<>();
        entry.also = new ArrayList<>();
        entry.hidden = notes.hidden(entry);
        entry.note = notes.text(entry);
        // liveMarks starts as a copy so cosmetic marks can be dropped without touching the raw
        // marks.
        entry.liveMarks = new TreeSet<>(entry.marks);
        entry.liveMarks.removeIf(mark -> notes.cosmetic(entry, mark));
        entry.liveKinds = new TreeSet<>(entry.kinds);

        // notes.weapon may give null, and then neither branch below changes the kinds; only an
        // explicit TRUE or FALSE does.
        var declaredWeapon = notes.weapon(entry);
        if (Boolean.FALSE.equals(declaredWeapon)) {
            // Declared not a weapon: every guessed fighting kind is stripped, and 'other' is added
            // if that empties the set.
            GUESSES.forEach(entry.liveKinds::remove);
            if (entry.liveKinds.isEmpty()) entry.liveKinds.add("other");
        }
        // Declared a weapon but no melee or ranged kind was read: 'other' is swapped for
        // weapon_guess so later steps treat it as a guessed fighter.
        if (Boolean.TRUE.equals(declaredWeapon)
                && !entry.liveKinds.contains("melee")
                && !entry.liveKinds.contains("ranged")
                && !entry.liveKinds.contains("ranged_guess")) {
            entry.liveKinds.remove("other");
            entry.liveKinds.add("weapon_guess");
        }

        // Worn-check rows only count for variant 0 and when a worn source is given; otherwise the
        // loop sees none.
        var rows = entry.variant == 0 && worn != null ? worn.rows(entry.id) : List.<Worn.Row>of();
        var mismatches = new TreeMap<String, Worn.Row>();
        var extras = new TreeSet<String>();
        // mismatch rows are kept per attribute, and a later row for the same attribute replaces an
        // earlier one. extra rows become 'attr expected > actual' lines in also. gone rows add
        // REMOVED or SWAPS depending on entry.removed.
        for (var row : rows) switch (row.result) {
            case "mismatch" -> mismatches.put(row.attribute, row);
            case "extra" -> {
                extras.add(row.attribute);
                entry.also.add(row.attribute + " " + Csv.number(StatMath.round(row.expected)) + " > " + Csv.number(StatMath.round(row.actual)));
            }
            case "gone" -> entry.liveMarks.add(entry.removed ? Marks.REMOVED : Marks.SWAPS);
            default -> {}
        }
        // Both worn marks are in UNSURE_MARKS, so either one pulls the overall rating down to
        // PARTIAL.
        if (!extras.isEmpty()) entry.liveMarks.add(Marks.WORN);
        if (!mismatches.isEmpty()) entry.liveMarks.add(Marks.WORN_DIFFERENT);
        if (entry.removed) entry.liveMarks.add(Marks.REMOVED);

        // derived reads the DAMAGE and SPEED stats that attributes stores, so this order must
        // hold.
        attributes(entry, mismatches);
        plain(entry);
        derived(entry);

        entry.overall = overall(entry);
        // Only one warning mark is added, picked in priority order: failed read, then an unread
        // ranged stat, then no known damage.
        if (entry.failed) entry.liveMarks.add(Marks.UNREADABLE);
        else if (entry.has(Keys.RANGED) && !entry.stat(Keys.RANGED).known()) entry.liveMarks.add(Marks.RANGED_UNREAD);
        else if (entry.overall == Confidence.UNKNOWN) entry.liveMarks.add(Marks.NO_DAMAGE);
        var tier = notes.tier(entry);
        // Lowercased with Locale.ROOT so matching does not depend on the default locale.
        entry.searchText = (entry.name + " " + entry.id + " " + entry.modName + " " + tier).toLowerCase(Locale.ROOT);
        entry.modText = entry.modName.toLowerCase(Locale.ROOT);
        entry.liveSlots = entry.slots();
    }

    /**
     * Groups stat lines from the primary slot by attribute and turns each group into one or two
     * stats. Nothing is done on a failed read, which leaves DAMAGE for derived to mark unknown.
     */
    private static void attributes(Entry entry, Map<String, Worn.Row> mismatches) {
        if (entry.failed) return;
        String slot = Slots.primary(entry.after, entry.wornSlot);
        Map<String, List<StatLine>> groups = new LinkedHashMap<>();
        for (var line : entry.after) if (Slots.matches(line.slot(), slot)) groups.computeIfAbsent(line.attribute(), key -> new ArrayList<>()).add(line);

        // curio bonuses only fill in attributes the primary slot does not already have.
        Set<String> primary = Set.copyOf(groups.keySet());
        // If the primary slot gave nothing, every curio attribute is taken; the 'curio' attribute
        // itself never becomes a stat.
        for (var line : entry.curios) {
            if (line.attribute().equals("curio") || primary.contains(line.attribute())) continue;
            groups.computeIfAbsent(line.attribute(), key -> new ArrayList<>()).add(line);
        }

        for (var group : groups.entrySet()) {
            String attribute = group.getKey();
            List<StatLine> lines = dedupe(group.getValue());
            List<String> reasons = new ArrayList<>();
            Confidence confidence = Confidence.EXACT;
            // A stack, varies or partly-unread mark makes every attribute PARTIAL and lists that
            // mark as a reason.
            for (String mark : PARTIAL_MARKS) if (entry.liveMarks.contains(mark)) { confidence = Confidence.PARTIAL; reasons.add(mark); }
            // Combat hooks only cast doubt on damage when the primary slot is the main hand.
            if (attribute.equals(Keys.DAMAGE) && slot.equals("mainhand")) for (String mark : Marks.COMBAT_HOOKS) {
                if (entry.liveMarks.contains(mark)) { confidence = Confidence.PARTIAL; reasons.add(mark); }
            }
            var mismatch = mismatches.get(attribute);
            // The reason carries the value read while worn, rounded.
            if (mismatch != null) { confidence = Confidence.PARTIAL; reasons.add("differs_when_worn:" + Csv.number(StatMath.round(mismatch.actual))); }

            // A player base applies only to damage and speed in the main hand, and not when the
            // group came from curios (first line's slot starts with 'curio:').
            boolean base = Keys.WITH_PLAYER_BASE.contains(attribute) && slot.equals("mainhand") && !lines.get(0).slot().startsWith("curio:");
            double adds = 0; boolean hasAdd = false;
            double multiplies = 0; boolean hasMultiply = false;
            // ADD amounts are summed apart from all other ops. For example, +5 ADD and +0.2
            // MULTIPLY_TOTAL give adds 5 and multiplies 0.2.
            for (var line : lines) if (line.op() == StatLine.Op.ADD) { adds += line.amount(); hasAdd = true; } else { multiplies += line.amount(); hasMultiply = true; }

            if (base) {
                // The total is computed by StatMath.total from the player base, or 0 when none. It
                // is clamped to the cap if one exists, and the pre-cap total is kept as a reason.
                double total = StatMath.total(entry.bases.getOrDefault(attribute, 0.0), lines);
                Double cap = entry.caps.get(attribute);
                if (cap != null && total > cap) { reasons.add("capped:" + Csv.number(total)); total = cap; }
                entry.stats.put(attribute, new Stat(total, adds, confidence, reasons));
                continue;
            }
            // Flat adds go under the attribute key and multiplier sums under key+'%', so a group
            // with only multipliers yields only the '%' stat.
            if (hasAdd || !hasMultiply) entry.stats.put(attribute, new Stat(adds, adds, confidence, reasons));
            if (hasMultiply) entry.stats.put(Keys.percent(attribute), new Stat(multiplies, multiplies, confidence, reasons));
        }
    }

    /**
     * Keeps one line per slot, modifier id and op. A later duplicate replaces the earlier one's
     * value but keeps its position, since LinkedHashMap keeps insertion order on re-put.
     */
    private static List<StatLine> dedupe(List<StatLine> lines) {
        Map<String, StatLine> rows = new LinkedHashMap<>();
        for (var line : lines) rows.put(line.slot() + "|" + line.modifierId() + "|" + line.op(), line);
        return new ArrayList<>(rows.values());
    }

    private static void plain(Entry entry) {
        // Mobs publish every plain key they have; other entries only the fixed PLAIN list, in that
        // order.
        var keys = entry.liveKinds.contains("mob") ? List.copyOf(entry.plain.keySet()) : Keys.PLAIN;
        for (String key : keys) {
            var value = entry.plain.get(key);
            if (value == null) continue;
            // Durability is PARTIAL with a reason when the custom-durability mark is live.
            boolean broken = key.equals(Keys.DURABILITY) && entry.liveMarks.contains(Marks.DURABILITY);
            entry.stats.put(key, new Stat(value, value, broken ? Confidence.PARTIAL : Confidence.EXACT, broken ? List.of(Marks.DURABILITY) : List.of()));
        }
    }

    private static void derived(Entry entry) {
        boolean melee = entry.liveKinds.contains("melee");
        boolean ranged = entry.liveKinds.contains("ranged");
        boolean guessed = guessed(entry);
        // Gun, bow and arrow entries go to their own stat builders and skip the melee path
        // entirely; a failed read falls through here instead.
        if (Guns.is(entry) && !entry.failed) { Guns.stats(entry); return; }
        if (Bows.is(entry) && !entry.failed) { Bows.stats(entry); return; }
        if (Bows.isArrow(entry) && !entry.failed) { Bows.arrowStats(entry); return; }
        var damage = entry.stats.get(Keys.DAMAGE);
        var speed = entry.stats.get(Keys.SPEED);
        // Fighters without a damage stat get an unknown one, so overall sees a missing number
        // rather than an absent key.
        if (damage == null && (melee || guessed || entry.failed))
            entry.stats.put(Keys.DAMAGE, Stat.unknown(entry.failed ? "reader_failed" : "no_number"));
        // Tridents build their own ranged stats; other ranged kinds get an unknown ranged stat
        // that overall then cannot count as damage.
        if (Bows.isTrident(entry) && !entry.failed) Bows.tridentStats(entry);
        else if (ranged || entry.liveKinds.contains("ranged_guess")) entry.stats.put(Keys.RANGED, Stat.unknown(Marks.RANGED_UNREAD));
        // DPS needs a known damage backed by at least one main-hand damage line in after; damage
        // from curios alone is not enough.
        if (damage != null && damage.known() && !entry.after.stream().noneMatch(line -> Slots.matches(line.slot(), "mainhand") && line.attribute().equals(Keys.DAMAGE))) {
            // Without a known speed, the player base speed is used, or 4.0 if there is none.
            double attacksPerSecond = speed != null && speed.known() ? speed.value() : entry.bases.getOrDefault(Keys.SPEED, 4.0);
            // Reasons from damage and speed are merged without duplicates, and confidence becomes
            // the worse of the two.
            Set<String> reasons = new LinkedHashSet<>(damage.reasons());
            Confidence confidence = damage.confidence();
            if (speed != null) { reasons.addAll(speed.reasons()); confidence = confidence.worse(speed.confidence()); }
            // For example, damage 7 at speed 1.6 gives 11.2; at speed 4 hits clamp to 2, giving 14
            // plus 'hit_limit:4'.
            double hits = Math.min(attacksPerSecond, HITS_A_SECOND);
            if (attacksPerSecond > HITS_A_SECOND) reasons.add("hit_limit:" + Csv.number(StatMath.round(attacksPerSecond)));
            entry.stats.put(Keys.DPS, new Stat(damage.value() * hits, damage.value() * hits, confidence, new ArrayList<>(reasons)));
        } else if (melee || guessed) entry.stats.put(Keys.DPS, Stat.unknown("no_number"));
    }

    // true when the entry carries a guessed fighting kind.
    private static boolean guessed(Entry entry) {
        for (String kind : GUESSES) if (entry.liveKinds.contains(kind)) return true;
        return false;
    }

    /**
     * UNKNOWN on a failed read, or for any fighting kind with neither known melee nor known ranged
     * damage. Otherwise it starts PARTIAL for ranged kinds and EXACT for the rest. It drops to
     * PARTIAL when any stat is PARTIAL or an unsure mark is live.
     */
    private static Confidence overall(Entry entry) {
        if (entry.failed) return Confidence.UNKNOWN;
        boolean fights = entry.liveKinds.contains("melee") || entry.liveKinds.contains("ranged") || guessed(entry);
        boolean hasDamage = entry.stat(Keys.DAMAGE).known() || entry.stat(Keys.RANGED).known();
        if (fights && !hasDamage) return Confidence.UNKNOWN;
        Confidence worst = entry.liveKinds.contains("ranged") ? Confidence.PARTIAL : Confidence.EXACT;
        for (var stat : entry.stats.values()) if (stat.confidence() == Confidence.PARTIAL) worst = Confidence.PARTIAL;
        for (String mark : UNSURE_MARKS) if (entry.liveMarks.contains(mark)) worst = Confidence.PARTIAL;
        return worst;
    }

    /**
     * Builds labelled trail lines for one key. A trailing '%' is stripped to find the attribute,
     * and DPS is traced under ranged or melee damage. Before lines show as default when still
     * present after, or as dropped. New after lines show with a guessed source.
     */
    public static List<String> why(Entry entry, String key) {
        List<String> out = new ArrayList<>();
        Stat stat = entry.stat(key);
        String attribute = key.endsWith("%") ? key.substring(0, key.length() - 1) : key;
        if (key.equals(Keys.DPS) && Guns.is(entry)) { out.add("gun_formula:"); attribute = Keys.RANGED; }
        else if (key.equals(Keys.DPS) && Bows.is(entry)) { out.add("bow_formula:"); attribute = Keys.RANGED; }
        else if (key.equals(Keys.DPS)) { out.add("formula:dps"); attribute = Keys.DAMAGE; }
        else if (entry.plain.containsKey(key)) out.add("source:item");
        List<StatLine> before = of(entry.before, attribute);
        List<StatLine> after = of(entry.after, attribute);
        Double base = entry.bases.get(attribute);
        if (Keys.WITH_PLAYER_BASE.contains(attribute) && base != null && !after.isEmpty()) out.add("base:" + Csv.number(base));
        // contains compares slot, op and a near amount but not modifier id, so a line re-added
        // under a new id with the same value still reads as default.
        for (var line : before) out.add((contains(after, line) ? "default:" : "dropped:") + describe(line));
        for (var line : after) if (!contains(before, line)) out.add("added:" + describe(line) + " [" + source(line) + "]");
        for (var line : of(entry.curios, attribute)) out.add("curio:" + describe(line));
        for (String reason : stat.reasons()) out.add("reason:" + reason);
        if (!entry.error.isEmpty()) out.add("error:" + entry.error);
        return out;
    }

    private static List<StatLine> of(List<StatLine> lines, String attribute) {
        return lines.stream().filter(line -> line.attribute().equals(attribute)).toList();
    }

    private static boolean contains(List<StatLine> lines, StatLine line) {
        return lines.stream().anyMatch(other -> other.slot().equals(line.slot()) && other.op() == line.op() && StatMath.near(other.amount(), line.amount()));
    }

    /**
     * ADD shows the raw amount; other ops show amount×100 as a percent, so 0.15 MULTIPLY_BASE
     * reads '+15% of base'. Negatives keep their own minus sign.
     */
    private static String describe(StatLine line) {
        String amount = line.op() == StatLine.Op.ADD
                ? (line.amount() >= 0 ? "+" : "") + Csv.number(line.amount())
                : (line.amount() >= 0 ? "+" : "") + Csv.number(line.amount() * 100)
                        + (line.op() == StatLine.Op.MULTIPLY_BASE ? "% of base" : "% of total");
        return amount + " (" + line.slot() + ", " + line.modifierId() + ")";
    }

    private static String source(StatLine line) {
        // Namespace is the text before the first colon. No colon, an empty namespace or
        // 'minecraft' gives "a mod's code"; 'foo:bar' gives 'looks like foo'.
        String namespace = line.modifierId().contains(":") ? line.modifierId().substring(0, line.modifierId().indexOf(':')) : "";
        return namespace.isEmpty() || namespace.equals("minecraft") ? "a mod's code" : "looks like " + namespace;
    }

    /**
     * Marks that make every attribute stat PARTIAL in attributes.
     */
    private static final List<String> PARTIAL_MARKS = List.of(Marks.STACK, Marks.VARIES, Marks.PARTLY_UNREAD);
    /**
     * Marks that make the overall rating PARTIAL even when every stat is EXACT.
     */
    private static final List<String> UNSURE_MARKS = List.of(Marks.WORN, Marks.WORN_DIFFERENT, Marks.CURIO_UNREAD,
            Marks.SWAPS, Marks.HIT, Marks.BONUS, Marks.ATTACK);
    /**
     * Fighting kinds that were guessed rather than read; stripped when notes declare the entry not
     * a weapon.
     */
    private static final List<String> GUESSES = List.of("weapon_guess", "ranged_guess", "hook_only");
}
