/*
 * Holds one item or one variant of it: its identity, its attribute lines before and after the
 * rules, the same data with every rule taken off, and per-key plain, base and cap values. The
 * ruleless fields are read through the bare accessors, which fall back to the current data when no
 * ruleless data is stored. copy() duplicates the stored fields into fresh collections and leaves
 * the runtime fields at their defaults, so derived state has to be rebuilt for a copy.
 */
package com.eltelio.gearbalancer.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public final class Entry {
    public String id = "";
    /**
     * Variant 0 is the plain item; key() gives "x@2" for id "x" and variant 2.
     */
    public int variant;
    public String name = "";
    public String mod = "";
    /** The mod's display name; when blank, the mod id is shown instead. */
    public String modName = "";
    public String itemClass = "";
    public String tier = "";
    /** The tier the item carries with every rule taken off; null means the same as tier. */
    public String rulelessTier;
    public String wornSlot = "";
    public Set<String> kinds = new TreeSet<>();
    public Set<String> reasons = new TreeSet<>();
    public Set<String> tags = new TreeSet<>();
    public Set<String> marks = new TreeSet<>();
    public List<StatLine> before = new ArrayList<>();
    public List<StatLine> after = new ArrayList<>();
    public List<StatLine> curios = new ArrayList<>();
    /** Attribute lines with every rule taken off; when empty, after is used instead. */
    public List<StatLine> ruleless = new ArrayList<>();
    /** Curios attribute lines with every rule taken off; when empty, curios is used instead. */
    public List<StatLine> rulelessCurios = new ArrayList<>();
    /** Plain field values with every rule taken off; keys missing here fall back to plain. */
    public Map<String, Double> rulelessPlain = new TreeMap<>();
    public Map<String, Double> bases = new TreeMap<>();
    public Map<String, Double> caps = new TreeMap<>();
    public Map<String, Double> plain = new TreeMap<>();
    public boolean failed;
    public boolean removed;
    public boolean shownInTooltip = true;
    public String error = "";

    // Runtime-only state, not serialized and not carried over by copy().
    public transient Map<String, Stat> stats = new LinkedHashMap<>();
    public transient Set<String> liveMarks = new TreeSet<>();
    public transient Set<String> liveKinds = new TreeSet<>();
    public transient List<String> also = new ArrayList<>();
    public transient Confidence overall = Confidence.UNKNOWN;
    public transient boolean hidden;
    public transient String note = "";
    public transient String searchText = "";
    public transient String modText = "";
    public transient Set<String> liveSlots = Set.of();
    public transient Set<String> drafted = Set.of();
    public transient Entry original;

    public String key() {
        return variant == 0 ? id : id + "@" + variant;
    }

    public Stat stat(String key) {
        return stats.getOrDefault(key, Stat.MISSING);
    }

    public boolean has(String key) {
        return stats.containsKey(key);
    }

    /**
     * Adds the curios slots into the set returned for the after lines.
     */
    public Set<String> slots() {
        Set<String> out = Slots.used(after);
        out.addAll(Slots.used(curios));
        return out;
    }

    public String modLabel() {
        return modName.isEmpty() ? mod : modName;
    }

    /** Attribute lines with every rule off, falling back to what the item has now. */
    public List<StatLine> bare() {
        // An empty list counts as no ruleless data, so the current lines are shown instead.
        return ruleless.isEmpty() ? after : ruleless;
    }

    /** Curios attribute lines with every rule off, falling back to what the item has now. */
    public List<StatLine> bareCurios() {
        return rulelessCurios.isEmpty() ? curios : rulelessCurios;
    }

    /** The tier with every rule off, falling back to the current tier. */
    public String bareTier() {
        return rulelessTier != null ? rulelessTier : tier;
    }

    /** A plain field's value with every rule off, falling back to what the item holds now. */
    public Double barePlain(String key) {
        // containsKey is used rather than a null check, so a key stored with a null value here
        // returns null and does not fall back to plain.
        return rulelessPlain.containsKey(key) ? rulelessPlain.get(key) : plain.get(key);
    }

    /**
     * The collections are new, but the StatLine elements in the lists are shared with this entry.
     * original stays null, and the other runtime fields keep their defaults.
     */
    public Entry copy() {
        Entry out = new Entry();
        out.id = id;
        out.variant = variant;
        out.name = name;
        out.mod = mod;
        out.modName = modName;
        out.itemClass = itemClass;
        out.tier = tier;
        out.rulelessTier = rulelessTier;
        out.wornSlot = wornSlot;
        out.kinds = new TreeSet<>(kinds);
        out.reasons = new TreeSet<>(reasons);
        out.tags = new TreeSet<>(tags);
        out.marks = new TreeSet<>(marks);
        out.before = new ArrayList<>(before);
        out.after = new ArrayList<>(after);
        out.curios = new ArrayList<>(curios);
        out.ruleless = new ArrayList<>(ruleless);
        out.rulelessCurios = new ArrayList<>(rulelessCurios);
        out.rulelessPlain = new TreeMap<>(rulelessPlain);
        out.bases = new TreeMap<>(bases);
        out.caps = new TreeMap<>(caps);
        out.plain = new TreeMap<>(plain);
        out.failed = failed;
        out.removed = removed;
        out.shownInTooltip = shownInTooltip;
        out.error = error;
        return out;
    }

}
