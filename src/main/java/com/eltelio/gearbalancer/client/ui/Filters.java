/*
 * Holds the four filter dimensions (mod, tag, slot and tier) as sorted sets, where an empty set
 * means no restriction. Values inside one dimension are alternatives, and the dimensions combine
 * with each other and with the tab, removed and hidden checks in passes. The same sets are handed
 * to PickList popups and to the chip buttons, which change them in place and then trigger
 * screen.changed. Menu counts come from values(), which looks only at the active tab and the
 * removed toggle. The render method draws the Filters button and its chips from right to left and
 * returns the remaining left edge.
 */
package com.eltelio.gearbalancer.client.ui;

import com.eltelio.gearbalancer.client.Catalog;
import com.eltelio.gearbalancer.core.Entry;
import com.eltelio.gearbalancer.core.Sheet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;

/** The filter state and the top-bar row that summarises it: every restriction the stats screen can be narrowed by (mod, tag, slot, tier)
 * with the popups that set them, plus the column picker. The numbers in each menu are entry counts over the active tab. */
final class Filters {
	/**
	 * Each set is changed in place by popups and chips, so the screen always reads the current
	 * filter without copying it.
	 */
	final Set<String> mods = new TreeSet<>();
	final Set<String> tags = new TreeSet<>();
	final Set<String> slots = new TreeSet<>();
	final Set<String> tiers = new TreeSet<>();

	private final BalanceScreen screen;

	Filters(BalanceScreen screen) {
		this.screen = screen;
	}

	/** Whether an entry belongs to the selected tab, derived from the entry's live kinds. An entry matching several groups appears in each
	 * of the matching tabs. */
	boolean inTab(Entry entry) {
		Set<String> kinds = entry.liveKinds;
		// Example: an entry with kinds {melee, armor} shows under both "weapons" and "armor"; any
		// other tab name shows everything except mobs.
		return switch (screen.prefs.tab) {
			case "weapons" -> kinds.contains("melee") || kinds.contains("weapon_guess") || kinds.contains("hook_only");
			case "ranged" -> kinds.contains("ranged") || kinds.contains("ranged_guess") || kinds.contains("arrow");
			case "armor" -> kinds.contains("armor") || kinds.contains("shield");
			case "tools" -> kinds.contains("tool");
			case "curios" -> kinds.contains("curio");
			case "mobs" -> kinds.contains("mob");
			default -> !kinds.contains("mob");
		};
	}

	/** Whether an entry passes the active tab, the removed and hidden toggles and every dimension filter. */
	boolean passes(Entry entry) {
		if (!inTab(entry)) {
			return false;
		}
		if (entry.removed && !screen.prefs.showRemoved) {
			return false;
		}
		if (entry.hidden && !screen.prefs.showHidden) {
			return false;
		}
		if (!mods.isEmpty() && !mods.contains(entry.mod)) {
			return false;
		}
		// An entry passes when any one of its tags is selected: with tags {a, b} selected, an
		// entry tagged only b passes.
		if (!tags.isEmpty() && entry.tags.stream().noneMatch(tags::contains)) {
			return false;
		}
		if (!slots.isEmpty() && entry.slots().stream().noneMatch(slots::contains)) {
			return false;
		}
		// The tier compared is the one screen.notes() reports for the entry.
		if (!tiers.isEmpty() && !tiers.contains(screen.notes().tier(entry))) {
			return false;
		}
		return true;
	}

	int count() {
		// Counts active dimensions, not values: two mods and one tag selected give 2.
		return (mods.isEmpty() ? 0 : 1) + (tags.isEmpty() ? 0 : 1) + (slots.isEmpty() ? 0 : 1) + (tiers.isEmpty() ? 0 : 1);
	}

	void clear() {
		mods.clear();
		tags.clear();
		slots.clear();
		tiers.clear();
		screen.changed();
	}

