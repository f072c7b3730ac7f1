/*
 * Works out the firing numbers for a ranged item by trying sources in a fixed order: settings of
 * two specific bow classes read by reflection, BowMods' table, Pastel and Dragon Bow special
 * cases, the RangedApi reading, and finally vanilla bow or crossbow defaults. A subclass earns
 * defaults only when plain shows it overrides nothing that could change firing and findClear shows
 * no other mod's mixins on the vanilla bow classes. Every reflective step falls back to an empty
 * map, so callers get no reading rather than a wrong one.
 */
package com.eltelio.gearbalancer.scan;

import com.eltelio.gearbalancer.core.Bows;

import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;

/** The numbers a bow or crossbow fires with: known mods' settings, the ranged-weapon API, or the vanilla
 *  defaults when no other mod's mixins touch the shared bow classes. */
public final class BowRead {

    private static final String ANTARCHY = "com.eltelio.antarchy.";
    private static final String ULTIMATE_BOW = ANTARCHY + "content.item.ultimate.UltimateBowItem";
    private static final String ULTIMATE_CROSSBOW = ANTARCHY + "content.item.ultimate.UltimateCrossbowItem";
    private static final String PASTEL = "earth.terrarium.pastel.";
    private static final String PASTEL_BEDROCK_BOW = PASTEL + "items.tools.BedrockBowItem";
    private static final String PASTEL_CROSSBOW = PASTEL + "items.ArrowheadCrossbow";
    /** Bedrock Bow velocity multiplier over the base bow velocity. */
    private static final float PASTEL_BEDROCK_BOW_SPEED = 1.3f;
    private static final String DRAGON_BOW = "com.iafenvoy.iceandfire.item.tool.DragonBowItem";
    /**
     * Extra methods the Dragon Bow may override and still be read with fixed numbers.
     */
    private static final Set<String> DRAGON_PLAIN = Set.of("getAllSupportedProjectiles", "releaseUsing");
    /** Arrow damage the Dragon Bow is read with. */
    private static final double DRAGONBONE_ARROW = 10;
    /** Bow-family base methods a plain override may carry without changing how the weapon fires. */
    private static final Set<String> PLAIN = Set.of(
            "isEnchantable", "getEnchantmentValue", "isValidRepairItem", "appendHoverText", "initializeClient",
            "isFoil", "isBarVisible", "getBarWidth", "getBarColor", "getName", "getDescriptionId",
            "shouldCauseReequipAnimation", "getDefaultProjectileRange");
    /** Extra methods a Pastel bow or crossbow may override and still count as plain. */
    private static final Set<String> PASTEL_PLAIN = Set.of(
            "getDefaultEnchantments", "getAllSupportedProjectiles", "getProjectileVelocityModifier",
            "getPullTimeModifier", "getDivergenceMod");
    /** Vanilla classes whose applied mixins are checked before trusting the default readings. */
    private static final Set<String> SHARED = Set.of(BowItem.class.getName(),
            CrossbowItem.class.getName(), ProjectileWeaponItem.class.getName());
    /** Mixin providers that are this mod's or the modloader's own wiring, not another mod touching firing. */
    private static final Set<String> OWN = Set.of(
            "com.eltelio.gearbalancer.", "net.fabricmc.", "net.neoforged.");
    /** Cached result of findClear, computed at first need. */
    private static volatile Boolean clear;

    private BowRead() {}

