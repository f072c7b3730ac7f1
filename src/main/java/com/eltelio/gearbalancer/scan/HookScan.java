/*
 * Tags an item class with marks for behaviour it customizes, by asking reflection which class
 * declares each of a fixed list of item methods. A method declared anywhere outside the game or
 * modloader packages adds that hook's label. Results are cached per class in a concurrent map, so
 * the reflective scan runs about once per class however many items share it.
 */
package com.eltelio.gearbalancer.scan;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Recognizes custom implementations by the item methods overridden beyond the base class. */
public final class HookScan {

    /** An item method whose override outside the game and loaders gives the item a mark. */
    private record Hook(String label, String method, Class<?>... parameters) {}

    /** Item methods looked up on each item class, with the mark each override adds. */
    private static final Hook[] HOOKS = {
        new Hook("hit_hook", "hurtEnemy", ItemStack.class, LivingEntity.class, LivingEntity.class),
        new Hook("hit_hook", "postHurtEnemy", ItemStack.class, LivingEntity.class, LivingEntity.class),
        new Hook("damage_bonus", "getAttackDamageBonus", Entity.class, float.class, DamageSource.class),
        new Hook("attack_hook", "onLeftClickEntity", ItemStack.class, Player.class, Entity.class),
        new Hook("swing_hook", "onEntitySwing", ItemStack.class, LivingEntity.class, InteractionHand.class),
        new Hook("use", "use", Level.class, Player.class, InteractionHand.class),
        new Hook("use", "releaseUsing", ItemStack.class, Level.class, LivingEntity.class, int.class),
        new Hook("tick", "inventoryTick", ItemStack.class, ServerLevel.class, Entity.class, EquipmentSlot.class),
        new Hook("custom_durability", "getMaxDamage", ItemStack.class),
        new Hook("custom_attributes", "getDefaultAttributeModifiers", ItemStack.class),
    };

    /**
     * Keyed by the item's runtime class; entries are never removed.
     */
    private static final Map<Class<?>, Set<String>> CACHE = new ConcurrentHashMap<>();

    private HookScan() {}

    /** The hook marks an item's class overrides outside the game and loaders, cached per class. */
    public static Set<String> marks(Item item) {
        // computeIfAbsent runs scan only when the class has no entry yet.
        return CACHE.computeIfAbsent(item.getClass(), HookScan::scan);
    }

    private static Set<String> scan(Class<?> item) {
        // A TreeSet keeps the marks sorted and collapses labels shared by two hooks, such as
        // hit_hook and use.
        var marks = new TreeSet<String>();
        for (var hook : HOOKS) {
            try {
                // getMethod finds public methods including inherited ones and reports the nearest
                // class that declares it.
                var method = item.getMethod(hook.method(), hook.parameters());
                // A vanilla method overridden by a mod subclass reports the mod class, so it earns
                // the mark.
                if (!isGame(method.getDeclaringClass())) marks.add(hook.label());
            } catch (NoSuchMethodException ignored) {
            } catch (Throwable odd) {
                // An unreadable class is never thrown at a caller: the item is marked unread instead.
                marks.add("hooks_unread");
                // Marks found before the failure stay alongside hooks_unread, and the remaining
                // hooks are not checked.
                break;
            }
        }
        return marks;
    }

    /**
     * Game and loader classes count as base behaviour whose overrides add no mark.
     */
    private static boolean isGame(Class<?> type) {
        var name = type.getName();
        return name.startsWith("net.minecraft.")
                || name.startsWith("net.neoforged.")
                || name.startsWith("net.fabricmc.");
    }
}
