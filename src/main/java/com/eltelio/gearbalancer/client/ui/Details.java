/*
 * Draws the side panel for one entry inside a clipped, scrolling area: a header with icon and key,
 * then statistics, alternative names, a fold of marks, an about block, and a "more" fold holding
 * the note field and hide checkbox. Each row helper draws at a y and returns the y below it, so
 * render threads r through them in order; the total measured at the end is stored and handed to
 * kit.scroll on the following frame. Fold and all-stats toggles persist across entries, while the
 * scroll offset resets whenever a different entry key is shown. Note edits go through noted, which
 * saves notes and rejudges affected entries.
 */
package com.eltelio.gearbalancer.client.ui;

import com.eltelio.gearbalancer.core.Csv;
import com.eltelio.gearbalancer.core.Entry;
import com.eltelio.gearbalancer.core.Judge;
import com.eltelio.gearbalancer.core.Keys;
import com.eltelio.gearbalancer.core.Notes;
import com.eltelio.gearbalancer.core.Stat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;

/**
 * The details panel: the item's statistics first, its marks folded away, its
 * identity, and its class and notes behind another fold.
 */
final class Details {
	/** Rows this plain are hidden until "all stats" is opened. */
	private static final Map<String, List<Double>> PLAIN = Map.of(
			"mining_stone", List.of(1.0), "mining_log", List.of(1.0), "mining_dirt", List.of(1.0),
			"stack_size", List.of(1.0, 64.0), "fire_resistant", List.of(0.0),
			"enchantability", List.of(0.0), "nutrition", List.of(0.0), "saturation", List.of(0.0));

	/** Width of the value cell every statistic shares. */
	private static final int VALUE = 64;

	private final BalanceScreen screen;

	/**
	 * Key of the entry last drawn, compared on each render to reset the scroll offset when the
	 * selection changes.
	 */
	private String shown = "";
	private boolean allStats;
	private boolean effectsOpen;
	private boolean moreOpen;
	/**
	 * Height measured on the previous render; the scroll area uses it one frame late, starting
	 * from 0.
	 */
	private int contentHeight;

	Details(BalanceScreen screen) { this.screen = screen; }

	/** A note was written: saves the notes and rejudges the entries it touches. */
	void noted(Entry entry, Notes.Scope scope) {
		screen.catalog.saveNotes();
		// An item note rejudges only the live entries sharing the entry's id; any other scope
		// rejudges everything.
		if (scope == Notes.Scope.ITEM) {
			for (Entry each : screen.catalog.live()) if (each.id.equals(entry.id)) screen.catalog.rejudge(each);
		} else {
			screen.catalog.rejudge();
		}
	}

	/** This row is a plain default and should be folded away by default. */
	static boolean plain(Entry entry, String key) {
		List<Double> values = PLAIN.get(key);
		// Rows with a drafted edit are never plain, so a changed value cannot be folded away.
		if (values == null || entry.drafted.contains(key)) return false;
		Stat stat = entry.stat(key);
		// Matches by Double equality, e.g. a stack_size of 64 is hidden while 16 stays visible.
		return stat.known() && values.contains(stat.value());
	}

	// -------- Drawing --------

