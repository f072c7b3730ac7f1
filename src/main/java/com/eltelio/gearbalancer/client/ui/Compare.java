/*
 * Draws a popup that sets several entries side by side: one row per statistic key, one column per
 * entry, with a fixed label column on the left and value columns shifted by a sideways offset.
 * keys() rebuilds three parallel lists (key, whether the values differ, best entry) only when the
 * differences-only preference changes, and render walks those lists row by row, handing each cell
 * to value. The sideways offset is clamped against the column overflow on every render, so key
 * presses and the header wheel can change it without bounds checks. Row scrolling lives in a Kit
 * scroll state named per popup instance.
 */
package com.eltelio.gearbalancer.client.ui;

import com.eltelio.gearbalancer.core.Csv;
import com.eltelio.gearbalancer.core.Entry;
import com.eltelio.gearbalancer.core.Sheet;
import com.eltelio.gearbalancer.core.Stat;
import com.eltelio.gearbalancer.core.StatMath;

import java.util.ArrayList;
import java.util.List;

/**
 * The differences window — the same keys side by side, with the winner colored.
 * A narrow name column stays put while the columns scroll underneath it.
 */
final class Compare extends Popup {
	private static final int ROW = 14;

	private final BalanceScreen screen;
	private final List<Entry> entries;
	/**
	 * The identity hash is part of the Kit scroll state name, so each Compare instance keeps its
	 * own row offset.
	 */
	private final String scroll = "compare" + System.identityHashCode(this);
	private final List<String> keys = new ArrayList<>();
	private final List<Entry> bests = new ArrayList<>();
	private final List<Boolean> differs = new ArrayList<>();
	/**
	 * Null until the first build; afterwards holds the differences-only value the three lists were
	 * built for.
	 */
	private Boolean keysFor;

	/** Horizontal position of the value columns. */
	private int sideways;

	Compare(BalanceScreen screen, List<Entry> entries) {
		this.screen = screen;
		this.entries = entries;
	}

	@Override boolean shade() { return true; }

	@Override
	void layout(Kit kit) {
		// Width grows by 110 per entry, e.g. three entries give 130 + 330 = 460; height is the
		// screen minus 40 but never below 160.
		center(kit, 130 + entries.size() * 110, Math.max(160, kit.height - 40));
	}

	// -------- The keys to show (recomputed when the toggle changes) --------

	private void keys() {
		boolean only = screen.prefs.differencesOnly;
		// Rebuild only when the preference has changed, since the Sheet calls walk every entry for
		// every key.
		if (keysFor != null && keysFor == only) return;
		keysFor = only;
		keys.clear();
		bests.clear();
		differs.clear();
		for (String key : Sheet.comparedKeys(entries)) {
			boolean different = Sheet.differs(entries, key);
			if (only && !different) continue;
			keys.add(key);
			differs.add(different);
			// Kept index-aligned with keys; null marks a row where all values agree, so value
			// colors no winner there.
			bests.add(different ? Sheet.best(entries, key) : null);
		}
	}

	// -------- Drawing --------

