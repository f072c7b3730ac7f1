/*
 * Holds the stat key strings used across the judge, the two that start from a player base in the
 * main hand, and the plain item fact keys. resolve maps a typed word to a key from a given set:
 * exact match first, then a short alias table, then the last name segment, then a suffix match.
 */
package com.eltelio.gearbalancer.core;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** The fixed set of stat keys, and the vocabulary for names people actually type. */
public final class Keys {
    public static final String DAMAGE = "minecraft:generic.attack_damage";
    public static final String SPEED = "minecraft:generic.attack_speed";
    public static final String ARMOR = "minecraft:generic.armor";
    public static final String TOUGHNESS = "minecraft:generic.armor_toughness";
    public static final String KNOCKBACK_RESISTANCE = "minecraft:generic.knockback_resistance";
    public static final String HEALTH = "minecraft:generic.max_health";
    public static final String MOVE = "minecraft:generic.movement_speed";
    public static final String REACH = "minecraft:player.entity_interaction_range";

    public static final String DPS = "dps";
    public static final String RANGED = "ranged_damage";
    public static final String DURABILITY = "durability";
    public static final String STACK = "stack_size";
    public static final String ENCHANT = "enchantability";
    public static final String MINE_STONE = "mining_stone";
    public static final String MINE_LOG = "mining_log";
    public static final String MINE_DIRT = "mining_dirt";
    public static final String FOOD = "nutrition";
    public static final String SATURATION = "saturation";
    public static final String FIRE = "fire_resistant";

    /** Attributes that start from a base value when held in the main hand. */
    public static final Set<String> WITH_PLAYER_BASE = Set.of(DAMAGE, SPEED);

    /** Plain item facts. */
    public static final List<String> PLAIN = List.of(DURABILITY, STACK, ENCHANT, MINE_STONE, MINE_LOG, MINE_DIRT, FOOD, SATURATION, FIRE);

    /**
     * Judge.why strips this trailing '%' again to trace a percent stat under its attribute.
     */
    public static String percent(String attribute) { return attribute + "%"; }

    /**
     * Filled once by the static block below; an alias is returned even when it is not in the
     * caller's known set.
     */
    private static final Map<String, String> ALIASES = new LinkedHashMap<>();

    static {
        ALIASES.put("damage", DAMAGE);
        ALIASES.put("dmg", DAMAGE);
        ALIASES.put("speed", SPEED);
        ALIASES.put("armor", ARMOR);
        ALIASES.put("armour", ARMOR);
        ALIASES.put("toughness", TOUGHNESS);
        ALIASES.put("kb", KNOCKBACK_RESISTANCE);
        ALIASES.put("health", HEALTH);
        ALIASES.put("move", MOVE);
        ALIASES.put("reach", REACH);
        ALIASES.put("dura", DURABILITY);
        ALIASES.put("stack", STACK);
        ALIASES.put("enchant", ENCHANT);
        ALIASES.put("mining", MINE_STONE);
        ALIASES.put("food", FOOD);
    }

    private Keys() {}

    /** Resolve exact names, common short names, last name segments, then suffixes. */
    public static String resolve(String word, Set<String> known) {
        // Input is lowercased, so known keys only match exactly if stored lowercase.
        String input = word.toLowerCase(Locale.ROOT);
        if (known.contains(input)) return input;
        var alias = ALIASES.get(input);
        if (alias != null) return alias;
        String fallback = null;
        // A tail match returns at once. Otherwise the first key, in the set's iteration order,
        // that ends with the input is kept. 'interaction_range' is not the tail of REACH but is a
        // suffix of it, so it resolves there. Null comes back when nothing matches.
        for (String key : known) {
            String tail = tail(key);
            if (tail.equals(input)) return key;
            if (fallback == null && key.endsWith(input)) fallback = key;
        }
        return fallback;
    }

    /** The last dotted segment after the namespace colon. */
    public static String tail(String key) {
        // 'minecraft:generic.attack_damage' gives path 'generic.attack_damage' and tail
        // 'attack_damage'; with no colon or no dot the whole string or path is kept.
        String path = key.substring(key.indexOf(':') + 1);
        return path.substring(path.lastIndexOf('.') + 1);
    }
}
