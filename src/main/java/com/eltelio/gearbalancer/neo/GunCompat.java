/*
 * Reads and rewrites the numbers of Scorched Guns weapons. read reports a gun's damage, rate,
 * pellets, armor pen, spread and crit chance, along with global settings and falloff values. apply
 * keeps the first values seen for each registered gun in KEPT. It rebuilds each gun from those
 * kept values plus the rule steps for its item, and writes the result into the live Gun objects
 * through NBT tags. Extra projectile fields, found by reflection, have their damage scaled by the
 * same ratio as the main projectile. After any write, Scorched Guns' per-item gun cache is cleared
 * by reflection and the gun set can be re-sent to players.
 */
package com.eltelio.gearbalancer.neo;

import com.eltelio.gearbalancer.Common;
import com.eltelio.gearbalancer.core.Guns;
import com.eltelio.gearbalancer.core.RuleMath;
import com.eltelio.gearbalancer.sync.Sync;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.Item;

import top.ribs.scguns.Config;
import top.ribs.scguns.common.Gun;
import top.ribs.scguns.common.NetworkGunManager;
import top.ribs.scguns.item.GunItem;
import top.ribs.scguns.network.PacketHandler;
import top.ribs.scguns.network.message.S2CMessageUpdateGuns;

/** Reads and changes Scorched Guns weapons in place. */
final class GunCompat {
    /** Optional extra projectile fields on Gun. Lookup stops at the first missing one. */
    private static final List<Field> EXTRA_FIELDS =
        fields("projectile_1", "projectile_2", "projectile_3", "projectile_4");

    /**
     * Keyed by the gun ids from NetworkGunManager. Each entry holds the Gun object its values were
     * taken from, so apply can tell when that object has been replaced.
     */
    private static final Map<Identifier, Kept> KEPT = new ConcurrentHashMap<>();

    /**
     * Looked up once on first use. noGunCache records a failed lookup, so clearCaches never tries
     * again for the rest of the run.
     */
    private static Field gunCache;
    private static boolean noGunCache;

    /** The Gun that was edited and the unedited values this was done on. */
    private record Kept(Gun gun, Map<String, Double> values, List<Double> extras) {}

    private GunCompat() {}

    /** The numbers a Gun rule can read and change on this weapon. Empty for anything but a weapon from Scorched Guns. */
    static Map<String, Double> read(Item item) {
        if (!(item instanceof GunItem gunItem)) {
            return Map.of();
        }
        Gun gun = gunItem.getGun();
        if (gun == null || gun.getGeneral() == null || gun.getProjectile() == null) {
            return Map.of();
        }
        // values returns a new TreeMap, so adding the extra keys here changes nothing the caller
        // shares.
        Map<String, Double> out = values(gun);
        Gun.General general = gun.getGeneral();
        Gun.Projectile projectile = gun.getProjectile();
        // Global Scorched Guns settings are reported alongside the gun's own numbers
        out.put("gun.multiplier", multiplier());
        out.put("gun.burst", (double) general.getBurstAmount());
        // The falloff keys exist only for guns whose damage drops over the projectile's life. For
        // other guns a rule finds no such key.
        if (projectile.isDamageReduceOverLife()) {
            out.put("gun.falloff_start", (double) projectile.getDamageFalloffStart());
            out.put("gun.falloff_end", (double) projectile.getDamageFalloffEnd());
            out.put("gun.falloff_min", (double) projectile.getDamageFalloffMinMultiplier());
        }
        // Counts only extra projectile fields that hold a Projectile distinct from the main one;
        // null fields are not counted.
        out.put("gun.extra_projectiles", (double) extras(gun).size());
        out.put("gun.scaling", scaling() ? 1D : 0D);
        return out;
    }

    static Map<String, Double> original(Item item) {
        // KEPT is keyed by the manager's gun ids, so this finds values only where the item's
        // registry id equals the gun's id and apply has already run.
        Kept kept = KEPT.get(BuiltInRegistries.ITEM.getKey(item));
        return kept == null ? Map.of() : kept.values();
    }

    /** Everything that has been read and kept. */
    static Map<String, Map<String, Double>> originals() {
        Map<String, Map<String, Double>> out = new TreeMap<>();
        // Sorted by id text, with each inner map copied, so callers get a stable order and cannot
        // alter KEPT.
        KEPT.forEach((id, kept) -> out.put(id.toString(), new TreeMap<>(kept.values())));
        return out;
    }