    /** Readings for a bow or crossbow item, or an empty map when its firing cannot be read safely. */
    public static Map<String, Double> read(Item item) {
        var type = item.getClass();
        var name = type.getName();
        // The bow's draw reading is 20 divided by the configured multiplier, so a multiplier of 2
        // gives 10; a missing or non-positive multiplier gives an empty map instead of a division
        // by zero or a negative value.
        if (name.equals(ULTIMATE_BOW)) {
            var damage = setting(type, "ultimateBowAttackDamage");
            var speed = setting(type, "ultimateBowDrawSpeedMultiplier");
            return damage == null || speed == null || speed <= 0 ? Map.of()
                    : Bows.bow(damage, Bows.BOW_DRAW / speed);
        }
        if (name.equals(ULTIMATE_CROSSBOW)) {
            var damage = setting(type, "ultimateCrossbowAttackDamage");
            var speed = setting(type, "ultimateCrossbowChargeSpeedMultiplier");
            // The charge value is floored and kept at least 1: a multiplier of 2 gives floor(12.5)
            // = 12, and 100 gives floor(0.25) = 0, raised to 1.
            return damage == null || speed == null || speed <= 0 ? Map.of()
                    : Bows.crossbow(damage, Math.max(1, Math.floor(Bows.CROSSBOW_DRAW / speed)),
                            constant(type, "MAX_ARROWS", 16.0), constant(type, "FIRE_COOLDOWN_TICKS", 5.0));
        }
        // BowMods returns null only for classes it does not know; an empty map from it is kept as
        // the final answer.
        var modset = BowMods.read(item, name);
        if (modset != null) return modset;
        // Anything outside the BowItem and CrossbowItem families gets no reading, even if it
        // extends ProjectileWeaponItem.
        if (!BowItem.class.isAssignableFrom(type) && !CrossbowItem.class.isAssignableFrom(type)) return Map.of();
        if (name.startsWith(PASTEL)) return pastel(item, type);
        if (name.equals(DRAGON_BOW) && plain(type, DRAGON_PLAIN))
            return Bows.withArrow(Bows.bowSpeed(Bows.BOW_SPEED, Bows.BOW_DRAW), DRAGONBONE_ARROW);
        // Only the two exact vanilla classes count here; any subclass must pass the checks below.
        var vanilla = type == BowItem.class || type == CrossbowItem.class;
        // A subclass goes on only if RangedApi.custom accepts it or it overrides nothing beyond
        // PLAIN and RangedApi.PLAIN.
        if (!vanilla && !RangedApi.custom(type) && !plain(type, RangedApi.PLAIN)) return Map.of();
        var usage = RangedApi.read(item);
        // A null reading from the API drops through to the vanilla defaults.
        if (usage != null) return usage;
        // Subclasses only inherit the defaults when no outside mixin touches the shared bow
        // classes.
        if (!vanilla && !clear()) return Map.of();
        return BowItem.class.isAssignableFrom(type) ? Bows.bowSpeed(Bows.BOW_SPEED, Bows.BOW_DRAW)
                : Bows.crossbowSpeed(Bows.CROSSBOW_SPEED, Bows.CROSSBOW_DRAW, 1.0, 0.0);
    }

    /** Pastel's bows: the Bedrock Bow's fixed velocity, or an arrowhead crossbow's own velocity modifier. */
    private static Map<String, Double> pastel(Item item, Class<?> type) {
        // The Bedrock Bow fires at 3.0 × 1.3 = 3.9 while keeping the bow's draw, BOW_DRAW.
        if (type.getName().equals(PASTEL_BEDROCK_BOW) && plain(type, PASTEL_PLAIN))
            return Bows.bowSpeed(Bows.BOW_SPEED * PASTEL_BEDROCK_BOW_SPEED, Bows.BOW_DRAW);
        if (!CrossbowItem.class.isAssignableFrom(type) || !plain(type, PASTEL_PLAIN)) return Map.of();
        try {
            // The class is only needed for isInstance and method lookup, so it is not initialized
            // here.
            var arrowhead = Class.forName(PASTEL_CROSSBOW, false, type.getClassLoader());
            if (!arrowhead.isInstance(item)) return Map.of();
            // The modifier is asked of a fresh stack of this item, so per-stack data such as
            // enchantments never takes part.
            var result = arrowhead.getMethod("getProjectileVelocityModifier", ItemStack.class).invoke(item, new ItemStack(item));
            // Only a positive Float is used; 3.15 times a modifier of 2 gives 6.3, anything else
            // gives an empty map.
            return result instanceof Float f && f > 0 ? Bows.crossbowSpeed(3.15f * f, Bows.CROSSBOW_DRAW, 1.0, 0.0) : Map.of();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return Map.of();
        }
    }

