/*
 * Reads, records and rewrites the stats of guns registered with the Scorched Guns mod. apply takes
 * each registered gun, records its first-seen values in KEPT, runs that gun item's rule steps over
 * a copy of those values, and writes the result back only when it differs from what the gun
 * currently holds. read, original and originals report current and kept values to callers. KEPT is
 * keyed by gun id, renewed when a different Gun object appears under an id, pruned of ids no
 * longer registered, and Sync is told when it changes. After a write the per-stack gun caches are
 * cleared and, if asked, an update message goes to all players.
 */
package com.eltelio.gearbalancer.forge;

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
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.Item;

import top.ribs.scguns.Config;
import top.ribs.scguns.common.Gun;
import top.ribs.scguns.common.NetworkGunManager;
import top.ribs.scguns.item.GunItem;
import top.ribs.scguns.network.PacketHandler;
import top.ribs.scguns.network.message.S2CMessageUpdateGuns;

/**
 * Scorched Guns compatibility.
 *
 * <p>Gun stats are read from the registered {@code Gun}'s general and projectile parts and written back
 * through their NBT deserializers. Every read is guarded, so a missing part leaves the gun alone.
 *
 * <p>The gun cache and {@code alternateProjectiles} are reached by reflection, each looked up on its own
 * so that a missing one does not take the others down.
 */
final class GunCompat {

    /** The gun instance as first seen, with its original values and original extra projectile damages. */
    private record Kept(Gun gun, Map<String, Double> values, List<Double> extras) {}

    /**
     * Looked up once when the class loads; when it is null, extras() returns an empty list and
     * only the main projectile is edited.
     */
    private static final Field EXTRA_FIELD = field("alternateProjectiles");
    /**
     * Kept values per gun id; an entry is replaced when the registry holds a different Gun object
     * for that id, and removed when the id leaves the registry.
     */
    private static final Map<ResourceLocation, Kept> KEPT = new ConcurrentHashMap<>();

    /**
     * Resolved lazily by clearCaches; noGunCache becomes true after a failed lookup or read, so
     * the warning is logged once and later calls return at once.
     */
    private static Field gunCache;
    private static boolean noGunCache;

    private GunCompat() {}

    /** The current stats of a gun item, with SCGuns' global damage multiplier alongside; empty for other items. */
    static Map<String, Double> read(Item item) {
        // Non-gun items and guns missing a general or projectile part give an empty immutable map.
        if (!(item instanceof GunItem gunItem)) {
            return Map.of();
        }
        Gun gun = gunItem.getGun();
        if (gun == null || gun.getGeneral() == null || gun.getProjectile() == null) {
            return Map.of();
        }
        // values() returns a new mutable TreeMap, so the read-only keys below can be added to it.
        Map<String, Double> out = values(gun);
        Gun.General general = gun.getGeneral();
        Gun.Projectile projectile = gun.getProjectile();
        out.put("gun.multiplier", multiplier());
        out.put("gun.burst", (double) general.getBurstAmount());
        // Falloff keys are present only when the projectile's damage reduces over life.
        if (projectile.isDamageReduceOverLife()) {
            out.put("gun.falloff_start", (double) projectile.getDamageFalloffStart());
            out.put("gun.falloff_end", (double) projectile.getDamageFalloffEnd());
            out.put("gun.falloff_min", (double) projectile.getDamageFalloffMinMultiplier());
        }
        // Counts extra projectiles other than the main one; 0 when the field is missing or
        // unreadable.
        out.put("gun.extra_projectiles", (double) extras(gun).size());
        out.put("gun.scaling", scaling() ? 1.0 : 0.0);
        return out;
    }

    /** The gun's values before any rule changed them. */
    static Map<String, Double> original(Item item) {
        // An item apply has not yet recorded yields an empty map.
        Kept kept = KEPT.get(BuiltInRegistries.f_257033_.m_7981_(item));
        return kept == null ? Map.of() : kept.values();
    }

    /** Every kept gun with its original values, sorted by id. */
    static Map<String, Map<String, Double>> originals() {
        Map<String, Map<String, Double>> out = new TreeMap<>();
        // TreeMaps sort by the id string, and each value map is copied so callers do not hold
        // KEPT's own maps.
        KEPT.forEach((id, kept) -> out.put(id.toString(), new TreeMap<>(kept.values())));
        return out;
    }

