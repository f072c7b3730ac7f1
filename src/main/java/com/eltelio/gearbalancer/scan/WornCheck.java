/*
 * Checks rows against a live server player by putting each queued stack on the player and reading
 * the attribute values back. tick() alternates between two phases, with one skipped tick between
 * them. In the first, it records the player's attribute state and equips the stack in a vanilla or
 * curio slot. In the second, it reads the attributes again and compares them with the values
 * expected from the row's stat lines, then clears the player. The comparison writes match,
 * mismatch, extra, gone, player_lacks_attribute or error rows into worn. Modifiers seen while the
 * player is not holding anything are learned as the player's own and survive clearing. The list of
 * attributes to read is cached in static fields tied to one player object and shared by every
 * instance; forget() drops it.
 */
package com.eltelio.gearbalancer.scan;

import com.eltelio.gearbalancer.Platform;
import com.eltelio.gearbalancer.core.Entry;
import com.eltelio.gearbalancer.core.Slots;
import com.eltelio.gearbalancer.core.StatLine;
import com.eltelio.gearbalancer.core.StatMath;
import com.eltelio.gearbalancer.core.Worn;
import com.eltelio.gearbalancer.rules.RuleEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;

/** Puts rows on one player and compares the attribute values. */
public final class WornCheck {
    /**
     * One attribute's base, final value and modifier lines at the time it was read.
     */
    private record State(double base, double value, List<StatLine> lines) {}
    private final List<Entry> queue = new ArrayList<>();
    private final Map<String, ItemStack> stacks;
    /**
     * Index into queue of the row being worn or next to wear; it also serves as the checked count.
     */
    private int next;
    /**
     * Countdown of ticks to skip before the next action.
     */
    private int wait;
    /**
     * True between the tick that equips a stack and the tick that reads it back.
     */
    private boolean holding;
    /**
     * slot and curio are set when the stack is equipped, and used on the reading tick.
     */
    private EquipmentSlot slot;
    private String curio;
    /**
     * Attribute states read just before equipping, which compare() uses as the baseline.
     */
    private Map<String, State> empty = Map.of();
    /** The player's own modifiers, kept when clearing. */
    private final Map<Holder<Attribute>, Set<Identifier>> ambient = new HashMap<>();
    /**
     * The first ten ticks only learn the player's own modifiers.
     */
    private int warmup = 10;
    public final Worn worn = new Worn();

    /** Queues main rows with stat lines or a curio slot and a usable stack. */
    public WornCheck(List<Entry> entries, Map<String, ItemStack> stacks) {
        this.stacks = stacks;
        // Queues only main rows (variant 0) that did not fail, have after lines or a curio slot,
        // have a recorded stack, and whose stack can build a name.
        for (Entry entry : entries) {
            /* Curio-only rows are checked too. */
            if (entry.variant == 0 && (!entry.after.isEmpty() || curioSlot(entry) != null) && !entry.failed
                    && stacks.containsKey(entry.key())
                    && named(stacks.get(entry.key()))) queue.add(entry);
        }
    }

    /** False when the stack's name cannot be built. */
    private static boolean named(ItemStack stack) {
        // Stacks whose name throws are left out of the queue.
        try { stack.getHoverName().getString(); return true; }
        catch (Throwable t) { return false; }
    }

    /** True when this item is queued for the check. */
    public boolean includes(String id) {
        // Linear search over the queue by item id.
        for (Entry entry : queue) if (entry.id.equals(id)) return true;
        return false;
    }

    /**
     * Also requires not holding, so the last equipped stack is still read before the check counts
     * as done.
     */
    public boolean done() { return next >= queue.size() && !holding; }
    public int total() { return queue.size(); }
    public int checked() { return next; }

