/*
 * Converts vanilla attribute ids between the bare path form and a category-prefixed form. name
 * adds player., zombie. or generic. to a vanilla path, and id strips any of the four prefixes
 * again, so both spellings of a vanilla attribute resolve to one Identifier while other namespaces
 * pass through.
 */
package com.eltelio.gearbalancer.scan;

import java.util.List;
import java.util.Set;

import net.minecraft.resources.Identifier;

/** Vanilla attribute ids converted between their plain and category-prefixed forms. */
public final class Attrs {

    /** Category prefixes stripped from vanilla attribute names, in match order. */
    private static final List<String> PREFIXES = List.of("generic.", "horse.", "player.", "zombie.");

    /** The vanilla attributes named under the `player.` prefix, while `generic.` holds the rest. */
    private static final Set<String> PLAYER = Set.of(
            "block_break_speed",
            "block_interaction_range",
            "entity_interaction_range",
            "mining_efficiency",
            "sneaking_speed",
            "submerged_mining_speed",
            "sweeping_damage_ratio");

    private Attrs() {}

    /** Attribute id with its `player.`, `zombie.` or `generic.` prefix; modded ids are returned as they are. */
    public static String name(Identifier attribute) {
        // Only the default namespace is rewritten; an id in any other namespace comes back as its
        // full namespace:path string.
        if (!attribute.getNamespace().equals(Identifier.DEFAULT_NAMESPACE)) return attribute.toString();
        var path = attribute.getPath();
        if (PLAYER.contains(path)) return Identifier.DEFAULT_NAMESPACE + ":player." + path;
        if (path.equals("spawn_reinforcements")) return Identifier.DEFAULT_NAMESPACE + ":zombie." + path;
        // Every vanilla path not in PLAYER and not spawn_reinforcements lands here, so armor gives
        // minecraft:generic.armor.
        return Identifier.DEFAULT_NAMESPACE + ":generic." + path;
    }

    /**
     * Vanilla attribute from a name written with or without its category prefix, both forms reaching the
     * same value. Modded names pass through unchanged; unparsable or null names give null.
     */
    public static Identifier id(String name) {
        // A null or unparsable name leaves parsed null, which the next check returns as is.
        var parsed = name == null ? null : Identifier.tryParse(name);
        if (parsed == null || !parsed.getNamespace().equals(Identifier.DEFAULT_NAMESPACE)) return parsed;
        // The first matching prefix wins and only one is stripped, so minecraft:generic.armor and
        // minecraft:armor both give minecraft:armor.
        for (var prefix : PREFIXES) {
            if (parsed.getPath().startsWith(prefix)) {
                return Identifier.withDefaultNamespace(parsed.getPath().substring(prefix.length()));
            }
        }
        return parsed;
    }
}
