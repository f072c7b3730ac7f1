/*
 * Global loot modifier that removes from generated loot every stack whose item Removal.removed
 * reports, using a codec that carries only the standard loot conditions.
 */
package com.eltelio.gearbalancer.forge;

import com.eltelio.gearbalancer.rules.Removal;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.common.loot.LootModifier;

/** Strips removed items from generated loot. */
public final class RemoveItemsModifier extends LootModifier {

    /**
     * Codec made of just the base conditions from codecStart; it is the one GearBalancerForge
     * registers as remove_items.
     */
    public static final Codec<RemoveItemsModifier> CODEC = RecordCodecBuilder.create(instance ->
        codecStart(instance).apply(instance, RemoveItemsModifier::new));

    public RemoveItemsModifier(LootItemCondition[] conditions) {
        super(conditions);
    }

    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> loot, LootContext ctx) {
        return filter(loot);
    }

    /** Drop removed stacks. */
    public static ObjectArrayList<ItemStack> filter(ObjectArrayList<ItemStack> loot) {
        // The per-stack check is skipped when nothing is removed; the list is edited in place and
        // the same list returned.
        if (Removal.anyRemoved()) {
            loot.removeIf(stack -> Removal.removed(stack.m_41720_()));
        }
        return loot;
    }

    @Override
    public Codec<? extends IGlobalLootModifier> codec() {
        return CODEC;
    }
}
