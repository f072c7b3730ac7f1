/*
 * Keeps a snapshot of the components each item had before rules changed it, and binds items to
 * component maps rebuilt from that snapshot. apply is the entry point: it saves the current
 * snapshots, restores every item, then calls patch for each compiled item. patch folds each rule
 * step into local values for durability, stack size, fire resistance and food, settles conflicts,
 * lets ToolRules.patch add its changes to the same builder, and binds the result. ORIGINALS is the
 * shared state, and every method that touches it is synchronized on the class.
 */
package com.eltelio.gearbalancer.rules;

import com.eltelio.gearbalancer.Common;
import com.eltelio.gearbalancer.core.Projectiles;
import com.eltelio.gearbalancer.core.RuleMath;
import com.eltelio.gearbalancer.core.Rules;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.component.Consumables;
import net.minecraft.world.item.component.DamageResistant;
import net.minecraft.world.item.component.UseRemainder;
import net.minecraft.world.item.consume_effects.ApplyStatusEffectsConsumeEffect;
import net.minecraft.world.item.consume_effects.ConsumeEffect;

/**
 * Rewrites an item's field components from its original snapshot: durability,
 * stack size, food, consume effects and fire resistance. The originals are kept
 * so every patch can be undone.
 */
final class FieldPatch {
    /**
     * Keyed by identity. An entry is added just before a patched map is bound to the item, and
     * restore clears all entries.
     */
    private static final Map<Item, DataComponentMap> ORIGINALS = new IdentityHashMap<>();

    private FieldPatch() {
    }

    /** The original components behind the current patch, or null when unpatched. */
    static synchronized DataComponentMap original(Item item) {
        return ORIGINALS.get(item);
    }

    /**
     * The baseline for reading an item: the saved original while the item is patched, otherwise
     * whatever map is currently bound.
     */
    static synchronized DataComponentMap components(Item item) {
        return ORIGINALS.getOrDefault(item, item.components());
    }

    /** True when this pass has bound patched components to the item. */
    static synchronized boolean patched(Item item) {
        return ORIGINALS.containsKey(item);
    }

    static synchronized boolean any() {
        return !ORIGINALS.isEmpty();
    }

    /**
     * Rebinds each saved original and forgets it, so afterwards patched() and any() report false.
     */
    static synchronized void restore() {
        ORIGINALS.forEach((item, components) -> item.builtInRegistryHolder().bindComponents(components));
        ORIGINALS.clear();
    }

    /**
     * Applies a compile: every patched item is restored first, then each compiled
     * item is patched starting from its original components, so patches never
     * build on an earlier patch.
     */
    static synchronized void apply(RuleEngine.Compiled compiled) {
        // Copied before restore() empties ORIGINALS, so an item that was already patched gets the
        // same saved original map passed to patch and recorded again.
        Map<Item, DataComponentMap> keep = new IdentityHashMap<>(ORIGINALS);
        restore();
        // Items patched by the last pass but missing from this compile stay restored.
        compiled.fields().forEach((item, steps) ->
                patch(item, keep.getOrDefault(item, item.components()), steps, compiled.ids().get(item)));
    }

    /** Fields this pass does not write itself. */
    private static boolean untouched(String field) {
        // Precedence groups this as (hooked and not tool.speed) or removal or limit, so tool.speed
        // is still handled here even when it is hooked.
        return Projectiles.hooked(field) && !"tool.speed".equals(field) || "removal".equals(field) || "limit".equals(field);
    }