    /**
     * Apply the gun field rules onto the registered guns, starting from each gun's original values so the
     * result does not depend on what was applied before.
     */
    static void apply(Map<Item, List<RuleMath.Step>> fields, MinecraftServer server, boolean send) {
        NetworkGunManager manager = NetworkGunManager.get();
        // Nothing happens while the gun manager or its gun map is unavailable.
        if (manager == null || manager.getRegisteredGuns() == null) {
            return;
        }
        Map<ResourceLocation, Gun> guns = manager.getRegisteredGuns();
        boolean changed = false;
        boolean renewed = false;
        for (Map.Entry<ResourceLocation, Gun> entry : guns.entrySet()) {
            Gun gun = entry.getValue();
            if (gun == null || gun.getGeneral() == null || gun.getProjectile() == null) {
                continue;
            }
            Kept kept = KEPT.get(entry.getKey());
            // The check is by identity, so a new Gun object under an old id is recorded again from
            // its values as they stand before this call writes to it.
            if (kept == null || kept.gun() != gun) {
                // First sight, or a new gun instance under this id: take its original values.
                kept = new Kept(gun, values(gun),
                    extras(gun).stream().map(projectile -> (double) projectile.getDamage()).toList());
                KEPT.put(entry.getKey(), kept);
                renewed = true;
            }
            // Steps run in list order over a copy of the kept values, so reapplying the same rules
            // gives the same result; a step whose field is null or not a values() key is skipped.
            // Example: kept gun.damage 10 gives Guns.apply's result on 10, whatever the gun holds
            // now.
            Map<String, Double> next = new HashMap<>(kept.values());
            for (RuleMath.Step step : fields.getOrDefault(
                BuiltInRegistries.f_257033_.m_7745_(entry.getKey()), List.of())) {
                String field = step.change().field();
                if (field != null && next.containsKey(field)) {
                    next.put(field, Guns.apply(field, next.get(field), step.change()));
                }
            }
            // No write when the result already matches the gun; a gun whose rules were removed
            // differs from its kept values and is written back to them.
            if (next.equals(values(gun))) {
                continue;
            }
            // A failing write is logged and the loop goes on with the other guns; changed is set
            // only when write returns.
            try {
                write(gun, next, kept);
                changed = true;
            } catch (RuntimeException broken) {
                Common.LOGGER.error("Gear Balancer rules: could not change gun {}: {}",
                    entry.getKey(), broken.getMessage());
            }
        }
        // retainAll drops kept ids that are no longer registered and returns true if it removed
        // any; it comes before renewed in the condition, so the pruning runs on every call.
        if (KEPT.keySet().retainAll(guns.keySet()) || renewed) {
            Sync.originalsChanged();
        }
        if (!changed) {
            return;
        }
        // Caches are cleared, and the packet may be sent, only when at least one gun was written.
        clearCaches();
        // The update goes out only when send is true, a server is given and the list from
        // server.m_6846_().m_11314_() is not empty.
        if (send && server != null && !server.m_6846_().m_11314_().isEmpty()) {
            try {
                PacketHandler.getPlayChannel().sendToAll(new S2CMessageUpdateGuns());
            } catch (RuntimeException broken) {
                Common.LOGGER.error("Gear Balancer rules: could not send guns to players: {}",
                    broken.getMessage());
            }
        }
    }

    /**
     * The six stats rules may edit; write() reads exactly these keys, so every map passed to it
     * must hold all six.
     */
    private static Map<String, Double> values(Gun gun) {
        Map<String, Double> out = new TreeMap<>();
        Gun.General general = gun.getGeneral();
        Gun.Projectile projectile = gun.getProjectile();
        out.put("gun.damage", (double) projectile.getDamage());
        out.put("gun.rate", (double) general.getRate());
        out.put("gun.pellets", (double) projectile.getProjectileAmount());
        out.put("gun.armor_pen", (double) projectile.getArmorPen());
        out.put("gun.spread", (double) projectile.getSpread());
        out.put("gun.crit_chance", (double) projectile.getCriticalChance());
        return out;
    }

