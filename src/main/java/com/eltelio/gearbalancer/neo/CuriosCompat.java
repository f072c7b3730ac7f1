/*
 * Connects gear to the Curios API in four ways: it reads a curio's attribute modifiers into
 * StatLines, equips or empties a wearer's curio slots, re-runs the rule refit over every worn
 * curio, and rewrites modifiers when Curios fires its modifier event. The rewrite path runs from
 * listen to modify to result. modify looks up a shared memory keyed by item, slot identifier and
 * the incoming modifier list. That memory is tied to one RuleEngine.Compiled instance by identity.
 * On a miss, result turns the modifiers into StatLines, passes them to RuleEngine.modifyCurio and
 * turns the returned lines back into modifiers.
 */
package com.eltelio.gearbalancer.neo;

import com.eltelio.gearbalancer.core.StatLine;
import com.eltelio.gearbalancer.rules.Hooks;
import com.eltelio.gearbalancer.rules.RuleEngine;
import com.eltelio.gearbalancer.scan.Reader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.event.CurioAttributeModifierEvent;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/** Curios support: reading, equipping and rewriting curio attribute modifiers. */
final class CuriosCompat {
    /** Remembered Curios answers to repeated questions. This bounds that memory. */
    private static final int KEPT_INPUTS = 256;

    /** One answer filed by what was asked. */
    private record Key(Item item, String slot,
            List<Map.Entry<Holder<Attribute>, AttributeModifier>> input) {}

    /** One extra line made by a rule. */
    private record Added(Holder<Attribute> attribute, AttributeModifier modifier) {}

    /** What one question was answered with. */
    private record Result(boolean changed, List<Added> added) {}

    /** The current memory of asked questions and answers. */
    private record Kept(RuleEngine.Compiled compiled, Map<Key, Result> results) {}

    /**
     * Shared answer for when modifyCurio returns null; modify then returns early and leaves the
     * event's modifiers as other listeners set them.
     */
    private static final Result UNCHANGED = new Result(false, List.of());

    /** Memory is replaced whole when the compiled rules change. A lost answer is simply computed again. */
    private static volatile Kept kept = new Kept(null, new ConcurrentHashMap<>());

    private CuriosCompat() {}

    /** What wearing this reads from this kind of gear. */
    static void read(ItemStack stack, LivingEntity wearer, List<StatLine> out) {
        // Only the first slot the item fits may get a marker line. If that slot yields modifiers,
        // no marker is added even when later slots yield none.
        boolean first = true;
        for (String slot : CuriosApi.getItemStackSlots(stack, wearer.level()).keySet()) {
            // Index 0 with visibility on, so the answer reflects a plain visible placement rather
            // than a particular worn slot.
            SlotContext context = new SlotContext(slot, wearer, 0, false, true);
            // Remembering the size lets the check below see whether this slot added any lines of
            // its own.
            int before = out.size();
            CuriosApi.getAttributeModifiers(context, CuriosApi.getSlotId(context), stack)
                .forEach((attribute, modifier) ->
                    out.add(Reader.line("curio:" + slot, attribute, modifier)));
            if (out.size() == before && first) {
                // A curio with no modifiers still gets a marker line for its first slot
                out.add(new StatLine("curio:" + slot, "curio", StatLine.Op.ADD, 0.0, "gear_balancer:slot"));
            }
            first = false;
        }
    }

    /** Puts the gear into the first place of a slot. False when the wearer has no Curios inventory or the slot has no room. */
    static boolean wear(LivingEntity wearer, String slot, ItemStack stack) {
        return CuriosApi.getCuriosInventory(wearer).map(inventory -> {
            // A slot name this wearer lacks gives no handler, which orElse(true) treats the same
            // as a handler with zero places.
            if (inventory.getStacksHandler(slot).map(h -> h.getSlots() < 1).orElse(true)) {
                // At zero there is nowhere the gear could go
                return false;
            }
            // Index 0 is overwritten whatever it held; occupancy is not checked.
            inventory.setEquippedCurio(slot, 0, stack);
            return true;
        }).orElse(false);
    }

    /** Empties all Curios slots on this wearer. */
    static void clear(LivingEntity wearer) {
        CuriosApi.getCuriosInventory(wearer).ifPresent(inventory ->
            inventory.getCurios().forEach((id, handler) -> {
                IDynamicStackHandler stacks = handler.getStacks();
                for (int slot = 0; slot < stacks.getSlots(); slot++) {
                    // Only occupied places are written, so empty ones are left untouched.
                    if (!stacks.getStackInSlot(slot).isEmpty()) {
                        stacks.setStackInSlot(slot, ItemStack.EMPTY);
                    }
                }
            }));
    }