    private static void patch(Item item, DataComponentMap original, List<RuleMath.Step> steps, String id) {
        // If every step targets a field handled elsewhere, the item is neither rebuilt nor
        // recorded. An empty step list also returns here, because allMatch is true on an empty
        // stream.
        if (steps.stream().allMatch(s -> untouched(s.change().field()))) return;

        // The copy of the full original means any component that no step writes carries over
        // unchanged.
        DataComponentMap.Builder builder = DataComponentMap.builder().addAll(original);
        Integer damage = original.get(DataComponents.MAX_DAMAGE);
        // hadDamage settles the durability-versus-stack conflict below in favour of items that
        // were already damageable.
        boolean hadDamage = damage != null;
        Integer stack = original.get(DataComponents.MAX_STACK_SIZE);
        DamageResistant resistant = original.get(DataComponents.DAMAGE_RESISTANT);
        boolean fire = resistant != null;

        FoodProperties oldFood = original.get(DataComponents.FOOD);
        boolean hasFood = oldFood != null;
        int nutrition = hasFood ? oldFood.nutrition() : 0;
        float saturation = hasFood ? oldFood.saturation() : 0f;
        boolean always = hasFood && oldFood.canAlwaysEat();
        Consumable oldConsumable = original.get(DataComponents.CONSUMABLE);
        // An item without a Consumable borrows the default food consumable's timing, animation,
        // sound and effects, which are used if a step adds food.
        Consumable base = oldConsumable == null ? Consumables.DEFAULT_FOOD : oldConsumable;
        float seconds = base.consumeSeconds();
        UseRemainder oldRemainder = original.get(DataComponents.USE_REMAINDER);
        Optional<ItemStackTemplate> leftover = oldRemainder == null
                ? Optional.empty() : Optional.of(oldRemainder.convertInto());
        // A mutable copy, so food.effect steps can edit the list before it is frozen with
        // List.copyOf.
        List<ConsumeEffect> effects = new ArrayList<>(base.onConsumeEffects());
        // The food, consumable and remainder components are written only when at least one food
        // step ran.
        boolean foodTouched = false;

        for (RuleMath.Step step : steps) {
            Rules.Change c = step.change();
            switch (c.field()) {
                case "max_damage" -> {
                    // A scaling change on an item with no durability is skipped; any other op
                    // starts from 0. A NaN result clears durability, otherwise the result is
                    // rounded with a floor of 1. For example, 74.6 becomes 75 and 0.4 becomes 1.
                    if (damage == null && RuleMath.scales(c)) break;
                    double scaled = RuleMath.field(damage == null ? 0 : damage, c);
                    damage = Double.isNaN(scaled) ? null : (int) Math.max(1, Math.round(scaled));
                }
                case "max_stack_size" -> {
                    // A missing stack size starts from 1. The result is rounded and clamped to
                    // 1..99, so 120.4 becomes 99, and NaN falls back to 1.
                    double scaled = RuleMath.field(stack == null ? 1 : stack, c);
                    stack = Double.isNaN(scaled) ? 1 : (int) Math.max(1, Math.min(99, Math.round(scaled)));
                }
                // A remove op always clears fire resistance. Otherwise the current state is fed in
                // as 0 or 1, and any result above 0.5 turns it on.
                case "fire_resistant" -> fire = !c.op().equals("remove") && RuleMath.field(fire ? 1 : 0, c) > 0.5;
                case "food" -> {
                    // Removes the food component from the item.
                    hasFood = false;
                    // A later food.* step in the same list sets hasFood back to true, which
                    // rebuilds food from the values remembered here.
                    foodTouched = true;
                }
                case "food.nutrition" -> {
                    // As with durability, scaling an item that has no food is skipped. Any other
                    // op creates food starting from nutrition 0, rounded and kept at 0 or above.
                    if (!hasFood && RuleMath.scales(c)) break;
                    nutrition = (int) Math.max(0, Math.round(RuleMath.field(nutrition, c)));
                    foodTouched = hasFood = true;
                }
                case "food.saturation" -> {
                    if (!hasFood && RuleMath.scales(c)) break;
                    saturation = (float) Math.max(0, RuleMath.field(saturation, c));
                    foodTouched = hasFood = true;
                }
                case "food.eat_seconds" -> {
                    if (!hasFood && RuleMath.scales(c)) break;
                    // Eat time has a floor of 0.05 seconds, so a rule cannot make eating instant.
                    seconds = (float) Math.max(0.05, RuleMath.field(seconds, c));
                    foodTouched = hasFood = true;
                }
                case "food.always_edible" -> {
                    // Only the value is read, so any op sets the flag: a value above 0.5 means the
                    // item can always be eaten.
                    always = c.value() > 0.5;
                    foodTouched = hasFood = true;
                }
                case "food.leftover" -> {
                    // A remove op clears the leftover. Any other op parses the target id, looks it
                    // up in the item registry and uses it as the use remainder.
                    leftover = c.op().equals("remove")
                            ? Optional.empty()
                            : Optional.of(new ItemStackTemplate(
                                BuiltInRegistries.ITEM.getValue(RuleEngine.parse(c.target()))));
                    foodTouched = hasFood = true;
                }
                case "food.effect" -> {
                    Holder<MobEffect> effect = BuiltInRegistries.MOB_EFFECT.get(
                            ResourceKey.create(Registries.MOB_EFFECT, RuleEngine.parse(c.target()))).orElse(null);
                    if (effect != null) {
                        // The status is first stripped from every apply-status entry, and entries
                        // left empty are dropped. An add therefore replaces an existing instance
                        // instead of duplicating it, and any other op just deletes it.
                        effects.replaceAll(each -> without(each, effect));
                        effects.removeIf(each -> each == null);
                        if (c.op().equals("add")) {
                            int duration = c.duration(), amplifier = c.amplifier();
                            // The change value is the chance that the effect applies, clamped to
                            // 0..1, so 1.5 becomes 1 and -0.2 becomes 0.
                            effects.add(new ApplyStatusEffectsConsumeEffect(
                                    new MobEffectInstance(effect, duration, amplifier),
                                    (float) Math.max(0, Math.min(1, c.value()))));
                        }
                    }
                    // This runs even when the effect id did not resolve, so an unknown effect
                    // still creates or keeps food.
                    foodTouched = hasFood = true;
                }
                default -> { }
            }
        }

        // An item cannot have durability and stack above 1 at the same time.
        if (damage != null && stack != null && stack > 1) {
            // When the item was damageable from the start, durability wins and the stack drops to
            // 1. When durability is being added, it is dropped and the stack stays. For example,
            // an original stack of 16 plus a max_damage rule leaves damage null.
            if (hadDamage) {
                Common.LOGGER.warn("Gear Balancer rules: {} cannot have durability and stack more than 1. Stack size stays 1", id);
                stack = 1;
            } else {
                Common.LOGGER.warn("Gear Balancer rules: {} stacks to {}, so it cannot get durability. Set its stack size to 1 first", id, stack);
                damage = null;
            }
        }

        if (damage != null) {
            builder.set(DataComponents.MAX_DAMAGE, damage);
            // DAMAGE starts at 0 only when the original lacked it. Stack size is forced to 1
            // whatever a stack rule asked for.
            if (!original.has(DataComponents.DAMAGE)) builder.set(DataComponents.DAMAGE, 0);
            builder.set(DataComponents.MAX_STACK_SIZE, 1);
        } else {
            // Setting a component to null removes it from the copied original.
            builder.set(DataComponents.MAX_DAMAGE, null);
            builder.set(DataComponents.DAMAGE, null);
            if (stack != null) builder.set(DataComponents.MAX_STACK_SIZE, stack);
        }
        // An existing resistance object is kept as is, an item that had none borrows netherite's,
        // and false removes it.
        builder.set(DataComponents.DAMAGE_RESISTANT, fire ? (resistant != null ? resistant : fireResistance()) : null);
        if (foodTouched) {
            builder.set(DataComponents.FOOD, hasFood ? new FoodProperties(nutrition, saturation, always) : null);
            if (hasFood) {
                builder.set(DataComponents.CONSUMABLE, new Consumable(seconds, base.animation(),
                        base.sound(), base.hasConsumeParticles(), List.copyOf(effects)));
                builder.set(DataComponents.USE_REMAINDER, leftover.map(UseRemainder::new).orElse(null));
            } else if (oldFood != null) {
                builder.set(DataComponents.CONSUMABLE, null);
                builder.set(DataComponents.USE_REMAINDER, null);
            }
        }
        // Tool steps add their changes to this same builder before it is built.
        ToolRules.patch(item, original, steps, builder);

        try {
            DataComponentMap next = builder.build();
            // The original is recorded only after the build succeeds. If the build throws, the
            // error is logged and the item stays on the original that restore bound.
            ORIGINALS.put(item, original);
            item.builtInRegistryHolder().bindComponents(next);
        } catch (RuntimeException broken) {
            Common.LOGGER.error("Gear Balancer rules: could not change {}: {}", id, broken.getMessage());
        }
    }

    /** The effect without the removed status, the effect itself when it never had it, or null when nothing remains. */
    private static ConsumeEffect without(ConsumeEffect effect, Holder<MobEffect> removed) {
        if (effect instanceof ApplyStatusEffectsConsumeEffect apply) {
            List<MobEffectInstance> kept = apply.effects().stream()
                    .filter(each -> !each.getEffect().equals(removed)).toList();
            // An unchanged size means the status was not present, so the original object is
            // returned. A rebuilt entry keeps the original probability.
            if (kept.size() == apply.effects().size()) return effect;
            return kept.isEmpty() ? null : new ApplyStatusEffectsConsumeEffect(kept, apply.probability());
        }
        return effect;
    }

    /** Netherite's damage resistance, used when the item had none. */
    private static DamageResistant fireResistance() {
        return components(Items.NETHERITE_INGOT).get(DataComponents.DAMAGE_RESISTANT);
    }

}