    public void tick(ServerPlayer player) {
        // Learns ambient modifiers during warmup, before anything is worn.
        if (warmup > 0) { modifiers(player, true); warmup--; return; }
        // With WAIT at 1, each acting tick is followed by one skipped tick, so a stack equipped on
        // tick N is read on tick N+2.
        if (wait-- > 0) return;
        wait = WAIT;
        if (!holding) {
            /* Learn the modifiers present before wearing. */
            modifiers(player, true);
            // Once the queue is used up, ticks keep learning modifiers and do nothing else.
            if (next >= queue.size()) return;
            Entry entry = queue.get(next);
            try {
                // The baseline is read before equipping, so it excludes the row's own modifiers.
                empty = read(player);
                ItemStack stack = stacks.get(entry.key()).copy();
                // A curio slot is used only for rows with no after lines, that is curio-only rows.
                curio = entry.after.isEmpty() ? curioSlot(entry) : null;
                if (curio != null) {
                    /* Curios go in their own slot; the vanilla slot stays unused. */
                    slot = EquipmentSlot.MAINHAND;
                    // The "curio:" prefix is stripped before the slot is handed to the platform.
                    if (!Platform.get().wearCurio(player, curio.substring("curio:".length()), stack))
                        throw new IllegalStateException("no curio slot " + curio);
                } else {
                    slot = slotFor(player, entry, stack);
                    player.setItemSlot(slot, stack);
                }
                holding = true;
            } catch (Throwable t) {
                // A wearing failure records an error row and skips the row without holding, so no
                // reading tick follows.
                worn.add(entry.id, new Worn.Row("", "", 0, 0, 0, "error"));
                Platform.get().clearCurios(player);
                next++;
            }
            return;
        }
        // next moves on at reading time, so checked() counts rows that were read or failed.
        Entry entry = queue.get(next++);
        holding = false;
        try {
            if (curio != null) {
                // Curio rows are compared with their curio lines for that exact curio slot.
                compare(entry, read(player), entry.curios, curio);
            } else if (!player.getItemBySlot(slot).is(stacks.get(entry.key()).getItem())) {
                /* The item is no longer in its slot. */
                worn.add(entry.id, new Worn.Row(slot.getName(), "", 0, 0, 0, "gone"));
            } else {
                // The vanilla slot's name selects which after lines count as listed.
                compare(entry, read(player), entry.after, slot.getName());
            }
        } catch (Throwable t) {
            // The slot is named as curio or vanilla slot, whichever was used.
            worn.add(entry.id, new Worn.Row(curio != null ? curio : slot.getName(), "", 0, 0, 0, "error"));
        }
        // Clearing runs after every reading, whatever the outcome.
        clear(player);
    }

    /** So one row never leaks into the next. */
    private void clear(ServerPlayer player) {
        /* The body slot is left alone. */
        for (EquipmentSlot each : EquipmentSlot.values())
            if (each != EquipmentSlot.BODY) player.setItemSlot(each, ItemStack.EMPTY);
        // Inventory, curios, effects and added modifiers are all removed.
        player.getInventory().clearContent();
        Platform.get().clearCurios(player);
        player.removeAllEffects();
        // Removes every modifier not learned as the player's own.
        modifiers(player, false);
        // Health is reset last, after modifiers that may change max health are gone.
        player.setHealth(player.getMaxHealth());
    }

    /** Learns the player's own modifiers, or removes all others. */
    private void modifiers(ServerPlayer player, boolean learn) {
        attributes(player).forEach(holder -> {
            AttributeInstance instance = player.getAttribute(holder);
            if (instance == null) return;
            // The set is created in both modes; an attribute with nothing learned loses all its
            // modifiers when clearing.
            Set<Identifier> known = ambient.computeIfAbsent(holder, k -> new HashSet<>());
            if (learn) {
                for (AttributeModifier modifier : instance.getModifiers()) known.add(modifier.id());
            } else {
                // Iterates a copy so removing modifiers does not change the collection being
                // looped over.
                for (var modifier : List.copyOf(instance.getModifiers()))
                    if (!known.contains(modifier.id())) instance.removeModifier(modifier.id());
            }
        });
    }

    /** Ticks to wait between wearing and reading. */
    private static final int WAIT = 1;
    /** Prefer the vanilla item slot, then any other slot the row lists. */
    private static EquipmentSlot slotFor(ServerPlayer player, Entry entry, ItemStack stack) {
        // The vanilla slot is used if the row has a line for it; BODY is never chosen.
        EquipmentSlot worn = player.getEquipmentSlotForItem(stack);
        if (worn != EquipmentSlot.BODY && uses(entry, worn)) return worn;
        // Otherwise the first slot in enum order that the row's lines use.
        for (EquipmentSlot each : EquipmentSlot.values())
            if (each != EquipmentSlot.BODY && uses(entry, each)) return each;
        /* Fall back to the main hand. */
        return EquipmentSlot.MAINHAND;
    }

    /** The row's first curio slot, when Curios is present. */
    private static String curioSlot(Entry entry) {
        // Only the first curio line is considered, and only if its slot starts with "curio:".
        return Platform.get().hasCurios() && !entry.curios.isEmpty()
                ? entry.curios.get(0).slot().startsWith("curio:") ? entry.curios.get(0).slot() : null : null;
    }

