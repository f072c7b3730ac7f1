/*
 * Connects the rule engine to the Curios inventory: it reads a curio's attribute modifiers as stat
 * lines, places or removes worn curios, and re-applies rule refits to everything a player wears.
 * Its `modify` handler rewrites a curio's modifiers whenever Curios asks for them. `listen` only
 * records that handler with ForgeListeners; it reaches the bus when the CURIOS hook turns active.
 * Rule results are kept in `kept`, keyed by item, slot and the input modifiers compared by value.
 * They are tied to the `RuleEngine.Compiled` instance they were made with, so a new instance from
 * `RuleEngine.current()` starts an empty map.
 */
package com.eltelio.gearbalancer.forge;

import com.eltelio.gearbalancer.core.StatLine;
import com.eltelio.gearbalancer.port.Ids;
import com.eltelio.gearbalancer.rules.Hooks;
import com.eltelio.gearbalancer.rules.RuleEngine;
import com.eltelio.gearbalancer.scan.Reader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.EventPriority;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.event.CurioAttributeModifierEvent;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/**
 * Curios access, kept in its own class so it is only loaded when the mod is present.
 *
 * <p>The results of applying the rules to a curio's modifiers are kept per item, slot and input modifiers, and
 * dropped whenever the compiled rules change.
 */
final class CuriosCompat {
    private CuriosCompat() {}

    /**
     * Adds one line per modifier for every slot the stack fits, tagged "curio:<slot>". If the
     * first slot visited gives no modifiers, a zero ADD placeholder is added for it so the item
     * still shows as a curio; later empty slots add nothing. Example: a stack fitting two slots
     * with no modifiers yields exactly one placeholder line.
     */
    static void read(ItemStack stack, LivingEntity wearer, List<StatLine> out) {
        boolean first = true;
        for (String slot : CuriosApi.getItemStackSlots(stack, wearer.m_9236_()).keySet()) {
            // The context always points at index 0 of the slot, because only the slot's modifiers
            // are wanted here and not a real worn position.
            SlotContext context = new SlotContext(slot, wearer, 0, false, true);
            int before = out.size();
            CuriosApi.getAttributeModifiers(context, CuriosApi.getSlotUuid(context), stack)
                    .forEach((attribute, modifier) -> out.add(Reader.line("curio:" + slot, attribute, modifier)));
            // An unchanged size means this slot contributed no modifier lines.
            if (out.size() == before && first) {
                out.add(new StatLine("curio:" + slot, "curio", StatLine.Op.ADD, 0d, "gear_balancer:slot"));
            }
            first = false;
        }
    }

    /**
     * Puts the stack at index 0 of the named slot. Returns false, without changing anything, when
     * the wearer has no curios inventory, the slot id is unknown, or its handler has no slots.
     */
    static boolean wear(LivingEntity wearer, String slot, ItemStack stack) {
        return CuriosApi.getCuriosInventory(wearer).map(inventory -> inventory.getStacksHandler(slot).map(handler -> {
            if (handler.getSlots() < 1) {
                return false;
            }
            inventory.setEquippedCurio(slot, 0, stack);
            return true;
        }).orElse(false)).orElse(false);
    }

    /**
     * Visits every slot of every handler and sets each stack that is not m_41619_ to
     * ItemStack.f_41583_.
     */
    static void clear(LivingEntity wearer) {
        CuriosApi.getCuriosInventory(wearer).ifPresent(inventory -> inventory.getCurios().forEach((id, handler) -> {
            IDynamicStackHandler stacks = handler.getStacks();
            for (int i = 0; i < stacks.getSlots(); i++) {
                if (!stacks.getStackInSlot(i).m_41619_()) {
                    stacks.setStackInSlot(i, ItemStack.f_41583_);
                }
            }
        }));
    }

    /**
     * Calls RuleEngine.refit for every modifier of every filled curio slot, passing `add` through
     * so the same walk can apply or withdraw refits.
     */
    static void refresh(ServerPlayer player, boolean add) {
        CuriosApi.getCuriosInventory(player).ifPresent(inventory -> inventory.getCurios().forEach((id, handler) -> {
            IDynamicStackHandler stacks = handler.getStacks();
            for (int i = 0; i < stacks.getSlots(); i++) {
                ItemStack stack = stacks.getStackInSlot(i);
                if (!stack.m_41619_()) {
                    // The bounds check covers a renders list shorter than the slot count, in which
                    // case the slot counts as not rendered.
                    boolean renders = i < handler.getRenders().size() && handler.getRenders().get(i);
                    SlotContext context = new SlotContext(id, player, i, false, renders);
                    CuriosApi.getAttributeModifiers(context, CuriosApi.getSlotUuid(context), stack)
                            .forEach((attribute, modifier) -> RuleEngine.refit(player, attribute, modifier, add));
                }
            }
        }));
        // The health cap runs only after refits are applied, not after they are withdrawn.
        if (add) {
            RuleEngine.capHealth(player);
        }
    }

    /**
     * Runs at LOWEST priority, so the rewrite sees modifiers that other listeners have already
     * added.
     */
    static void listen() {
        ForgeListeners.when(Hooks.Kind.CURIOS, EventPriority.LOWEST, CurioAttributeModifierEvent.class, CuriosCompat::modify);
    }