    /** Re-applies the rules to the modifiers of every worn curio, and caps health after adding. */
    static void refresh(ServerPlayer player, boolean add) {
        CuriosApi.getCuriosInventory(player).ifPresent(inventory ->
            inventory.getCurios().forEach((id, handler) -> {
                IDynamicStackHandler stacks = handler.getStacks();
                for (int slot = 0; slot < stacks.getSlots(); slot++) {
                    ItemStack stack = stacks.getStackInSlot(slot);
                    if (stack.isEmpty()) {
                        continue;
                    }
                    // The renders list can be shorter than the stacks; an index past its end
                    // counts as hidden.
                    boolean shown = slot < handler.getRenders().size() && handler.getRenders().get(slot);
                    SlotContext context = new SlotContext(id, player, slot, false, shown);
                    // Each modifier goes to RuleEngine.refit with the caller's add flag unchanged,
                    // so one call passes over all worn curios in a single direction.
                    CuriosApi.getAttributeModifiers(context, CuriosApi.getSlotId(context), stack)
                        .forEach((attribute, modifier) -> RuleEngine.refit(player, attribute, modifier, add));
                }
            }));
        // Health is capped only after an adding pass, once every curio modifier has been refit.
        if (add) {
            RuleEngine.capHealth(player);
        }
    }

    /** Rewrites curio attribute modifiers at the lowest priority, after other listeners. */
    static void listen() {
        NeoHooks.when(Hooks.Kind.CURIOS, EventPriority.LOWEST,
            CurioAttributeModifierEvent.class, CuriosCompat::modify);
    }

    private static void modify(CurioAttributeModifierEvent event) {
        ItemStack stack = event.getItemStack();
        // Items without curio rules return before the memory is touched, so they never fill it.
        if (!RuleEngine.curioRules(stack.getItem())) {
            return;
        }
        String slot = event.getSlotContext().identifier();
        Kept now = kept;
        RuleEngine.Compiled compiled = RuleEngine.current();
        // The compiled rules are compared by identity. Any new Compiled instance discards every
        // earlier answer, because those answers came from other rules.
        if (now.compiled() != compiled) {
            kept = now = new Kept(compiled, new ConcurrentHashMap<>());
        }
        // The entries are copied so the key keeps the list as it was asked. Two events match only
        // with the same item, slot and modifier entries in the same order.
        Key key = new Key(stack.getItem(), slot, List.copyOf(event.getModifiers().entries()));
        Result result = now.results().get(key);
        if (result == null) {
            result = result(stack, slot, key.input());
            // The check comes before the put. At 256 stored answers, the next miss empties the map
            // and is stored alone, leaving one entry.
            if (now.results().size() >= KEPT_INPUTS) {
                // Asked about more different equipment than the memory holds. Start over and the old one is asked again
                now.results().clear();
            }
            now.results().put(key, result);
        }
        if (!result.changed()) {
            return;
        }
        // Everything is removed before the rule output is added. A changed result with no added
        // lines therefore leaves the curio with no modifiers.
        event.clearModifiers();
        for (Added added : result.added()) {
            event.addModifier(added.attribute(), added.modifier());
        }
    }

    private static Result result(ItemStack stack, String slot,
            List<Map.Entry<Holder<Attribute>, AttributeModifier>> input) {
        // Each modifier becomes a StatLine tagged with the slot, the same shape read produces, so
        // the rules see curios the same way in both paths.
        List<StatLine> lines = new ArrayList<>(input.size());
        for (Map.Entry<Holder<Attribute>, AttributeModifier> entry : input) {
            lines.add(Reader.line("curio:" + slot, entry.getKey(), entry.getValue()));
        }
        List<StatLine> out = RuleEngine.modifyCurio(stack, slot, lines);
        // A null from modifyCurio means the rules left the curio alone.
        if (out == null) {
            return UNCHANGED;
        }
        List<Added> added = new ArrayList<>(out.size());
        for (StatLine line : out) {
            Holder<Attribute> attribute = RuleEngine.holder(line.attribute());
            // Output lines whose attribute name does not resolve to a holder are dropped silently.
            // The rest keep their modifier id, amount and operation.
            if (attribute != null) {
                added.add(new Added(attribute, new AttributeModifier(
                    Identifier.parse(line.modifierId()),
                    line.amount(), RuleEngine.operation(line.op()))));
            }
        }
        // A result is marked changed even when every line was dropped, which still makes modify
        // clear the event.
        return new Result(true, List.copyOf(added));
    }
}