	@Override
	void render(Kit kit) {
		kit.box(x, y, w, h, Theme.window, Theme.accent);
		kit.text(Words.t("compare.title", entries.size()), x + 8, y + 7, w / 2, Theme.strong);

		String toggle = Words.t("compare.differences");
		int tw = 14 + kit.width(toggle);
		kit.controls.check(x + w - tw - 28, y + 4, toggle, screen.prefs.differencesOnly,
				on -> screen.prefs.differencesOnly = on);
		kit.controls.button(x + w - 20, y + 4, 15, 14, "X", Controls.NORMAL, true, Words.t("close"),
				() -> screen.closePopup(this));

		int labelW = Math.min(120, w / 3);
		int columnsW = w - labelW - 10;
		// Example: w 460 gives labelW 120 and columnsW 330; with three entries each column is 110
		// and over is 0, while with six entries columns floor at 78, total 468, so over is 138 and
		// sideways is kept within 0..138.
		int columnW = Math.max(78, columnsW / entries.size());
		int over = Math.max(0, columnW * entries.size() - columnsW);
		sideways = Math.max(0, Math.min(over, sideways));

		int headTop = y + 22;
		kit.clip(x + labelW, headTop, columnsW, 24);
		for (int i = 0; i < entries.size(); i++) {
			Entry entry = entries.get(i);
			int cx = x + labelW + i * columnW - sideways;
			Icon.drawStack(kit, screen.catalog.stack(entry), cx + 3, headTop + 2, 16);
			kit.text(entry.name, cx + 22, headTop + 2, columnW - 26, Theme.text);
			kit.text(entry.modLabel(), cx + 22, headTop + 12, columnW - 26, Theme.soft);
		}
		kit.unclip();
		kit.fill(x + 1, headTop + 24, w - 2, 1, Theme.line);

		// Must run before kit.scroll, because the scrollable height is keys.size() times ROW.
		keys();
		int bodyTop = headTop + 26;
		int bodyH = y + h - 6 - bodyTop;
		int off = kit.scroll(scroll, x + 1, bodyTop, w - 2, bodyH, keys.size() * ROW);
		kit.clip(x + 1, bodyTop, w - 6, bodyH);
		// Draws only visible rows: starts at the first row the offset reaches and stops once a
		// row's top passes the body height.
		for (int row = Math.max(0, off / ROW); row < keys.size()
				&& row * ROW - off < bodyH; row++) {
			String key = keys.get(row);
			int ry = bodyTop + row * ROW - off;
			Entry best = bests.get(row);

			if (row % 2 == 1) kit.fill(x + 1, ry, w - 6, ROW, Theme.section);
			kit.text(Words.column(key), x + 8, ry + 3, labelW - 12,
					differs.get(row) ? Theme.text : Theme.soft);

			kit.clip(x + labelW, ry, columnsW, ROW);
			for (int i = 0; i < entries.size(); i++) {
				value(kit, entries.get(i), key, best, i, x + labelW + i * columnW - sideways, ry, columnW);
			}
			kit.unclip();
		}
		// Reached, for example, when differences-only filters out every key.
		if (keys.isEmpty()) kit.text(Words.t("compare.same"), x + 8, bodyTop + 6, w - 16, Theme.soft);
		kit.unclip();
		// Only the wheel over the header strip moves columns sideways, 30 px per line; the next
		// render clamps the result.
		if (over > 0) kit.wheel(x, headTop, w, 24, lines -> sideways -= (int) (lines * 30));
	}

	private void value(Kit kit, Entry entry, String key, Entry best, int index, int x, int y, int w) {
		// An entry without this key gets a dash instead of a number.
		if (!entry.has(key)) {
			kit.text("-", x + 22, y + 3, 10, Theme.strongLine);
			return;
		}
		Stat stat = entry.stat(key);
		// A cell wins when its value is near the best entry's value, so tied entries are all
		// colored.
		boolean winner = best != null && stat.known() && StatMath.near(best.stat(key).value(), stat.value());
		int color = !stat.known() ? Theme.soft : winner ? Theme.good : Theme.text;
		int advance = kit.text(Cells.number(key, stat), x + 22, y + 3, w - 26, color);

		Stat first = entries.get(0).stat(key);
		// Shows each later column's change from the first entry, rounded to two decimals; percent
		// keys are scaled by 100 first, e.g. 0.125 against 0.1 gives 250 / 100 = +2.5, while 3.456
		// against 1 gives 246 / 100 = +2.46.
		if (index > 0 && first.known() && stat.known()) {
			double change = Math.round((stat.value() - first.value())
					* (key.endsWith("%") ? 10000 : 100)) / 100.0;
			if (change != 0) {
				kit.text((change > 0 ? "+" : "") + Csv.number(change), x + 22 + advance + 5, y + 3,
						w - advance - 30, Theme.soft);
			}
		}
	}

	// -------- Keys --------

	@Override
	boolean key(int key, int modifiers) {
		// Returns true only for handled keys; sideways steps of 40 are clamped on the next render,
		// and row scrolling moves two rows (28 px) at a time.
		switch (key) {
			// toggle "differences only"
			case 7 -> screen.prefs.differencesOnly = !screen.prefs.differencesOnly;
			// move the columns sideways
			case 79 -> sideways += 40;
			case 80 -> sideways -= 40;
			// scroll the rows
			case 81 -> screen.kit.scrollTo(scroll, screen.kit.scrollOf(scroll) + ROW * 2);
			case 82 -> screen.kit.scrollTo(scroll, screen.kit.scrollOf(scroll) - ROW * 2);
			default -> { return false; }
		}
		return true;
	}
}