    /**
     * Builds every gun from the numbers it was read at and writes their list over that. Nothing can accumulate.
     *
     * @param send whether changed guns are sent to the online players
     */
    static void apply(Map<Item, List<RuleMath.Step>> fields, MinecraftServer server, boolean send) {
        // With no manager or no registered guns, nothing is written and KEPT is left as it was.
        NetworkGunManager manager = NetworkGunManager.get();
        if (manager == null || manager.getRegisteredGuns() == null) {
            return;
        }
        Map<Identifier, Gun> guns = manager.getRegisteredGuns();
        boolean changed = false;
        boolean renewed = false;
        for (Map.Entry<Identifier, Gun> each : guns.entrySet()) {
            Gun gun = each.getValue();
            if (gun == null || gun.getGeneral() == null || gun.getProjectile() == null) {
                continue;
            }
            Kept kept = KEPT.get(each.getKey());
            // A Gun object different from the kept one means the gun was replaced. Its current
            // numbers, including each extra projectile's damage, become the new baseline.
            if (kept == null || kept.gun() != gun) {
                kept = new Kept(gun, values(gun), extras(gun).stream()
                    .map(projectile -> (double) projectile.getDamage()).toList());
                KEPT.put(each.getKey(), kept);
                renewed = true;
            }
            // Steps are applied to a copy of the kept baseline, in list order, each one seeing the
            // previous step's result.
            Map<String, Double> next = new HashMap<>(kept.values());
            for (RuleMath.Step step : fields.getOrDefault(BuiltInRegistries.ITEM.getValue(each.getKey()), List.of())) {
                String field = step.change().field();
                // Only the six names from values can change. Names read reports beyond those, such
                // as burst or falloff, and steps with no field are skipped.
                if (field != null && next.containsKey(field)) {
                    next.put(field, Guns.apply(field, next.get(field), step.change()));
                }
            }
            // The comparison is with the gun's present numbers, not the baseline. A gun already at
            // its target is not rewritten. A gun whose rules were removed differs from its
            // baseline and is written back to it.
            if (next.equals(values(gun))) {
                continue;
            }
            try {
                // A failing gun is logged and skipped, and the rest of the guns are still
                // processed.
                write(gun, next, kept);
                changed = true;
            } catch (RuntimeException broken) {
                Common.LOGGER.error("Gear Balancer rules: could not change gun {}: {}",
                    each.getKey(), broken.getMessage());
            }
        }
        // Forget guns that are no longer registered
        boolean dropped = KEPT.keySet().retainAll(guns.keySet());
        if (dropped || renewed) {
            // new keys or a new Gun. Sync it again.
            Sync.originalsChanged();
        }
        if (!changed) {
            return;
        }
        // Reached only when at least one gun was written, so unchanged runs neither clear caches
        // nor send packets.
        clearCaches();
        // Sending is skipped when no player is online.
        if (send && server != null && !server.getPlayerList().getPlayers().isEmpty()) {
            try {
                // The whole gun set is sent again
                PacketHandler.getPlayChannel().sendToAll(new S2CMessageUpdateGuns());
            } catch (RuntimeException broken) {
                Common.LOGGER.error("Gear Balancer rules: could not send guns to players: {}", broken.getMessage());
            }
        }
    }

    /** The numbers the rules know by their names. */
    private static Map<String, Double> values(Gun gun) {
        Map<String, Double> out = new TreeMap<>();
        Gun.General general = gun.getGeneral();
        Gun.Projectile projectile = gun.getProjectile();
        out.put("gun.damage", (double) projectile.getDamage());
        out.put("gun.rate", (double) general.getRate());
        out.put("gun.pellets", (double) general.getProjectileAmount());
        out.put("gun.armor_pen", (double) projectile.getArmorPen());
        out.put("gun.spread", (double) general.getSpread());
        out.put("gun.crit_chance", (double) general.getCriticalChance());
        return out;
    }

