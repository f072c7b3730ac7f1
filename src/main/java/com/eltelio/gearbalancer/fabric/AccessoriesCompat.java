/*
 * Connects the rule engine to the Accessories API, and every stat line it builds is tagged
 * "curio:" plus the slot name. read turns a stack's modifiers for each slot type it fits into
 * StatLines. wear and clear put stacks into, or empty, the accessory containers. refresh sends
 * every equipped accessory's modifiers through RuleEngine.refit. listen registers modify, which
 * rewrites an accessory's modifier set using RuleEngine.modifyCurio.
 */
package com.eltelio.gearbalancer.fabric;

import com.eltelio.gearbalancer.core.StatLine;
import com.eltelio.gearbalancer.rules.Hooks;
import com.eltelio.gearbalancer.rules.RuleEngine;
import com.eltelio.gearbalancer.scan.Reader;

import io.wispforest.accessories.api.AccessoriesAPI;
import io.wispforest.accessories.api.AccessoriesCapability;
import io.wispforest.accessories.api.AccessoriesContainer;
import io.wispforest.accessories.api.attributes.AccessoryAttributeBuilder;
import io.wispforest.accessories.api.events.AdjustAttributeModifierCallback;
import io.wispforest.accessories.api.slot.SlotEntryReference;
import io.wispforest.accessories.api.slot.SlotReference;
import io.wispforest.accessories.api.slot.SlotType;
import io.wispforest.accessories.impl.ExpandedSimpleContainer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

final class AccessoriesCompat {
    private AccessoriesCompat() {}

    /**
     * Appends to out and never removes from it. For example, a stack that fits a ring slot with no
     * modifiers and then a necklace slot with two gets a ring placeholder plus two necklace lines.
     */
    static void read(class_1799 stack, class_1309 wearer, List<StatLine> out) {
        boolean first = true;
        for (SlotType type : AccessoriesAPI.getStackSlotTypes(wearer, stack)) {
            String slot = type.name();
            // The caller may already have put lines in out, so the size is compared against this
            // snapshot rather than against zero.
            int before = out.size();
            AccessoriesAPI.getAttributeModifiers(stack, wearer, slot, 0)
                    .getAttributeModifiers(false).forEach((attribute, modifier) ->
                            out.add(Reader.line("curio:" + slot, attribute, modifier)));
            // Only the first slot type gets a placeholder line when it has no modifiers.
            if (out.size() == before && first) {
                out.add(new StatLine("curio:" + slot, "curio", StatLine.Op.ADD, 0.0, "gear_balancer:slot"));
            }
            // This is cleared after the first slot type whether or not that slot produced lines,
            // so later empty slot types add nothing.
            first = false;
        }
    }

    /** Puts the stack into the first slot of the named accessory container, if it has one. */
    static boolean wear(class_1309 wearer, String slot, class_1799 stack) {
        AccessoriesCapability capability = AccessoriesCapability.get(wearer);
        // A missing capability and a slot name with no container both end in false.
        AccessoriesContainer container = capability == null ? null : capability.getContainers().get(slot);
        if (container == null || container.getSize() < 1) return false;
        // Whatever was already in index 0 is overwritten without a check.
        container.getAccessories().method_5447(0, stack);
        return true;
    }

    /**
     * Empties every slot of every accessory container, and does nothing when the wearer has no
     * capability.
     */
    static void clear(class_1309 wearer) {
        AccessoriesCapability capability = AccessoriesCapability.get(wearer);
        if (capability == null) return;
        for (AccessoriesContainer container : capability.getContainers().values()) {
            ExpandedSimpleContainer accessories = container.getAccessories();
            for (int index = 0; index < accessories.method_5439(); index++) {
                // Only occupied slots are written, so empty ones are left alone.
                if (!accessories.method_5438(index).method_7960()) {
                    accessories.method_5447(index, class_1799.field_8037);
                }
            }
        }
    }

    /** Refits every attribute of every equipped accessory, adding or removing it. */
    static void refresh(class_3222 player, boolean add) {
        AccessoriesCapability capability = AccessoriesCapability.get(player);
        if (capability == null) return;
        for (SlotEntryReference entry : capability.getAllEquipped()) {
            AccessoriesAPI.getAttributeModifiers(entry.stack(), entry.reference())
                    .getAttributeModifiers(false).forEach((attribute, modifier) ->
                            RuleEngine.refit(player, attribute, modifier, add));
        }
        // The health cap is applied only after modifiers are added, not when they are removed.
        if (add) RuleEngine.capHealth(player);
    }

    static void listen() {
        // After this, every Accessories modifier computation passes through modify.
        AdjustAttributeModifierCallback.EVENT.register(AccessoriesCompat::modify);
    }

    private static void modify(class_1799 stack, SlotReference reference, AccessoryAttributeBuilder builder) {
        // The builder is left unchanged when the curios hook is off or the item has no curio
        // rules.
        if (!Hooks.on(Hooks.Kind.CURIOS) || !RuleEngine.curioRules(stack.method_7909())) return;
        String slot = reference.slotName();
        List<StatLine> lines = new ArrayList<>();
        builder.getAttributeModifiers(false).forEach((attribute, modifier) ->
                lines.add(Reader.line("curio:" + slot, attribute, modifier)));

        List<StatLine> out = RuleEngine.modifyCurio(stack, slot, lines);
        // A null result means the engine made no change, so the item keeps its original modifiers.
        if (out == null) return;

        // Replace the item's bonus set wholesale, then re-add what survived.
        builder.exclusiveAttributes().forEach((attribute, byId) ->
                List.copyOf(byId.keySet()).forEach(id -> builder.removeExclusive(attribute, id)));
        builder.stackedAttributes().forEach((attribute, data) ->
                builder.removeStacks(attribute, data.modifier().comp_2447()));
        // Every surviving line is re-added as exclusive, even if it began as stacked. Lines whose
        // attribute does not resolve to a holder are dropped.
        for (StatLine line : out) {
            var attribute = RuleEngine.holder(line.attribute());
            if (attribute != null) {
                builder.addExclusive(attribute,
                        new class_1322(class_2960.method_60654(line.modifierId()),
                                line.amount(), RuleEngine.operation(line.op())));
            }
        }
    }
}