    /**
     * Builds one tag for the general part and one for the projectile part, each holding only the
     * edited keys, and hands each to that part's deserializeNBT.
     */
    private static void write(Gun gun, Map<String, Double> next, Kept kept) {
        CompoundTag general = new CompoundTag();
        // Rate and pellet count are stored as integers, so results are rounded: 2.5 becomes 3 and
        // 2.4 becomes 2.
        general.m_128405_("Rate", (int) Math.round(next.get("gun.rate")));
        gun.getGeneral().deserializeNBT(general);

        CompoundTag projectile = new CompoundTag();
        projectile.m_128405_("ProjectileAmount", (int) Math.round(next.get("gun.pellets")));
        projectile.m_128350_("Spread", next.get("gun.spread").floatValue());
        projectile.m_128350_("CriticalChance", next.get("gun.crit_chance").floatValue());
        projectile.m_128350_("Damage", next.get("gun.damage").floatValue());
        projectile.m_128350_("ArmorPen", next.get("gun.armor_pen").floatValue());
        gun.getProjectile().deserializeNBT(projectile);

        // Scale the extra projectiles by the same factor the main one moved, from their ORIGINAL damage.
        double before = kept.values().get("gun.damage");
        // Example: kept main damage 8 moved to 12 gives a ratio of 1.5, so an extra kept at 4 is
        // written as 6; a kept damage of 0 gives ratio 1, leaving extras at their kept damage and
        // avoiding a division by zero.
        double ratio = before == 0.0 ? 1.0 : next.get("gun.damage") / before;
        List<Gun.Projectile> extras = extras(gun);
        // Only indexes present in both the current extras and the kept list are written, and each
        // extra takes the main projectile's armor pen.
        for (int index = 0; index < extras.size() && index < kept.extras().size(); index++) {
            CompoundTag extra = new CompoundTag();
            extra.m_128350_("Damage", (float) (kept.extras().get(index) * ratio));
            extra.m_128350_("ArmorPen", next.get("gun.armor_pen").floatValue());
            extras.get(index).deserializeNBT(extra);
        }
    }

    /**
     * Returns the accessible declared field of Gun with this name.
     */
    private static Field field(String name) {
        try {
            Field field = Gun.class.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException | RuntimeException missing) {
            return null; // field missing: no extra projectiles, the rest keep working
        }
    }

    private static List<Gun.Projectile> extras(Gun gun) {
        List<Gun.Projectile> out = new ArrayList<>();
        // Always a new list; entries that are not a Gun.Projectile are skipped.
        if (EXTRA_FIELD == null) {
            return out;
        }
        try {
            Object value = EXTRA_FIELD.get(gun);
            if (value instanceof List<?> list) {
                for (Object each : list) {
                    // Skip the main projectile if the list holds it.
                    if (each instanceof Gun.Projectile projectile && projectile != gun.getProjectile()) {
                        out.add(projectile);
                    }
                }
            }
        } catch (ReflectiveOperationException | RuntimeException missing) {
            // unreadable; edit the main projectile alone
        }
        return out;
    }

    /** Clear SCGuns' per-stack gun cache, so changed guns reach stacks with attachments. */
    private static void clearCaches() {
        if (noGunCache) {
            return;
        }
        try {
            // The field is resolved on first use and reused on later calls.
            if (gunCache == null) {
                gunCache = GunItem.class.getDeclaredField("modifiedGunCache");
                gunCache.setAccessible(true);
            }
            // The cache field is read from each GunItem instance in the item registry and that
            // instance's map is cleared.
            for (Item item : BuiltInRegistries.f_257033_) {
                if (item instanceof GunItem gunItem) {
                    @SuppressWarnings("unchecked")
                    WeakHashMap<CompoundTag, Gun> map = (WeakHashMap<CompoundTag, Gun>) gunCache.get(gunItem);
                    if (map != null) {
                        map.clear();
                    }
                }
            }
        } catch (ReflectiveOperationException | RuntimeException missing) {
            noGunCache = true;
            Common.LOGGER.warn("Gear Balancer: could not clear Scorched Guns' gun cache. "
                + "Guns with attachments update when their stack changes");
        }
    }

    /** SCGuns' global damage multiplier. */
    private static double multiplier() {
        try {
            return Config.COMMON.gameplay.globalDamageMultiplier.get();
        } catch (RuntimeException notLoaded) {
            return 1.0; // config not loaded; leave the number alone
        }
    }

    /** Damage scaling is not read; always reported as off. */
    private static boolean scaling() {
        return false;
    }
}
