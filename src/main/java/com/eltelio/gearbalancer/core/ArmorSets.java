/*
 * Sorts worn armor entries into sets. Each entry gets a slot and a set key, and pieces sharing a
 * key are gathered by slot. Each gathered group becomes a Group carrying its summed armor and
 * toughness and a name made from the words its pieces share. The default grouping takes the slot
 * from Slots.primary and the key from the entry's mod plus its id path with piece words removed;
 * the second of method accepts any two functions for these. Results come back sorted by total
 * armor, highest first, then by name without regard to case.
 */
package com.eltelio.gearbalancer.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

/** Groups related armor pieces from the current items.
 *  Pure; nothing here knows Minecraft. */
public final class ArmorSets {
    /** The armor slots a game can have, in the order a set lists its pieces. */
    public static final List<String> PIECES = List.of("head", "chest", "legs", "feet", "body");

    /** Words in an item id that name a piece rather than a set. */
    private static final Set<String> PIECE_WORDS = Set.of(
        "helmet", "helm", "hat", "cap", "hood", "mask", "crown", "headgear",
        "chestplate", "chest", "tunic", "plate", "robe", "jacket", "cuirass", "breastplate", "vest",
        "leggings", "legs", "pants", "greaves", "trousers",
        "boots", "shoes", "sabatons", "feet",
        "armor", "armour");

    /**
     * Splits an id path into words at underscores and slashes.
     */
    private static final Pattern WORD_BREAK = Pattern.compile("[_/]");
    private static final Pattern SPACES = Pattern.compile("\\s+");

    /** A worn set: its pieces by slot, and what the whole of them add up to. */
    public record Group(String key, String name, String mod, Map<String, Entry> pieces,
                         double armor, double toughness, boolean missing) {}

    private ArmorSets() {}

    /** Which armor slot a piece goes in, or empty if it is not worn in one. */
    public static String piece(Entry entry) {
        // Any slot outside PIECES yields "", which of treats as "skip this entry".
        String slot = Slots.primary(entry.after, entry.wornSlot);
        return PIECES.contains(slot) ? slot : "";
    }

    /** The set an item belongs to: its mod and its id path with the piece words left off. */
    public static String setKey(Entry entry) {
        // "minecraft:iron_helmet" gives path "iron_helmet", then words [iron, helmet], then
        // [iron], so the key is the entry's mod plus ":iron". With no colon, indexOf gives -1 and
        // the whole id is used as the path.
        int colon = entry.id.indexOf(':');
        String path = entry.id.substring(colon + 1);
        List<String> words = new ArrayList<>(Arrays.asList(WORD_BREAK.split(path)));
        words.removeIf(PIECE_WORDS::contains);
        // If every word is a piece word, as in "helmet", the whole path is kept so the key never
        // ends in an empty name.
        String rest = words.isEmpty() ? path : String.join("_", words);
        return entry.mod + ":" + rest;
    }

    /** Group worn pieces into sets. */
    public static List<Group> of(Collection<Entry> entries) {
        return of(entries, ArmorSets::piece, ArmorSets::setKey);
    }

    /** Group pieces into sets by whatever the caller says each one is. */
    public static List<Group> of(Collection<Entry> entries, Function<Entry, String> pieceOf, Function<Entry, String> setOf) {
        Map<String, Map<String, Entry>> found = new LinkedHashMap<>();
        for (Entry entry : entries) {
            // The key is computed only for entries that actually take an armor slot.
            String piece = pieceOf.apply(entry);
            if (piece.isEmpty()) continue;
            String key = setOf.apply(entry);
            Map<String, Entry> pieces = found.get(key);
            // With two iron helmets, the first goes under "mod:iron" and the second finds head
            // taken, tries "mod:iron#2", finds nothing there and starts it. A later chest piece
            // stops at the first copy still lacking a chest.
            int copy = 1;
            // A second piece for a slot already taken starts another copy of the set.
            while (pieces != null && pieces.containsKey(piece)) pieces = found.get(key + "#" + ++copy);
            if (copy > 1) key = key + "#" + copy;
            found.computeIfAbsent(key, k -> new LinkedHashMap<>()).put(piece, entry);
        }

        List<Group> out = new ArrayList<>();
        found.forEach((key, worn) -> {
            // Slot order, whatever order the mod listed them in.
            Map<String, Entry> pieces = new LinkedHashMap<>();
            // Pieces are rebuilt in PIECES order so every Group lists head before chest, whatever
            // order the entries arrived in.
            for (String slot : PIECES) if (worn.containsKey(slot)) pieces.put(slot, worn.get(slot));
            // What the pieces add up to; a piece that has the stat but no known value marks the set as missing.
            double armor = 0;
            double toughness = 0;
            boolean missing = false;
            for (Entry piece : pieces.values()) {
                // A piece with no such stat at all adds nothing and leaves missing untouched. Only
                // a stat that is present but unknown sets it.
                Stat armorStat = piece.stat("minecraft:generic.armor");
                Stat toughnessStat = piece.stat("minecraft:generic.armor_toughness");
                if (armorStat.known()) armor += armorStat.value();
                else if (piece.has("minecraft:generic.armor")) missing = true;
                if (toughnessStat.known()) toughness += toughnessStat.value();
                else if (piece.has("minecraft:generic.armor_toughness")) missing = true;
            }
            // The first piece in slot order supplies the set's mod label.
            Entry first = pieces.values().iterator().next();
            out.add(new Group(key, name(pieces.values()), first.modLabel(), pieces, armor, toughness, missing));
        });
        out.sort(Comparator.comparingDouble(Group::armor).reversed()
            .thenComparing(Group::name, String.CASE_INSENSITIVE_ORDER));
        return out;
    }

    /** "Netherite Helmet" and "Netherite Chestplate" read as "Netherite". */
    static String name(Collection<Entry> pieces) {
        // The name keeps words from the first piece in their order, each one kept only if every
        // piece's name contains it, compared without regard to case.
        List<String> first = null;
        List<List<String>> all = new ArrayList<>();
        for (Entry piece : pieces) {
            List<String> words = Arrays.asList(SPACES.split(piece.name.trim()));
            all.add(words);
            if (first == null) first = words;
        }
        // No pieces gives an empty name, and a single piece keeps its full name.
        if (first == null) return "";
        if (all.size() == 1) return String.join(" ", first);
        List<String> shared = new ArrayList<>();
        for (String word : first) {
            String lower = word.toLowerCase(Locale.ROOT);
            if (all.stream().allMatch(list -> list.stream().anyMatch(other -> other.toLowerCase(Locale.ROOT).equals(lower))))
                shared.add(word);
        }
        // When no word is common to all pieces, the first piece's whole name is used.
        return shared.isEmpty() ? String.join(" ", first) : String.join(" ", shared);
    }
}
