/*
 * Scales arrows and trident hits by the projectile changes the current rules make to items.
 * changes filters an item's compiled steps down to projectile fields. joined multiplies an arrow's
 * base damage once by an ammo factor times a bow factor, while hurt shifts a trident hit by how
 * far the rules move trident damage from eight. Ammo and bow reference values are cached in two
 * maps that fresh clears whenever the compiled rule set object changes. The arrow's base damage is
 * read through a field looked up once by reflection, and a persistent-data flag keeps an arrow
 * from being scaled on a later join.
 */
package com.eltelio.gearbalancer.rules;

import com.eltelio.gearbalancer.Platform;
import com.eltelio.gearbalancer.core.Bows;
import com.eltelio.gearbalancer.core.Entry;
import com.eltelio.gearbalancer.core.Projectiles;
import com.eltelio.gearbalancer.core.RuleMath;
import com.eltelio.gearbalancer.core.Rules;
import com.eltelio.gearbalancer.scan.BowRead;
import com.google.common.base.Suppliers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ProjectileWeaponItem;

/** Weapon rules that act on a thrown or loosed projectile rather than the weapon. */
public final class ProjectileRules {

    /** Marker that keeps one arrow from being scaled twice. */
    private static final String DONE = "gear_balancer:projectile";

    /** Base damage of each arrow type as shot from a plain bow, keyed by ammo
     *  item. */
    private static final Map<Item, Double> ARROWS = new ConcurrentHashMap<>();
    /** Normal full-draw power of each bow, keyed by bow item. */
    private static final Map<Item, Double> BOWS = new ConcurrentHashMap<>();
    /** The arrow's private base damage, found once by reflection. */
    private static final Supplier<Field> BASE = Suppliers.memoize(ProjectileRules::findBase);
    /** The rule set the cached values came from. */
    private static volatile RuleEngine.Compiled seen;

    private ProjectileRules() {
    }

    /** The projectile changes the rules make to an item, or none. */
    public static List<Rules.Change> changes(Item item) {
        // An item with no entry in the compiled field map gets null here, handled the same as no
        // steps.
        List<RuleMath.Step> steps = RuleEngine.current().fields().get(item);
        if (steps == null || steps.isEmpty()) return List.of();
        List<Rules.Change> out = new ArrayList<>();
        for (RuleMath.Step step : steps) {
            // Only changes whose field Projectiles.is accepts are kept; other field changes belong
            // to the weapon itself.
            if (Projectiles.is(step.change().field())) out.add(step.change());
        }
        return out;
    }

    /** Put an item's projectile changes onto its entry. */
    public static void read(Entry entry, Item item) {
        Projectiles.read(entry.plain, entry.rulelessPlain, changes(item));
    }

    /** Scale an arrow once, when it joins a server world. */
    public static void joined(Entity entity) {
        // Tridents are skipped here because their damage is adjusted per hit in hurt.
        if (!(entity instanceof AbstractArrow arrow) || entity instanceof ThrownTrident
                || entity.level().isClientSide()) return;
        if (!RuleEngine.current().arrows()) return;
        // Must run before either cache is read, so no value from an older rule set is used.
        fresh();
        double factor = arrowFactor(arrow) * bowFactor(arrow);
        // A factor of exactly 1.0 returns before the flag is set, so a later join under other
        // rules can still scale the arrow.
        if (factor == 1.0) return;
        CompoundTag data = Platform.get().persistentData(entity);
        // The flag turns a second join into a no-op, so damage is never multiplied twice.
        if (data.getBooleanOr(DONE, false)) return;
        Double base = base(arrow);
        // An unreadable base leaves the arrow's damage untouched.
        if (base == null) return;
        arrow.setBaseDamage(base * Projectiles.shave(factor));
        data.putBoolean(DONE, true);
    }

    /** An arrow's base damage, or NaN when it cannot be read. */
    public static double damage(AbstractArrow arrow) {
        Double base = base(arrow);
        return base == null ? Double.NaN : base;
    }

    /** A thrown trident's damage from the stack it was thrown as; eight when
     *  there is none. */
    public static float thrown(ItemStack weapon) {
        // Eight is the trident's thrown damage before any rule; the rules are applied to that
        // value.
        if (weapon == null || weapon.isEmpty()) return 8.0F;
        return (float) Projectiles.apply(Projectiles.TRIDENT_BASE, changes(weapon.getItem()), "trident.damage");
    }