	void render(Kit kit, int x, int y, int w, int h, Entry entry) {
		kit.fill(x, y, w, h, Theme.panel);
		if (entry == null) return;
		if (!entry.key().equals(shown)) {
			shown = entry.key();
			kit.scrollTo("details", 0);
		}
		// Editing controls (add link, note field, hide checkbox) are drawn only when
		// catalog.viewed() returns null.
		boolean editable = screen.catalog.viewed() == null;

		Icon.drawStack(kit, screen.catalog.stack(entry), x + 6, y + 6, 24);
		kit.text(entry.name, x + 36, y + 7, w - 42, Theme.strong);
		kit.text(entry.key(), x + 36, y + 19, w - 42, Theme.soft);

		int top = y + 35;
		kit.fill(x, top, w, 1, Theme.line);
		top++;
		int bodyH = (y + h) - top;
		int off = kit.scroll("details", x, top, w, bodyH, contentHeight);
		kit.clip(x, top, w - 4, bodyH);
		// r starts shifted up by the scroll offset; start remembers that origin so the final
		// height is independent of scrolling.
		int r = top - off + 4;
		int start = r;

		// ---- Statistics ----
		r = section(kit, Words.t("details.stats"), x, r, w);
		int hidden = 0;
		for (String key : entry.stats.keySet()) {
			if (!allStats && plain(entry, key)) {
				hidden++;
				continue;
			}
			r = stat(kit, entry, key, x, r, w);
		}
		// The link also shows while expanded, even with nothing hidden, so the list can be folded
		// back.
		if (hidden > 0 || allStats) {
			r = link(kit, allStats ? Words.t("details.fewer") : Words.t("details.all", hidden),
					x, r, w, () -> allStats = !allStats);
		}
		// The add-attribute link needs edit mode, an editable view, variant 0 and no "mob" kind.
		if (screen.edits.on && editable && entry.variant == 0 && !entry.liveKinds.contains("mob")) {
			r = addLink(kit, entry, x, r, w);
		}

		// ---- Also known as ----
		if (!entry.also.isEmpty()) {
			r = section(kit, Words.t("details.also"), x, r + 4, w);
			for (String line : entry.also) {
				// Each line is split at its first space: the part before is shown as a column
				// name, the rest right-aligned as its value.
				int space = line.indexOf(' ');
				kit.text(Words.column(line.substring(0, space)), x + 6, r, w / 2 - 4, Theme.muted);
				kit.right(kit.trim(line.substring(space + 1), w / 2 - 12), x + w - 10, r, Theme.text);
				r += 12;
			}
		}

		// ---- Marks ----
		List<String> effects = Cells.effects(entry);
		if (!effects.isEmpty()) {
			r = fold(kit, Words.t("details.marks"), effectsOpen, x, r + 4, w,
					() -> effectsOpen = !effectsOpen);
			if (effectsOpen) {
				for (String mark : effects) {
					kit.text(Words.mark(mark), x + 13, r, w - 24, Theme.soft);
					if (kit.hover(x, r - 1, w, 12) && Words.has("mark." + mark + ".tip")) {
						kit.tooltip(Words.t("mark." + mark + ".tip"));
					}
					r += 12;
				}
			}
		}

		// ---- About ----
		r = section(kit, Words.t("details.about"), x, r + 4, w);
		r = pair(kit, Words.t("column.mod"), entry.modLabel(), x, r, w);
		r = pair(kit, Words.t("column.kind"),
				String.join(", ", entry.liveKinds.stream().map(Words::kind).toList()), x, r, w);
		if (!entry.slots().isEmpty()) r = pair(kit, Words.t("column.slot"),
				String.join(", ", entry.slots()), x, r, w);
		// Tier rows appear only when the notes give a non-empty tier.
		if (!screen.notes().tier(entry).isEmpty()) r = pair(kit, Words.t("column.tier"),
				screen.notes().tier(entry), x, r, w);
		// The error text wraps over several lines, and wrap returns the y below the last one.
		if (!entry.error.isEmpty()) r = kit.wrap(Component.literal(entry.error), x + 6, r,
				w - 16, Theme.error, 11);

		// ---- More ----
		r = fold(kit, Words.t("details.more"), moreOpen, x, r + 4, w, () -> moreOpen = !moreOpen);
		if (moreOpen) {
			r = pair(kit, Words.t("details.class"),
					entry.itemClass.substring(entry.itemClass.lastIndexOf('.') + 1), x, r, w);
			if (editable) {
				Notes.Note note = screen.notes().items.get(entry.id);
				kit.focus.field("note:" + entry.id, x + 6, r + 2, w - 16,
						note == null || note.text == null ? "" : note.text,
						new Focus.Field().hint(Words.t("details.note.hint")).max(300), text -> {
							// Blank text is stored as null rather than an empty string, then
							// catalog.noteText is told the item changed.
							screen.notes().edit(Notes.Scope.ITEM, entry).text = text.isBlank() ? null : text;
							screen.catalog.noteText(entry.id);
						});
				r += 22;
				kit.controls.check(x + 6, r, Words.t("row.hide"), entry.hidden, on -> {
					// Unchecking stores null instead of false, and noted then saves and rejudges
					// entries with this id.
					screen.notes().edit(Notes.Scope.ITEM, entry).hidden = on ? Boolean.TRUE : null;
					noted(entry, Notes.Scope.ITEM);
				});
				r += 16;
			}
		}

		kit.unclip();
		// Eight pixels of bottom padding beyond the last row.
		contentHeight = (r - start) + 8;
	}

	private int section(Kit kit, String title, int x, int y, int w) {
		kit.text(title, x + 6, y, w - 12, Theme.accent);
		return y + 12;
	}

	private int fold(Kit kit, String title, boolean open, int x, int y, int w, Runnable toggle) {
		boolean hover = kit.hover(x, y - 1, w - 4, 12);
		kit.arrow(x + 6, y + 2, open, hover ? Theme.accent : Theme.soft);
		kit.text(title, x + 14, y, w - 20, hover ? Theme.text : Theme.muted);
		// The whole row width toggles the fold, not only the arrow.
		kit.press(x, y - 1, w - 4, 12, toggle);
		return y + 12;
	}

	private int link(Kit kit, String label, int x, int y, int w, Runnable action) {
		boolean hover = kit.hover(x + 6, y - 1, kit.width(label) + 4, 12);
		kit.text(label, x + 6, y, w - 12, hover ? Theme.accent : Theme.soft);
		kit.press(x + 6, y - 1, kit.width(label) + 4, 12, action);
		return y + 12;
	}

