/*
 * Builds report rows for every registered item, working in time-limited slices so the caller can
 * spread the work over many calls. The constructor collects the item registry and, from every
 * CATEGORY creative tab, the display stacks. Each call to slice() first uses up the tab stacks,
 * keeping those with distinct component patches as variants. It then reads each item through
 * Reader, both as its default stack and as each kept variant. Rows go to found and their stacks go
 * to stacks under the row key. Timing figures gathered per slice feed summary(), and done() and
 * progress() report how far the work has gone.
 */
package com.eltelio.gearbalancer.scan;

import com.eltelio.gearbalancer.Common;
import com.eltelio.gearbalancer.core.Entry;
import com.eltelio.gearbalancer.core.Once;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackLinkedSet;
import net.minecraft.world.item.Items;

/** Scans every item in time slices and keeps the rows with their stacks. */
public final class Scan {
    /**
     * Time budget per slice in nanoseconds (3 ms). It is checked only after a whole stack, so a
     * slice always handles at least one stack and can overrun by that stack's time.
     */
    private static final long SLICE = 3_000_000L;
    /** Slices longer than this count as long. */
    private static final long LIMIT = 4_000_000L;
    /**
     * A single stack taking at least this long (1 ms) is recorded in slowItems and marks its slice
     * as explained.
     */
    private static final long SLOW = 1_000_000L;
    /**
     * Static, so the keys it has already seen are shared by every Scan instance, not reset per
     * scan.
     */
    private static final Once LOGGED = new Once();

    /**
     * Filled in registry order; nextItem walks it.
     */
    private final List<Item> items = new ArrayList<>();
    /**
     * Tab stacks may repeat across tabs; variant() drops the repeats.
     */
    private final List<ItemStack> tabStacks = new ArrayList<>();
    /**
     * Per item, the distinct variant stacks in the order their tabs gave them; item() reads these
     * as extra rows.
     */
    private final Map<Item, List<ItemStack>> variants = new HashMap<>();
    /** Variant stacks already kept per item, compared by item and components. */
    private final Map<Item, Set<ItemStack>> kept = new HashMap<>();
    private final Removed removed = new Removed();
    /**
     * nextStack indexes tabStacks and nextItem indexes items. Every tab stack is handled before
     * the first item, so variants is complete before item() reads it.
     */
    private int nextStack, nextItem;

    public final List<Entry> found = new ArrayList<>();
    /** Stack by row key, for the player check. */
    public final Map<String, ItemStack> stacks = new LinkedHashMap<>();
    /** Creative tab failures are recorded instead of stopping the scan. */
    public final List<String> tabErrors = new ArrayList<>();
    /**
     * Keyed by registry id, or "creative tab " plus id for tab stacks; the value is the longest
     * time seen in nanoseconds, kept by Math::max on repeat keys.
     */
    public final Map<String, Long> slowItems = new LinkedHashMap<>();
    public int scanned;
    public int slices;
    public int longSlices;
    /**
     * Slices over LIMIT in which no single stack reached SLOW, so the time is spread over many
     * stacks.
     */
    public int unexplainedLongSlices;
    public long totalNanos;
    public long longestSlice;
    public long tabNanos;