    private static boolean uses(Entry entry, EquipmentSlot slot) {
        // True if any after line's slot matches this slot by Slots.matches.
        return entry.after.stream().anyMatch(line -> Slots.matches(line.slot(), slot.getName()));
    }

    /** Attributes the cached player has an instance for. */
    private static List<Holder<Attribute>> attributeList = List.of();
    /**
     * Compared by reference, so a new player object rebuilds the list.
     */
    private static ServerPlayer attributesFor;

    /** Drops the cached attribute list. */
    static synchronized void forget() { attributesFor = null; attributeList = List.of(); }

    private static synchronized List<Holder<Attribute>> attributes(ServerPlayer player) {
        // Rebuilds the list from the attribute registry whenever a different player object is
        // passed.
        if (player != attributesFor) {
            List<Holder<Attribute>> out = new ArrayList<>();
            BuiltInRegistries.ATTRIBUTE.listElements()
                    .forEach(holder -> { if (player.getAttribute(holder) != null) out.add(holder); });
            attributeList = List.copyOf(out);
            attributesFor = player;
        }
        return attributeList;
    }

    /**
     * Maps each attribute name from Reader.name to its base, value and modifiers; the modifiers
     * become stat lines with an empty slot.
     */
    private static Map<String, State> read(ServerPlayer player) {
        Map<String, State> out = new LinkedHashMap<>();
        attributes(player).forEach(holder -> {
            AttributeInstance instance = player.getAttribute(holder);
            if (instance == null) return;
            List<StatLine> lines = new ArrayList<>();
            for (var modifier : instance.getModifiers())
                lines.add(Reader.line("", holder, modifier));
            out.put(Reader.name(holder), new State(instance.getBaseValue(), instance.getValue(), lines));
        });
        return out;
    }

    /**
     * Recomputes each attribute from its pre-wear base and modifiers, with worn lines for this
     * slot replacing or adding by modifier id. The result is compared with the live value and the
     * outcome recorded.
     */
    private void compare(Entry entry, Map<String, State> now, List<StatLine> wornLines, String where) {
        for (var each : now.entrySet()) {
            String attribute = each.getKey();
            State before = empty.get(attribute);
            /* Attributes not read before wearing are skipped. */
            if (before == null) continue;
            /* Worn lines replace player modifiers with the same id. */
            Map<String, StatLine> lines = new LinkedHashMap<>();
            // Keyed by modifier id, so a worn line with an id already on the player replaces that
            // modifier instead of adding to it.
            for (StatLine line : before.lines()) lines.put(line.modifierId(), line);
            boolean listed = false;
            for (StatLine line : wornLines) {
                // Only lines for this attribute whose slot matches where are counted as listed and
                // applied.
                if (line.attribute().equals(attribute) && matches(line.slot(), where)) {
                    listed = true;
                    lines.put(line.modifierId(), line);
                }
            }
            /* Expected value from the read base and the modifiers, clamped by the attribute. */
            double expected = clamp(attribute, StatMath.total(before.base(), new ArrayList<>(lines.values())));
            double actual = each.getValue().value();
            // Outcome is match when listed and near, mismatch when listed and not near, and extra
            // when unlisted and not near.
            boolean match = StatMath.near(expected, actual);
            /* Unlisted attributes that match are not reported. */
            if (match && !listed) continue;
            // The pre-wear value is recorded with each row.
            worn.add(entry.id, new Worn.Row(where, attribute, expected, actual, before.value(),
                    match ? "match" : listed ? "mismatch" : "extra"));
        }
        /* Listed attributes the player does not have. */
        for (StatLine line : wornLines)
            if (matches(line.slot(), where) && !line.attribute().equals("curio")
                    && !now.containsKey(line.attribute()))
                worn.add(entry.id, new Worn.Row(where, line.attribute(), 0, 0, 0, "player_lacks_attribute"));
    }

    /** Curio slots must match exactly. */
    private static boolean matches(String line, String where) {
        // Vanilla slots match through Slots.matches, which may allow more than exact equality.
        return where.startsWith("curio:") ? line.equals(where) : Slots.matches(line, where);
    }

    /** Clamps with the attribute's own limits. */
    private static double clamp(String attribute, double value) {
        // An attribute name with no holder is returned unclamped.
        Holder<Attribute> holder = RuleEngine.holder(attribute);
        return holder == null ? value : holder.value().sanitizeValue(value);
    }
}