	/** The filter row on the top bar from the right edge leftward: a labelled Filters button (with the active count, outlined when active),
	 * then one removable chip per active filter. A chip with several values collapses to its name and count. Returns the x left of the
	 * last drawn element. */
	int render(Kit kit, int right, int y) {
		// Example: with two active dimensions the label reads the translated "filters" word
		// followed by " 2".
		String label = Words.t("filters") + (count() == 0 ? "" : " " + count());
		int w = kit.width(label) + 20;
		int x = right - w;
		kit.controls.drop(x, y, w, label, click -> {
			Menu menu = new Menu(screen, x, y, 16);
			menu.check(Words.t("filter.mod"), !mods.isEmpty(), () -> pickMods(x));
			menu.check(Words.t("filter.slot"), !slots.isEmpty(), () -> pickSlot(x));
			menu.check(Words.t("filter.tag"), !tags.isEmpty(), () -> pickTag(x));
			menu.check(Words.t("filter.tier"), !tiers.isEmpty(), () -> pickTier(x));
			if (count() > 0) {
				menu.separator();
				menu.item(Words.t("filters.clear"), this::clear);
			}
			screen.popup(menu);
		});
		if (count() > 0) {
			kit.outline(x, y, w, 16, Theme.accent);
		}
		// Chips go leftward in the order tier, tag, slot, mod, each leaving a 4-pixel gap before
		// the next.
		right = x - 4;
		right = chip(kit, right, y, "tier", tiers, Words::pretty);
		right = chip(kit, right, y, "tag", tags, value -> value);
		right = chip(kit, right, y, "slot", slots, Words::pretty);
		right = chip(kit, right, y, "mod", mods, this::modName);
		return right;
	}

	private int chip(Kit kit, int right, int y, String id, Set<String> chosen, java.util.function.Function<String, String> name) {
		// Once the right edge falls below 160, this chip and every chip after it are skipped so
		// they do not run into the rest of the bar.
		if (chosen.isEmpty() || right < 160) {
			return right;
		}
		// One value shows its display name cut to 70 pixels; several show the dimension's name and
		// count, such as the mod label followed by 3.
		String text = chosen.size() == 1 ? kit.trim(name.apply(chosen.iterator().next()), 70) : Words.t("filter." + id) + " " + chosen.size();
		String label = text + "  x";
		int w = kit.controls.buttonWidth(label);
		kit.controls.button(right - w, y, w, 16, label, 1, true, Words.t("filter.remove"), () -> {
			// Removing a chip clears the whole dimension, not a single value.
			chosen.clear();
			screen.changed();
		});
		return right - w - 4;
	}

	/**
	 * A single cached mod label, keyed by mod id and catalog revision, so redraws do not scan the
	 * catalog while neither changes.
	 */
	private String namedMod;
	private int namedRevision = -1;
	private String modLabel;

	private String modName(String mod) {
		if (mod.equals(namedMod) && screen.catalog.revision() == namedRevision) {
			return modLabel;
		}
		String out = mod;
		// The first entry from that mod supplies the label, and a mod with no entries keeps its
		// raw id.
		for (Entry entry : screen.catalog.entries()) {
			if (entry.mod.equals(mod)) {
				out = entry.modLabel();
				break;
			}
		}
		namedMod = mod;
		namedRevision = screen.catalog.revision();
		modLabel = out;
		return out;
	}

	/** A value as a one-value list, or an empty list when the value is empty. */
	private static List<String> single(String value) {
		// An empty tier adds no value, so such entries are missing from the tier menu's counts.
		return value.isEmpty() ? List.of() : List.of(value);
	}

	/** Value counts over the active tab (removed entries only when shown), so each filter menu can show how many entries every choice
	 * would keep. */
	private Map<String, Integer> values(java.util.function.Function<Entry, ? extends Collection<String>> function) {
		// Hidden entries are counted whatever showHidden says, and other active filters are not
		// applied, so counts describe the whole tab.
		List<Entry> shown = screen.catalog.entries().stream().filter(entry -> inTab(entry) && (screen.prefs.showRemoved || !entry.removed)).toList();
		return Catalog.count(shown, function);
	}