    private static void write(Gun gun, Map<String, Double> next, Kept kept) {
        CompoundTag general = new CompoundTag();
        // Rate and pellet count are integers, so rule results are rounded: 2.4 becomes 2 and 2.5
        // becomes 3.
        general.putInt("Rate", (int) Math.round(next.get("gun.rate")));
        general.putInt("ProjectileAmount", (int) Math.round(next.get("gun.pellets")));
        general.putFloat("Spread", next.get("gun.spread").floatValue());
        general.putFloat("CriticalChance", next.get("gun.crit_chance").floatValue());
        gun.getGeneral().deserializeNBT(general);
        CompoundTag projectile = new CompoundTag();
        projectile.putFloat("Damage", next.get("gun.damage").floatValue());
        projectile.putFloat("ArmorPen", next.get("gun.armor_pen").floatValue());
        gun.getProjectile().deserializeNBT(projectile);
        // Extra projectiles are scaled by the same ratio as the main damage, from their own kept values
        double before = kept.values().get("gun.damage");
        // Example: kept damage 8 and new damage 12 give a ratio of 1.5, so an extra projectile
        // kept at 4 is written as 6. A kept damage of 0 gives ratio 1, which avoids dividing by
        // zero.
        double ratio = before == 0D ? 1D : next.get("gun.damage") / before;
        List<Gun.Projectile> extras = extras(gun);
        // Stops at the shorter of the live extras and the kept extra damages, so the indexes of
        // both lists stay valid.
        for (int index = 0; index < extras.size() && index < kept.extras().size(); index++) {
            CompoundTag extra = new CompoundTag();
            extra.putFloat("Damage", (float) (kept.extras().get(index) * ratio));
            // Extra projectiles receive the main projectile's new armor pen directly rather than a
            // scaled value.
            extra.putFloat("ArmorPen", next.get("gun.armor_pen").floatValue());
            extras.get(index).deserializeNBT(extra);
        }
    }

    private static List<Field> fields(String... names) {
        List<Field> out = new ArrayList<>();
        for (String name : names) {
            try {
                // If projectile_3 is missing, the break means projectile_4 is not looked up even
                // if it exists.
                Field field = Gun.class.getDeclaredField(name);
                field.setAccessible(true);
                out.add(field);
            } catch (ReflectiveOperationException | RuntimeException missing) {
                break;
            }
        }
        return List.copyOf(out);
    }

    private static List<Gun.Projectile> extras(Gun gun) {
        List<Gun.Projectile> out = new ArrayList<>();
        for (Field field : EXTRA_FIELDS) {
            try {
                // A field holding the same object as the main projectile is skipped, so the main
                // projectile is never scaled twice. The first failing read ends the scan.
                if (field.get(gun) instanceof Gun.Projectile projectile
                        && projectile != gun.getProjectile()) {
                    out.add(projectile);
                }
            } catch (ReflectiveOperationException | RuntimeException missing) {
                break;
            }
        }
        return out;
    }

    /** Clears Scorched Guns' cache of guns built from stack tags, so changed values show. */
    private static void clearCaches() {
        if (noGunCache) {
            return;
        }
        try {
            if (gunCache == null) {
                gunCache = GunItem.class.getDeclaredField("modifiedGunCache");
                gunCache.setAccessible(true);
            }
            // Every registered item is scanned, and only GunItem instances have their cache
            // emptied.
            for (Item item : BuiltInRegistries.ITEM) {
                if (item instanceof GunItem gunItem) {
                    @SuppressWarnings("unchecked")
                    WeakHashMap<CompoundTag, Gun> map = (WeakHashMap<CompoundTag, Gun>) gunCache.get(gunItem);
                    if (map != null) {
                        map.clear();
                    }
                }
            }
        } catch (ReflectiveOperationException | RuntimeException missing) {
            // Set on any failure, so later calls return at once and only warn once.
            noGunCache = true;
            Common.LOGGER.warn("Gear Balancer: could not clear Scorched Guns' gun cache. "
                + "Guns with attachments update when their stack changes");
        }
    }

    /** Scorched Guns' global damage multiplier, or 1 when its config is not loaded. */
    private static double multiplier() {
        try {
            // Any runtime exception from reading the config is treated as the config not being
            // loaded.
            return Config.COMMON.gameplay.globalDamageMultiplier.get();
        } catch (RuntimeException notLoaded) {
            return 1D;
        }
    }

    /**
     * Reports false when the scaling config cannot be read, which read records as 0 under
     * "gun.scaling".
     */
    private static boolean scaling() {
        try {
            return Config.GunScalingConfig.getInstance().isScalingEnabled();
        } catch (RuntimeException notLoaded) {
            return false;
        }
    }
}