    public Scan(FeatureFlagSet features, HolderLookup.Provider registries,
            boolean buildTabs, boolean operatorTabs) {
        // Taken once, so items registered after construction are not scanned.
        BuiltInRegistries.ITEM.forEach(items::add);
        long start = System.nanoTime();
        /* Creative tabs are only rebuilt when asked for. */
        try {
            // The rebuild is skipped when buildTabs is false, and the tabs' current display items
            // are read as they are.
            if (buildTabs && CreativeModeTabs.tryRebuildTabContents(features, operatorTabs, registries)) {
                /* Forget the cached parameters so a later rebuild runs again. */
                CreativeModeTabs.CACHED_PARAMETERS = null;
            }
        } catch (Throwable t) {
            // A rebuild failure is recorded, and the tabs are still read below.
            tabErrors.add("rebuild: " + t);
        }
        for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB) {
            try {
                // Only CATEGORY tabs are used, and one failing tab does not stop the others.
                if (tab.getType() == CreativeModeTab.Type.CATEGORY) tabStacks.addAll(tab.getDisplayItems());
            } catch (Throwable t) {
                tabErrors.add(BuiltInRegistries.CREATIVE_MODE_TAB.getKey(tab) + ": " + t);
            }
        }
        // Covers both the rebuild and the reading of the tabs.
        tabNanos = System.nanoTime() - start;
    }

    /**
     * Only item progress counts; remaining tab stacks are always used up before nextItem moves.
     */
    public boolean done() { return nextItem >= items.size(); }
    /**
     * Integer percent of items handled, for example 250 of 1000 gives 25; it stays at 0 while tab
     * stacks are being read.
     */
    public int progress() { return items.isEmpty() ? 100 : 100 * nextItem / items.size(); }

    /** Deadline is checked after each stack. */
    public void slice(LivingEntity wearer) {
        long start = System.nanoTime();
        boolean slow = false;
        while (!done()) {
            long before = System.nanoTime();
            // The tab branch is taken while any tab stack remains.
            boolean tab = nextStack < tabStacks.size();
            Item item;
            if (tab) {
                ItemStack stack = tabStacks.get(nextStack++);
                item = stack.getItem();
                try { variant(stack); }
                catch (Throwable t) {
                    // A variant failure is recorded once per item class, so many stacks of one
                    // broken class add one error.
                    if (LOGGED.first("variant " + item.getClass().getName()))
                        tabErrors.add("variant " + BuiltInRegistries.ITEM.getKey(item) + ": " + t);
                }
            } else {
                item = items.get(nextItem++);
                item(item, wearer);
            }
            long now = System.nanoTime();
            // Per-stack time; for example 1.4 ms on a tab stack of an item is stored under
            // "creative tab " plus its id.
            if (now - before >= SLOW) {
                slow = true;
                String name = BuiltInRegistries.ITEM.getKey(item).toString();
                slowItems.merge(tab ? "creative tab " + name : name, now - before, Math::max);
            }
            // The deadline is measured from the slice start, not per stack.
            if (now - start >= SLICE) break;
        }
        long spent = System.nanoTime() - start;
        slices++;
        totalNanos += spent;
        longestSlice = Math.max(longestSlice, spent);
        // For example, a 4.5 ms slice counts as long, and also as unexplained if none of its
        // stacks took 1 ms.
        if (spent > LIMIT) {
            longSlices++;
            if (!slow) unexplainedLongSlices++;
        }
    }

    /** Keeps each distinct tab stack with changed components, except
        enchanted books and potions. */
    private void variant(ItemStack stack) {
        // A stack with an empty patch matches the default stack that item() already reads, and
        // enchanted books and potions are excluded.
        if (stack.getComponentsPatch().isEmpty()
                || stack.has(DataComponents.STORED_ENCHANTMENTS)
                || stack.has(DataComponents.POTION_CONTENTS)) return;
        // Copied so the kept stack does not share state with the tab's display stack.
        ItemStack copy = stack.copy();
        // The set compares item and components, so add returns false for a repeat and the stack is
        // dropped.
        if (!kept.computeIfAbsent(stack.getItem(), k -> ItemStackLinkedSet.createTypeAndComponentsSet()).add(copy)) return;
        variants.computeIfAbsent(stack.getItem(), k -> new ArrayList<>()).add(copy);
    }

    private void item(Item item, LivingEntity wearer) {
        /* Air has no stack worth reading. */
        if (item == Items.AIR) return;
        // Counts every non-air item, including ones whose stack cannot be built.
        scanned++;
        ItemStack stack;
        try { stack = new ItemStack(item); }
        catch (Throwable t) {
            if (LOGGED.first(item.getClass().getName()))
                Common.LOGGER.warn("Could not make a stack of {}", BuiltInRegistries.ITEM.getKey(item), t);
            return;
        }
        // The default stack is row 0; variant rows are numbered 1, 2 and so on, counting kept rows
        // only, so skipped variants leave no gaps.
        Entry main = Reader.read(item, stack, 0, wearer);
        List<Entry> others = new ArrayList<>();
        List<ItemStack> otherStacks = new ArrayList<>();
        for (ItemStack variant : variants.getOrDefault(item, List.of())) {
            Entry entry = Reader.read(item, variant, others.size() + 1, wearer);
            /* Variants without reasons, or equal to a kept row, are skipped. */
            if (entry.reasons.isEmpty()) continue;
            // A variant is kept only if it differs from the main row and from every variant row
            // kept so far.
            if (!differs(main, entry)) continue;
            if (others.stream().anyMatch(other -> !differs(other, entry))) continue;
            others.add(entry);
            otherStacks.add(variant);
        }
        /* Nothing to report for this item. */
        if (main.reasons.isEmpty() && others.isEmpty()) return;
        /* Mark every row of the item when its stacks differ. */
        if (!others.isEmpty()) {
            // The main row is marked even when it has no reasons of its own, because it still gets
            // added below.
            main.marks.add("varies_by_stack");
            others.forEach(entry -> entry.marks.add("varies_by_stack"));
        }
        // The main row is added before its variants, so found lists each item's rows together,
        // main first.
        add(main, stack);
        for (int i = 0; i < others.size(); i++) add(others.get(i), otherStacks.get(i));
    }

    private void add(Entry entry, ItemStack stack) {
        // Sets removed, fills an empty name with the id, and records the row and its stack; a
        // repeated key replaces the earlier stack in stacks.
        entry.removed = removed.test(entry.id, stack);
        if (entry.name.isEmpty()) entry.name = entry.id;
        found.add(entry);
        stacks.put(entry.key(), stack);
    }

    /**
     * Rows differ if their after lines are not the same by Reader.same, their "durability" values
     * differ (missing counts as 0), or their curio lines differ. For example, equal lines with
     * durability 100 and 250 differ.
     */
    private static boolean differs(Entry a, Entry b) {
        return !Reader.same(a.after, b.after)
                || !a.plain.getOrDefault("durability", 0d).equals(b.plain.getOrDefault("durability", 0d))
                || !a.curios.equals(b.curios);
    }

    /**
     * Builds a plain-text report with counts, times converted from nanoseconds to milliseconds,
     * the slowest items, and every tab error.
     */
    public String summary() {
        StringBuilder out = new StringBuilder();
        out.append("items scanned: ").append(scanned).append('\n');
        out.append("rows found: ").append(found.size()).append('\n');
        out.append("removed from the pack: ").append(found.stream().filter(e -> e.removed).count()).append('\n');
        out.append("failed to read: ").append(found.stream().filter(e -> e.failed).count()).append('\n');
        out.append("creative tabs ms: ").append(tabNanos / 1e6).append('\n');
        out.append("scan ms: ").append(totalNanos / 1e6).append('\n');
        out.append("slices: ").append(slices).append('\n');
        out.append("longest slice ms: ").append(longestSlice / 1e6).append('\n');
        // The "4 ms" label matches LIMIT.
        out.append("slices over 4 ms: ").append(longSlices)
           .append(", without a slow item: ").append(unexplainedLongSlices).append('\n');
        out.append("items over 1 ms: ").append(slowItems.size()).append('\n');
        // The 20 slowest entries, longest first.
        slowItems.entrySet().stream().sorted(Map.Entry.<String, Long>comparingByValue().reversed()).limit(20)
                .forEach(e -> out.append("  ").append(e.getKey()).append(' ')
                        .append(e.getValue() / 1e6).append(" ms\n"));
        for (String error : tabErrors) out.append("tab error: ").append(error).append('\n');
        return out.toString();
    }
}