	private void pick(int x, String id, Set<String> chosen, Map<String, Integer> options, java.util.function.Function<String, String> label) {
		List<PickList.Option> list = new ArrayList<>();
		options.forEach((value, count) -> list.add(new PickList.Option(value, label.apply(value), Integer.toString(count))));
		screen.popup(new PickList(screen, x, 28, Words.t("filter." + id), list, chosen, screen::changed));
	}

	private void pickTier(int x) { pick(x, "tier", tiers, values(entry -> single(screen.notes().tier(entry))), Words::pretty); }
	private void pickTag(int x) { pick(x, "tag", tags, values(entry -> entry.tags), value -> value); }
	private void pickSlot(int x) { pick(x, "slot", slots, values(Entry::slots), Words::pretty); }

	private void pickMods(int x) {
		// Labels come from all entries, not just the tab, and a later entry with the same mod
		// overwrites an earlier one.
		Map<String, String> names = new java.util.TreeMap<>();
		for (Entry entry : screen.catalog.entries()) {
			names.put(entry.mod, entry.modLabel());
		}
		Map<String, Integer> counts = values(item -> List.of(item.mod));
		List<PickList.Option> list = new ArrayList<>();
		counts.forEach((mod, count) -> list.add(new PickList.Option(mod, names.getOrDefault(mod, mod), Integer.toString(count))));
		// Mods are ordered by their shown label, ignoring case, rather than by id.
		list.sort((a, b) -> a.label().compareToIgnoreCase(b.label()));
		screen.popup(new PickList(screen, x, 28, Words.t("filter.mod"), list, mods, screen::changed));
	}

	/** Open the column picker: the text columns, then the stats ordered by how many entries in the tab carry them, each labelled with that
	 * count, and a reset to this tab's default view. */
	void pickColumns(int x, int y) {
		List<String> keys = new ArrayList<>(Sheet.TEXT);
		keys.remove("name"); // the name column is always kept first
		List<String> stats = new ArrayList<>(screen.catalog.statKeys());
		// Counts how many entries in the tab carry each stat key, for both the sorting and the
		// labels.
		Map<String, Integer> counts = new TreeMap<>();
		for (Entry entry : screen.catalog.entries()) {
			if (inTab(entry)) {
				for (String key : entry.stats.keySet()) {
					counts.merge(key, 1, Integer::sum);
				}
			}
		}
		// Example: damage 40, speed 40 and armor 10 sort as damage, speed, armor, with the tie
		// broken alphabetically; keys with no count go last.
		stats.sort((a, b) -> {
			int byCount = Integer.compare(counts.getOrDefault(b, 0), counts.getOrDefault(a, 0));
			return byCount != 0 ? byCount : a.compareTo(b);
		});
		keys.addAll(stats);
		List<PickList.Option> list = new ArrayList<>();
		for (String key : keys) {
			// Keys no entry in the tab carries get an empty count label.
			list.add(new PickList.Option(key, Words.column(key), counts.containsKey(key) ? counts.get(key).toString() : ""));
		}
		// The popup toggles a copy of the current columns, and the callback below turns it back
		// into an ordered list.
		Set<String> chosen = new java.util.LinkedHashSet<>(screen.prefs.view().columns);
		chosen.remove("name");
		screen.popup(new PickList(screen, x, y, Words.t("columns"), list, chosen, () -> {
			// Keep the existing column order, appending newly checked columns and dropping unchecked ones.
			List<String> columns = new ArrayList<>();
			columns.add("name");
			for (String old : screen.prefs.view().columns) {
				if (chosen.contains(old)) {
					columns.add(old);
				}
			}
			for (String value : chosen) {
				if (!columns.contains(value)) {
					columns.add(value);
				}
			}
			screen.prefs.view().columns = columns;
		}).extra(Words.t("columns.reset"), () -> {
			// Drops this tab's stored view and redraws.
			screen.prefs.views.remove(screen.prefs.tab);
			screen.changed();
		}));
	}

}
