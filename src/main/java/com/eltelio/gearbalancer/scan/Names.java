/*
 * Translates vanilla attribute ids between the bare spelling and the prefixed spelling, in both
 * directions. The static block fills two mirrored maps through pair, putting each name under
 * generic., player. or zombie.; attribute turns a bare id into its prefixed form, and attributeId
 * turns a prefixed name back into the bare id while parsing. Ids missing from the table pass
 * through unchanged.
 */
package com.eltelio.gearbalancer.scan;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

/**
 * Attribute names in their two spellings: the bare {@code minecraft:x} and the prefixed
 * {@code minecraft:generic.x}, {@code minecraft:player.x} or {@code minecraft:zombie.x}.
 */
public final class Names {
    private static final Map<String, String> LEGACY = new HashMap<>();
    private static final Map<String, String> MODERN = new HashMap<>();

    static {
        for (String path : List.of("armor", "armor_toughness", "attack_damage", "attack_knockback", "attack_speed", "burning_time",
                "explosion_knockback_resistance", "fall_damage_multiplier", "flying_speed", "follow_range", "gravity", "jump_strength",
                "knockback_resistance", "luck", "max_absorption", "max_health", "movement_efficiency", "movement_speed",
                "oxygen_bonus", "safe_fall_distance", "scale", "step_height", "water_movement_efficiency")) {
            pair(path, "generic." + path);
        }
        for (String path : List.of("block_break_speed", "block_interaction_range", "entity_interaction_range", "mining_efficiency",
            "sneaking_speed", "submerged_mining_speed", "sweeping_damage_ratio")) {
            pair(path, "player." + path);
        }
        pair("spawn_reinforcements", "zombie.spawn_reinforcements");
    }

    private Names() {
    }

    /**
     * Each call adds one entry to each map, so the two stay exact inverses; e.g. pair("armor",
     * "generic.armor") maps minecraft:armor to minecraft:generic.armor and back.
     */
    private static void pair(String modern, String legacy) {
        LEGACY.put("minecraft:" + modern, "minecraft:" + legacy);
        MODERN.put("minecraft:" + legacy, "minecraft:" + modern);
    }

    /** The legacy spelling of a bare attribute id. Other ids are returned unchanged. */
    public static String attribute(Identifier id) {
        // The lookup uses the full namespaced string, so an id outside the minecraft namespace
        // never matches and is returned as is.
        String name = id.toString();
        return LEGACY.getOrDefault(name, name);
    }

    /** Parses an attribute id, turning a legacy spelling into the bare one; null if it does not parse. */
    public static Identifier attributeId(String name) {
        Identifier id = Identifier.tryParse(name);
        if (id == null) {
            return null;
        }
        String modern = MODERN.get(id.toString());
        // e.g. minecraft:generic.armor matches MODERN and becomes minecraft:armor, while
        // minecraft:armor has no MODERN entry and is returned as parsed.
        return modern == null ? id : Identifier.parse(modern);
    }
}
