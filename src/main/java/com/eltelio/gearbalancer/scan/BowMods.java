/*
 * Supplies fixed ranged readings for a handful of other mods' bow, crossbow and blowgun classes,
 * chosen by comparing the item's class name against string constants so none of those mods has to
 * be loaded. read returns null for an unknown class, which tells BowRead to keep looking, while a
 * known class always gets a map. The blowgun is the one case read live, by walking that mod's
 * config objects through reflection.
 */
package com.eltelio.gearbalancer.scan;

import com.eltelio.gearbalancer.core.Bows;

import java.util.Map;

import net.minecraft.world.item.Item;

/** Bow and crossbow numbers for known mods' classes, matched by class name since the mod may be absent. */
final class BowMods {

    private static final String TWILIGHT = "twilightforest.item.";
    private static final String ENDER_BOW = TWILIGHT + "EnderBowItem";
    private static final String ICE_BOW = TWILIGHT + "IceBowItem";
    private static final String PHOENIX_BOW = "com.aetherteam.aether.item.combat.loot.PhoenixBowItem";
    private static final String SPELL_BOW = "com.hollingsworth.arsnouveau.common.items.SpellBow";
    private static final String SPELL_CROSSBOW = "com.hollingsworth.arsnouveau.common.items.SpellCrossbow";
    private static final String AUTOLOADER = "io.redspace.ironsspellbooks.item.weapons.AutoloaderCrossbow";
    private static final String BLOWGUN = "com.bobmowzie.mowziesmobs.server.item.ItemBlowgun";
    private static final String MOWZIE_CONFIG = "com.bobmowzie.mowziesmobs.server.config.ConfigHandler";
    /**
     * Passed to Bows.withArrow as the arrow value for the Ice Bow, on top of the plain bow
     * reading.
     */
    private static final double ICE_ARROW = 2.0;
    /** Projectile speed of the autoloader crossbow, the same as a full-drawn bow's. */
    private static final double AUTOLOADER_SPEED = 3.0;
    /** Dart speed of the blowgun. */
    private static final double BLOWGUN_SPEED = 3.0;
    /** Draw ticks of the blowgun. */
    private static final double BLOWGUN_DRAW = 5.0;

    private BowMods() {}

    /** Readings for a known mod's bow class, or null for any other class. */
    static Map<String, Double> read(Item item, String type) {
        // Matching is on the exact class name, so a subclass of any of these classes falls to
        // default and yields null.
        return switch (type) {
            case ENDER_BOW, PHOENIX_BOW, SPELL_BOW -> Bows.bowSpeed(AUTOLOADER_SPEED, Bows.BOW_DRAW);
            case ICE_BOW -> Bows.withArrow(Bows.bowSpeed(AUTOLOADER_SPEED, Bows.BOW_DRAW), ICE_ARROW);
            // 1.0 / 0.04 works out to 25, Bows.CROSSBOW_DRAW, the draw BowRead passes for the vanilla
            // crossbow.
            case SPELL_CROSSBOW -> Bows.crossbowSpeed(Bows.CROSSBOW_SPEED, 1.0 / 0.04, 1.0, 0.0);
            case AUTOLOADER -> Bows.crossbowSpeed(AUTOLOADER_SPEED, Bows.reload(75.0), 1.0, 0.0);
            case BLOWGUN -> blowgun(item);
            default -> null;
        };
    }

    /** The blowgun's dart damage, read from the mod's own config; empty when it cannot be read. */
    private static Map<String, Double> blowgun(Item item) {
        try {
            // Loaded through the item's own class loader and initialized, so the config holder's
            // static fields are set before they are read.
            var configHandler = Class.forName(MOWZIE_CONFIG, true, item.getClass().getClassLoader());
            var common = configHandler.getField("COMMON").get(null);
            var category = common.getClass().getField("TOOLS_AND_ABILITIES").get(common);
            var entry = category.getClass().getField("BLOW_GUN").get(category);
            var setting = entry.getClass().getField("attackDamage").get(entry);
            var damage = setting.getClass().getMethod("get").invoke(setting);
            // A damage that is not a Number or is zero or below gives an empty map rather than a
            // made-up reading.
            return damage instanceof Number n && n.doubleValue() > 0
                    ? Bows.withArrow(Bows.bowSpeed(BLOWGUN_SPEED, BLOWGUN_DRAW), n.doubleValue()) : Map.of();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return Map.of();
        }
    }
}