    /** A trident hit, shifted by how far the rules move the trident's damage
     *  from eight. */
    public static float hurt(DamageSource source, float amount) {
        if (!source.is(DamageTypes.TRIDENT)
                || !(source.getDirectEntity() instanceof ThrownTrident trident)
                || !RuleEngine.current().trident()) return amount;
        // Example: rules raising the trident from 8 to 10 turn a hit of 8 into 10; rules lowering
        // it to 2 turn a hit of 4 into max(0, -2) = 0.
        return Math.max(0.0F, amount + thrown(trident.getWeaponItem()) - 8.0F);
    }

    /** Throw away values read under an older rule set. */
    private static void fresh() {
        RuleEngine.Compiled now = RuleEngine.current();
        // Compared by reference: a new compiled rule set is a new object, and that alone empties
        // the caches.
        if (seen == now) return;
        seen = now;
        ARROWS.clear();
        BOWS.clear();
    }

    /** An arrow's damage factor, judged by the ammo it was pulled from. An arrow
     *  without an ammo stack is left alone. */
    private static double arrowFactor(AbstractArrow arrow) {
        ItemStack ammo = arrow.getPickupItemStackOrigin();
        if (ammo.isEmpty()) return 1.0;
        List<Rules.Change> changes = changes(ammo.getItem());
        // Skips building a reference arrow when the rules leave arrow damage alone.
        if (!Projectiles.touches(changes, "arrow.damage")) return 1.0;
        Double original = original(arrow, ammo);
        // Without a usable reference value the factor stays 1.0.
        return original == null ? 1.0 : Projectiles.factor(original, changes, "arrow.damage");
    }

    /** What the arrow is worth before any rule touched it: built for a plain bow,
     *  so nothing the held bow carries can lift it. */
    private static Double original(AbstractArrow arrow, ItemStack ammo) {
        Double known = ARROWS.get(ammo.getItem());
        if (known != null) return known;
        // A reference arrow can only be built from an ArrowItem with a living owner.
        if (ammo.getItem() instanceof ArrowItem item && arrow.getOwner() instanceof LivingEntity owner) {
            try {
                // Built from a one-item copy of the ammo and a fresh plain bow, so neither the
                // real stack nor the held bow's traits affect the value.
                Double base = base(item.createArrow(arrow.level(), ammo.copyWithCount(1), owner, new ItemStack(Items.BOW)));
                // The negated test also rejects NaN; a rejected value is not cached, so the next
                // arrow tries again.
                if (base == null || !(base > 0.0)) return null;
                // Cached per ammo item until fresh sees a new rule set.
                ARROWS.put(ammo.getItem(), base);
                return base;
            } catch (RuntimeException | LinkageError broken) {
                // Fall back to the arrow's own base, uncached.
                return base(arrow);
            }
        }
        // Otherwise the arrow's own base.
        return base(arrow);
    }

    /** An arrow's base damage, read by reflection. */
    private static Double base(AbstractArrow arrow) {
        try {
            Field field = BASE.get();
            // The memoized lookup is never retried, so if it failed once every call here returns
            // null.
            return field == null ? null : field.getDouble(arrow);
        } catch (ReflectiveOperationException | RuntimeException broken) {
            return null;
        }
    }

    private static Field findBase() {
        try {
            // Looked up by the name "baseDamage"; any failure gives null, which makes base return
            // null.
            Field field = AbstractArrow.class.getDeclaredField("baseDamage");
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException | RuntimeException broken) {
            return null;
        }
    }

    /** Where the bow lands relative to its normal full draw. */
    private static double bowFactor(AbstractArrow arrow) {
        ItemStack weapon = weapon(arrow);
        if (weapon == null || weapon.isEmpty()) return 1.0;
        Item item = weapon.getItem();
        List<Rules.Change> changes = changes(item);
        if (!Projectiles.touches(changes, "bow.full_draw")) return 1.0;
        // Cached per bow item until the rule set changes; the factor compares this normal full
        // draw with the changed one.
        double normal = BOWS.computeIfAbsent(item, each -> Bows.normal(BowRead.read(each)));
        return Projectiles.factor(normal, changes, "bow.full_draw");
    }

    /** The weapon that fired it: the arrow's own, else a projectile weapon the
     *  owner is using or holding. */
    private static ItemStack weapon(AbstractArrow arrow) {
        // The arrow's own weapon stack wins when present.
        ItemStack weapon = arrow.getWeaponItem();
        if (weapon != null && !weapon.isEmpty()) return weapon;
        if (!(arrow.getOwner() instanceof LivingEntity owner)) return null;
        // Checked in order: the item in use, then main hand, then off hand; the first projectile
        // weapon found is taken.
        for (ItemStack held : List.of(owner.getUseItem(), owner.getMainHandItem(), owner.getOffhandItem())) {
            if (held.getItem() instanceof ProjectileWeaponItem) return held;
        }
        return null;
    }
}