    /** An input pair, compared by the modifier's values rather than by instance. */
    private record Raw(Attribute attribute, AttributeModifier modifier) {
        /**
         * Compares the attribute by identity, m_22209_ with equals, m_22214_ null-safely, m_22218_
         * with Double.compare and m_22217_ by identity. Two separately built but identical
         * modifiers therefore hit the same kept result.
         */
        @Override
        public boolean equals(Object other) {
            return other instanceof Raw that && this.attribute == that.attribute
                    && this.modifier.m_22209_().equals(that.modifier.m_22209_())
                    && Objects.equals(this.modifier.m_22214_(), that.modifier.m_22214_())
                    && Double.compare(this.modifier.m_22218_(), that.modifier.m_22218_()) == 0
                    && this.modifier.m_22217_() == that.modifier.m_22217_();
        }

        /**
         * Leaves m_22214_ out of the hash, which stays consistent with equals because objects that
         * are equal still agree on every hashed field.
         */
        @Override
        public int hashCode() {
            return Objects.hash(this.attribute, this.modifier.m_22209_(), this.modifier.m_22218_(), this.modifier.m_22217_());
        }
    }

    /**
     * A modifier to put back on the event after the rules have run.
     */
    private record Added(Attribute attribute, AttributeModifier modifier) {
    }

    /**
     * `changed` false means the event is left untouched, and `added` is then empty.
     */
    private record Result(boolean changed, List<Added> added) {
    }

    /**
     * The input list is compared in order, so the same modifiers met in a different order make a
     * separate entry.
     */
    private record Key(Item item, String slot, List<Raw> input) {
    }

    /**
     * Pairs the result map with the compiled rules it belongs to, so both are swapped together
     * through the single volatile field.
     */
    private record Kept(RuleEngine.Compiled compiled, Map<Key, Result> results) {
    }

    /**
     * One shared instance for every item whose rules return no change.
     */
    private static final Result UNCHANGED = new Result(false, List.of());

    /**
     * Once the map holds this many entries it is emptied completely before the next insert, which
     * bounds memory without any eviction order.
     */
    private static final int KEPT_INPUTS = 256;

    /** Results kept for the compiled rules they were made with. */
    private static volatile Kept kept = new Kept(null, new ConcurrentHashMap<>());

    /** Replaces a curio's modifiers with the rule-adjusted ones, reusing a kept result when the input matches. */
    private static void modify(CurioAttributeModifierEvent event) {
        ItemStack stack = event.getItemStack();
        // Items without curio rules skip both the cache and the rewrite.
        if (!RuleEngine.curioRules(stack.m_41720_())) {
            return;
        }
        String slot = event.getSlotContext().identifier();
        // The volatile field is read once, so the whole call works against a single snapshot.
        Kept now = kept;
        RuleEngine.Compiled compiled = RuleEngine.current();
        // This is an identity check: any new compiled instance drops all earlier results by
        // replacing the map.
        if (now.compiled() != compiled) {
            now = new Kept(compiled, new ConcurrentHashMap<>());
            kept = now;
        }
        // Copies the event's modifiers in their iteration order to form the lookup key.
        List<Raw> input = new java.util.ArrayList<>(event.getModifiers().size());
        event.getModifiers().forEach((attribute, modifier) -> input.add(new Raw(attribute, modifier)));
        Key key = new Key(stack.m_41720_(), slot, input);
        Result result = now.results().get(key);
        if (result == null) {
            result = result(stack, slot, input);
            // Example: with 256 entries kept, a miss clears the map and then stores this result as
            // its only entry.
            if (now.results().size() >= KEPT_INPUTS) {
                now.results().clear();
            }
            now.results().put(key, result);
        }
        if (!result.changed()) {
            return;
        }
        // The event's modifiers are replaced wholesale by the rule output, not merged with the
        // originals.
        event.clearModifiers();
        for (Added added : result.added()) {
            event.addModifier(added.attribute(), added.modifier());
        }
    }

    /**
     * Turns each input into a "curio:<slot>" stat line and passes them to RuleEngine.modifyCurio;
     * a null reply means no change. Output lines whose attribute `RuleEngine.holder` cannot
     * resolve are dropped. Example: three output lines, one with an unknown attribute, give
     * Result(true, two modifiers), so the event ends with two. The list is copied so the kept
     * result cannot be altered.
     */
    private static Result result(ItemStack stack, String slot, List<Raw> input) {
        List<StatLine> lines = new java.util.ArrayList<>(input.size());
        for (Raw mod : input) {
            lines.add(Reader.line("curio:" + slot, mod.attribute(), mod.modifier()));
        }
        List<StatLine> out = RuleEngine.modifyCurio(stack, slot, lines);
        if (out == null) {
            return UNCHANGED;
        }
        List<Added> added = new java.util.ArrayList<>(out.size());
        for (StatLine line : out) {
            Attribute attribute = RuleEngine.holder(line.attribute());
            if (attribute != null) {
                added.add(new Added(attribute, Ids.modifier(line.modifierId(), line.amount(), RuleEngine.operation(line.op()))));
            }
        }
        return new Result(true, List.copyOf(added));
    }
}