    /** Whether every non-private instance method declared below BowItem or CrossbowItem is in PLAIN or extra. */
    private static boolean plain(Class<?> type, Set<String> extra) {
        // Walks up the superclasses, returning true on reaching BowItem or CrossbowItem with every
        // class below it checked.
        for (var current = type; current != null; current = current.getSuperclass()) {
            if (current == BowItem.class || current == CrossbowItem.class) {
                return true;
            }
            // Any other game class met first, or running off the top of the hierarchy, means the
            // item is not a plain bow.
            if (current.getName().startsWith("net.minecraft.")) return false;
            for (var method : current.getDeclaredMethods()) {
                // Static, private, synthetic and bridge methods are ignored, and matching is by
                // name alone, so every overload of a listed name counts as plain.
                if (!Modifier.isStatic(method.getModifiers()) && !Modifier.isPrivate(method.getModifiers())
                        && !method.isSynthetic() && !method.isBridge()
                        && !PLAIN.contains(method.getName()) && !extra.contains(method.getName())) return false;
            }
        }
        return false;
    }

    /** Whether only this mod and the modloaders apply mixins to the shared bow classes, computed once. */
    private static boolean clear() {
        // The volatile is read once into a local; concurrent first calls may each run findClear,
        // and each stores its result.
        var flagged = clear;
        if (flagged == null) {
            flagged = findClear();
            clear = flagged;
        }
        return flagged;
    }

    /** Whether every mixin applied to the shared classes comes from an OWN package; false when unreadable. */
    private static boolean findClear() {
        try {
            // The Mixin classes are looked up by name, so without Mixin on the class path this
            // throws and the answer is false.
            var handle = Class.forName("org.spongepowered.asm.mixin.transformer.ClassInfo");
            var forName = handle.getMethod("forName", String.class);
            var applied = handle.getMethod("getAppliedMixins");
            var className = Class.forName("org.spongepowered.asm.mixin.extensibility.IMixinInfo").getMethod("getClassName");
            for (var vanilla : SHARED) {
                // ClassInfo.forName takes the slash-separated internal name, hence the replace.
                var info = forName.invoke(null, vanilla.replace('.', '/'));
                // No class info means the applied mixins cannot be checked, which counts as not
                // clear.
                if (info == null) return false;
                var mods = (Collection<?>) applied.invoke(info);
                for (var mod : mods) {
                    var provider = (String) className.invoke(mod);
                    // The class name of each applied mixin must start with one of the OWN
                    // prefixes; a single other one makes the answer false.
                    if (OWN.stream().noneMatch(provider::startsWith)) return false;
                }
            }
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /** An Antarchy setting read by reflection, or null when it cannot be read. */
    private static Double setting(Class<?> type, String name) {
        try {
            // Loaded and initialized through the item's class loader; each setting is a public
            // static no-argument method.
            var handle = Class.forName(ANTARCHY + "config.AntarchySettings", true, type.getClassLoader());
            var value = handle.getMethod(name).invoke(null);
            // A non-numeric return gives null, which read treats like an unreadable setting.
            return value instanceof Number n ? n.doubleValue() : null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /** A static int constant declared on the item class, or the fallback when it cannot be read. */
    private static double constant(Class<?> type, String field, double fallback) {
        try {
            // getDeclaredField looks only at the item class itself, not its superclasses;
            // setAccessible lets a private constant be read.
            var value = type.getDeclaredField(field);
            value.setAccessible(true);
            // getInt throws for a non-integral field, which the catch turns into the fallback.
            return value.getInt(null);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return fallback;
        }
    }
}
