/*
 * Reads equipment facts from an item's data components: slot checks for armor and animal armor,
 * presence checks for weapon, tool, glider and damage resistance, and a tier name. tier tries
 * three sources in order, the tool's incorrect-for-drops rule tag, the armor equipment asset, then
 * the repair material tag, and strips their affixes to one family word.
 */
package com.eltelio.gearbalancer.scan;

import java.util.regex.Pattern;

import net.minecraft.core.HolderSet;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EquipmentSlot;

/** Equipment facts read from item components. */
public final class Gear {

    private static final Pattern TIER_PREFIX = Pattern.compile("^incorrect_for_");
    private static final Pattern TIER_SUFFIX = Pattern.compile("_tools?$");
    private static final Pattern REPAIRS = Pattern.compile("^repairs_");
    private static final Pattern MATERIALS = Pattern.compile("_(tool|armor)_materials$");
    private static final Pattern ARMOR = Pattern.compile("_armor$");

    private Gear() {}

    public static boolean animalArmor(DataComponentGetter components) {
        var equippable = components.get(DataComponents.EQUIPPABLE);
        // Animal armor is gear whose equippable slot is BODY.
        return equippable != null && equippable.slot() == EquipmentSlot.BODY;
    }

    public static boolean armor(DataComponentGetter components) {
        var equippable = components.get(DataComponents.EQUIPPABLE);
        // HUMANOID_ARMOR covers the four player armor slots.
        return equippable != null && equippable.slot().getType() == EquipmentSlot.Type.HUMANOID_ARMOR;
    }

    public static String slot(DataComponentGetter components) {
        var equippable = components.get(DataComponents.EQUIPPABLE);
        // An empty string, not null, when the item cannot be equipped.
        return equippable == null ? "" : equippable.slot().getName();
    }

    public static boolean weapon(DataComponentGetter components) {
        return components.get(DataComponents.WEAPON) != null;
    }

    public static boolean tool(DataComponentGetter components) {
        return components.get(DataComponents.TOOL) != null;
    }

    public static boolean glider(DataComponentGetter components) {
        return components.get(DataComponents.GLIDER) != null;
    }

    public static boolean fireResistant(DataComponentGetter components) {
        return components.get(DataComponents.DAMAGE_RESISTANT) != null;
    }

    /** Tiering family a piece of gear belongs to: its tool tier, armor asset or repair material, else empty. */
    public static String tier(DataComponentGetter components) {
        var tool = components.get(DataComponents.TOOL);
        if (tool != null) {
            for (var rule : tool.rules()) {
                // Only rules explicitly marked not correct for drops are considered; a rule
                // without that flag counts as true and is skipped.
                if (rule.correctForDrops().orElse(true)) continue;
                var path = tagPath(rule.blocks());
                if (path.startsWith("incorrect_for_")) {
                    // The prefix and a _tool or _tools suffix are removed, so
                    // incorrect_for_wooden_tool gives wooden; the first such rule wins.
                    return TIER_SUFFIX.matcher(TIER_PREFIX.matcher(path).replaceFirst("")).replaceFirst("");
                }
            }
        }
        var equippable = components.get(DataComponents.EQUIPPABLE);
        if (equippable != null && equippable.slot().getType() == EquipmentSlot.Type.HUMANOID_ARMOR
                && equippable.assetId().isPresent()) {
            // Armor uses its equipment asset path, so this check comes before the repair tag.
            return equippable.assetId().get().identifier().getPath();
        }
        var repairable = components.get(DataComponents.REPAIRABLE);
        if (repairable != null) {
            var path = tagPath(repairable.items());
            if (!path.isEmpty()) {
                // Three strips in turn: repairs_ first, then _tool_materials or _armor_materials,
                // then a trailing _armor, so repairs_leather_armor gives leather and
                // diamond_tool_materials gives diamond.
                return ARMOR.matcher(MATERIALS.matcher(REPAIRS.matcher(path).replaceFirst(""))
                        .replaceFirst("")).replaceFirst("");
            }
        }
        return "";
    }

    /**
     * Gives the tag's path when the holder set is a named tag, and an empty string for a direct
     * list of holders.
     */
    private static String tagPath(HolderSet<?> holders) {
        return holders.unwrapKey()
                .map(key -> key.location().getPath())
                .orElse("");
    }
}