	private int addLink(Kit kit, Entry entry, int x, int y, int w) {
		String label = Words.t("edit.add.open");
		boolean hover = kit.hover(x + 6, y - 1, kit.width(label) + 4, 12);
		kit.text(label, x + 6, y, w - 12, hover ? Theme.accent : Theme.soft);
		// Unlike link, this registers a hit with an id that includes the entry id and reacts only
		// to mouse button 0.
		kit.hit("add:open " + entry.id, x + 6, y - 1, kit.width(label) + 4, 12, button -> {
			if (button.button() == 0) Sounds.action(() -> screen.edits.openAddAttribute(entry));
		}, true);
		return y + 12;
	}

	private int pair(Kit kit, String label, String value, int x, int y, int w) {
		// The value is trimmed to the width left after the label, and the full value shows as a
		// tooltip when it was cut.
		int labelW = Math.min(kit.width(label), w / 2 - 10);
		kit.text(label, x + 6, y, w / 2 - 10, Theme.soft);
		String shown = kit.trim(value, w - labelW - 24);
		kit.right(shown, x + w - 10, y, Theme.muted);
		if (!shown.equals(value) && kit.hover(x, y - 1, w, 12)) kit.tooltip(value);
		return y + 12;
	}

	/** One statistic row — its number, a field when it is being edited, and why. */
	private int stat(Kit kit, Entry entry, String key, int x, int y, int w) {
		Edits edits = screen.edits;
		Stat stat = entry.stat(key);
		boolean editable = edits.editable(entry, key);
		int valueX = x + w - 10 - VALUE;

		// While this row is being edited from the details panel, it becomes a text field: typing
		// goes to edits::typed, Enter commits, and the row takes 16 px.
		if (editable && edits.editing(entry, key, "details")) {
			kit.text(Words.column(key), x + 6, y + 1, valueX - x - 10, Theme.text);
			kit.focus.field("edit:value", valueX, y - 2, VALUE + 4, edits.typed(),
					new Focus.Field().max(40).enter(edits::commit), edits::typed);
			return y + 16;
		}

		// Editable rows are 15 px tall with text shifted 2 px down to sit inside the outlined
		// value box.
		int rowH = editable ? 15 : 12;
		boolean hover = kit.hover(x, y - 1, w - 4, rowH);
		if (hover) kit.fill(x, y - 1, w - 4, rowH, Theme.hover);
		int textY = editable ? y + 2 : y;
		kit.text(Words.column(key), x + 6, textY, valueX - x - 10, hover ? Theme.text : Theme.muted);

		String value = Cells.number(key, stat);
		if (editable) {
			kit.outline(valueX, y - 1, VALUE + 4, rowH - 1, hover ? Theme.accent : Theme.line);
			kit.hit("detail:" + entry.id + " " + key, valueX, y - 1, VALUE + 4, rowH - 1, button -> {
				if (button.button() == 0) edits.begin(entry, key, "details", null);
			}, false);
		} else if (!edits.on && edits.couldEdit(entry, key)) {
			kit.hit("detail:" + entry.id + " " + key, valueX, y - 1, VALUE + 4, rowH - 1, button -> {
				if (button.button() == 0 && button.twice()) edits.hint();
			}, false);
		}
		int valueRight = x + w - 10;
		int advance = kit.right(value, valueRight, textY, stat.known() ? Theme.text : Theme.soft);

		// The untouched value, struck through, when this row has been changed.
		if (entry.drafted.contains(key) && entry.original != null) {
			String was = Cells.number(key, entry.original.stat(key));
			// Places the old value 6 px left of the new one and draws it only if it clears the
			// label, e.g. label ending at x + 60 needs wasX above that.
			int wasX = valueRight - advance - 6 - kit.width(was);
			if (wasX > x + 6 + kit.width(Words.column(key))) {
				kit.text(was, wasX, textY, kit.width(was), Theme.soft);
				kit.fill(wasX, textY + 3, kit.width(was), 1, Theme.soft);
			}
		}

		if (hover) {
			List<String> lines = why(entry, key, stat);
			// The edit tip is added only before the row has been drafted.
			if (editable && !entry.drafted.contains(key)) lines.add(Words.t("edit.detail.tip"));
			if (!lines.isEmpty()) kit.tooltip(String.join("\n", lines));
		}
		return y + rowH;
	}

	private static List<String> why(Entry entry, String key, Stat stat) {
		List<String> out = new ArrayList<>();
		for (String step : Judge.why(entry, key)) {
			// Steps of the form "reason:name" or "reason:name:detail" are dropped when Cells.guess
			// accepts the name; 7 skips the prefix, so "reason:foo:bar" yields name "foo".
			if (step.startsWith("reason:")) {
				String reason = step.substring(7);
				int at = reason.indexOf(':');
				String name = at < 0 ? reason : reason.substring(0, at);
				if (Cells.guess(name)) continue;
			}
			out.add(Words.why(step));
		}
		// For keys in WITH_PLAYER_BASE the raw value is listed as an extra line.
		if (stat.known() && Keys.WITH_PLAYER_BASE.contains(key)) {
			out.add(Words.t("why.raw", Csv.number(stat.raw())));
		}
		return out;
	}
}
