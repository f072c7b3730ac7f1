/*
 * Flattens an item stack's per-slot attribute modifiers into one immutable list of attribute,
 * modifier and slot entries. The entries come from a per-slot stack method, from the modifier list
 * stored on the stack, or, when no list is stored, from the item's own per-slot modifiers. The
 * shown method reports whether a HideFlags bit leaves the modifier section visible.
 */
package com.eltelio.gearbalancer.port;

import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;

public record ItemAttributeModifiers(List<Entry> modifiers) {
    public static final ItemAttributeModifiers EMPTY = new ItemAttributeModifiers(List.of());
    private static final String TAG = "AttributeModifiers";

    public record Entry(Attribute attribute, AttributeModifier modifier, EquipmentSlot slot) {}

    /**
     * Visits slots in EquipmentSlot declaration order, so the entries end up grouped by slot in
     * that order. Empty multimaps add nothing, and the result is copied into an unmodifiable list.
     */
    public static ItemAttributeModifiers of(Function<EquipmentSlot, Multimap<Attribute, AttributeModifier>> read) {
        List<Entry> out = new ArrayList<>();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            read.apply(slot).forEach((attribute, modifier) -> out.add(new Entry(attribute, modifier, slot)));
        }
        return new ItemAttributeModifiers(List.copyOf(out));
    }

    public static ItemAttributeModifiers finals(ItemStack stack) {
        return of(stack::m_41638_);
    }

    public static ItemAttributeModifiers base(ItemStack stack) {
        // 9 = list tag, 10 = compound tag, 8 = string tag
        if (stack.m_41782_() && stack.m_41783_().m_128425_(TAG, 9)) {
            List<Entry> out = new ArrayList<>();
            ListTag list = stack.m_41783_().m_128437_(TAG, 10);
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                // The slot loop is the outer one. An entry with no string Slot passes the filter
                // for every slot and is added once per EquipmentSlot value, while a slotted entry
                // is added only under its matching slot.
                for (int index = 0; index < list.size(); index++) {
                    CompoundTag tag = list.m_128728_(index);
                    if (tag.m_128425_("Slot", 8) && !tag.m_128461_("Slot").equals(slot.m_20751_())) continue;
                    Optional<Attribute> attribute = BuiltInRegistries.f_256951_.m_6612_(ResourceLocation.m_135820_(tag.m_128461_("AttributeName")));
                    AttributeModifier modifier = AttributeModifier.m_22212_(tag);
                    // An unknown attribute name or a modifier that fails to parse drops only that
                    // entry, not the whole list.
                    if (attribute.isEmpty() || modifier == null) continue;
                    UUID id = modifier.m_22209_();
                    // Modifiers with a zero half in their UUID are skipped
                    if (id.getLeastSignificantBits() == 0L || id.getMostSignificantBits() == 0L) continue;
                    out.add(new Entry(attribute.get(), modifier, slot));
                }
            }
            return new ItemAttributeModifiers(List.copyOf(out));
        }
        // When no stored list exists, this falls back to the item's own modifiers for each slot.
        return of(equipmentSlot -> stack.m_41720_().getAttributeModifiers(equipmentSlot, stack));
    }

    public static boolean shown(ItemStack stack) {
        // Short-circuits so the flags are read only when the first check is true. The section
        // counts as visible when the masked bit is clear.
        return !stack.m_41782_() || (stack.m_41783_().m_128451_("HideFlags") & ItemStack.TooltipPart.MODIFIERS.m_41809_()) == 0;
    }
}
