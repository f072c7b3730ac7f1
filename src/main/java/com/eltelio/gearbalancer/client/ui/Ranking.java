/*
 * Ranks gear entries by one chosen measurement and draws them as a toolbar, a bar list and a
 * footer. Each render first calls build, which recomputes the Rank, mod colours, outlier map and
 * per-row text caches only when the row list, measurement, catalog revision or tier switch has
 * changed. The toolbar writes its choices straight into Prefs and calls forget when a choice
 * changes what build produced. The list either shows both ends of the ranking around a clickable
 * divider or the whole ranking, drawing only visible rows and filling each row's text caches
 * lazily.
 */
package com.eltelio.gearbalancer.client.ui;

import com.eltelio.gearbalancer.client.Prefs;
import com.eltelio.gearbalancer.core.Csv;
import com.eltelio.gearbalancer.core.Entry;
import com.eltelio.gearbalancer.core.Plot;
import com.eltelio.gearbalancer.core.Rank;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The Rankings mode: every piece of gear laid out as a single ranked list by the selected
 * measurement, each row a distinct piece.
 *
 * When the list is longer than the space allows, only its strongest and weakest ends are shown,
 * with a marked divider between them that opens the full ranking.
 */
final class Ranking {

    /** The measurements offered. {@code dps} leads. */
    static final List<String> KEYS = List.of(
            "dps", "minecraft:generic.attack_damage", "minecraft:generic.attack_speed");
    /**
     * Read by index alongside KEYS, so the two lists must stay in the same order for the toolbar
     * segments and footer wording to match.
     */
    private static final List<String> LABELS = List.of("dps", "damage", "speed");

    /** The scroll key of the list. */
    private static final String SCROLL = "chart:rank";
    /** The target armed when the hit column is turned on without one. */
    private static final double PLAYER = 20.0;
    /** Height of the two-line toolbar, including its bottom rule. */
    private static final int BAR = 38;

    private final BalanceScreen screen;
    private final Chart chart;

    /**
     * Compared by reference in build, so any new list from the screen triggers a rebuild; it
     * starts null so the first build always runs.
     */
    private List<Entry> builtRows;
    private String builtKey = "";
    private int builtRevision = -1;
    private boolean builtFar;
    private Rank rank;

    /** Per-row text, cached the first time a row is drawn and cleared on every rebuild. */
    private String[] values = new String[0];
    /**
     * These arrays are indexed by rank position and sized in build; a null slot means that row's
     * text has not been made yet.
     */
    private String[] numbers = new String[0];
    private String[] outliers = new String[0];
    private String[] facts = new String[0];
    private String[] hitTexts = new String[0];
    /** The target {@link #hitTexts} was computed against, so a retune rebuilds it. */
    private double[] hitTargets = new double[0];

    /**
     * Derived from the ranked pieces in build; the outlier map stays empty unless the tier switch
     * was on at build time.
     */
    private Map<String, Integer> colors = Map.of();
    private List<String> mods = List.of();
    private Map<String, String> modNames = Map.of();
    private Map<String, Plot.Far> far = Map.of();

    /** Whether the list currently shows every piece rather than only its two ends. */
    private boolean all;
    /** Rows drawn on the last frame. */
    int drawn;

    Ranking(BalanceScreen screen, Chart chart) {
        this.screen = screen;
        this.chart = chart;
    }

    private Prefs prefs() {
        return screen.prefs;
    }

    private String key() {
        // Falls back to dps for any stored key outside KEYS, so KEYS.indexOf(key()) in the toolbar
        // and footer finds a position.
        return KEYS.contains(prefs().rankBy) ? prefs().rankBy : "dps";
    }

    /** Drops the ranking so the next frame rebuilds it. */
    void forget() {
        // Nulling the reference makes the identity check in build fail on the next frame.
        builtRows = null;
    }

    /** Rebuilds the ranking only when something it depends on has changed. */
    private void build() {
        List<Entry> rows = screen.rows();
        if (rows == builtRows && key().equals(builtKey)
                && screen.catalog.revision() == builtRevision && prefs().rankTier == builtFar) {
            return;
        }
        builtRows = rows;
        builtKey = key();
        builtRevision = screen.catalog.revision();
        builtFar = prefs().rankTier;
        // Only entries carrying at least one of damage, speed or dps enter the ranking.
        rank = Rank.of(rows, key(),
                e -> e.has("minecraft:generic.attack_damage") || e.has("minecraft:generic.attack_speed")
                        || e.has("dps"));
        List<Entry> pieces = rank.rows.stream().map(Rank.Row::entry).toList();
        mods = Chart.topMods(pieces);
        colors = Chart.modColors(mods);
        modNames = Chart.modNames(pieces);
        // The tier switch is part of the cache key above, so turning it on or off recomputes this
        // map.
        far = builtFar ? rank.outliers(screen.notes()::tier, Chart.GROUP_SMALLEST, Chart.FAR) : Map.of();
        // Fresh arrays drop every cached string, since the same index may now hold a different
        // piece.
        values = new String[rank.rows.size()];
        numbers = new String[rank.rows.size()];
        outliers = new String[rank.rows.size()];
        facts = new String[rank.rows.size()];
        hitTexts = new String[rank.rows.size()];
        hitTargets = new double[rank.rows.size()];
    }

    void render(Kit kit, int x, int y, int w, int h) {
        // Must run before the toolbar, which reads rank.tray, and before the list, which reads
        // rank.rows.
        build();
        drawn = 0;
        toolbar(kit, x, y, w);
        int top = y + BAR;
        // The body leaves the toolbar and a 14-pixel strip for the footer, which is drawn 13
        // pixels above the bottom.
        int body = h - BAR - 14;
        if (rank.rows.isEmpty()) {
            kit.middle(Words.t("chart.empty"), x, top + body / 2 - 4, w, Theme.soft);
        } else {
            list(kit, x, top, w, body);
        }
        footer(kit, x, y + h - 13, w);
    }

    // Toolbar

    private void toolbar(Kit kit, int x, int y, int w) {
        kit.fill(x, y, w, BAR - 1, Theme.section);
        kit.fill(x, y + BAR - 1, w, 1, Theme.line);

        // The measurement being ranked leads, and it is what every bar in the list is drawn to.
        int at = x + 6;
        // Each control reports the width it took, and at advances by that plus a gap so the next
        // one sits after it.
        at += kit.text(Words.t("rank.by"), at, y + 6, 80, Theme.soft) + 6;
        List<String> labels = Words.all("rank.", LABELS);
        // Changing the measurement forgets the ranking, because the rows' order, bars and cached
        // values all depend on it.
        kit.controls.segments(at, y + 2, labels, KEYS.indexOf(key()), i -> {
            prefs().rankBy = KEYS.get(i);
            forget();
        });

        chart.trayButton(kit, x + w - 6, y + 2, rank.tray);

        // The second line carries the switches for the row overlays.
        int line = y + 16 + 5;
        at = x + 6;
        at += kit.text(Words.t("rank.more"), at, line + 3, 80, Theme.soft) + 6;
        at += kit.controls.check(at, line, Words.t("rank.hits"), prefs().rankHits,
                v -> {
                    prefs().rankHits = v;
                    // A target is what the column reads against, so turning it on arms one.
                    if (v && prefs().target <= 0) {
                        prefs().target = PLAYER;
                    }
                }) + 4;
        if (prefs().rankHits) {
            // The target drop follows the hits check while it is on.
            String label = prefs().target <= 0 ? Words.t("chart.target.off")
                    : Words.t("chart.target.number", Csv.number(prefs().target));
            int width = Math.min(130, kit.width(label) + 20);
            // A copy of at is taken because at is reassigned later, and the menu callback needs a
            // value that does not change.
            int drop = at;
            kit.controls.drop(drop, line - 1, width, label,
                    b -> chart.targetMenu(drop, line - 1));
            at += width + 4;
        }
        at += 6;
        // Mod colouring needs no rebuild; colours and names are computed in every build regardless
        // of this switch.
        at += kit.controls.check(at, line, Words.t("rank.mods"), prefs().rankMods,
                v -> prefs().rankMods = v) + 10;
        at += kit.controls.check(at, line, Words.t("rank.tier"), prefs().rankTier,
                v -> {
                    prefs().rankTier = v;
                    // The outlier map is only made in build, so the switch forgets the ranking for
                    // the change to show.
                    forget();
                }) + 10;
        kit.controls.check(at, line, Words.t("rank.can"), prefs().rankCan,
                v -> prefs().rankCan = v);
    }

    // List

    // Left to right: rank number, icon, name, bar, value, then the row's own notes. The bar
    // takes the unclaimed width, which is what makes the lengths comparable; values and notes
    // hold their columns so the eye can read down the list instead of hunting along it.

    /** Draws the rows inside a scrolled, clipped area. */
    private void list(Kit kit, int x, int y, int w, int h) {
        int size = rank.rows.size();
        // Rows per end that fit after two headings and the divider, never under 3; for a body of
        // 200 pixels, (200 - 28 - 16) / 36 = 4.
        int each = Math.max(3, (h - 2 * HEAD - DIVIDER) / (2 * ROW));
        // With 4 per end, a list of 20 splits into ranks 1 to 4 and 17 to 20, and the divider
        // reports 12 hidden between them.
        boolean split = !all && size > 2 * each;
        // The scroll height for that split case is 28 + 16 + 8 * 18 = 188; the full list adds the
        // folding divider on top only when it would be long enough to split.
        int content = split ? 2 * HEAD + DIVIDER + 2 * each * ROW
                : (size > 2 * each ? DIVIDER : 0) + size * ROW;
        int scroll = kit.scroll(SCROLL, x, y, w, h, content);
        kit.clip(x, y, w - 4, h);
        int at = y - scroll;
        Columns c = new Columns(kit, x, w - 6);
        double most = rank.most();
        if (split) {
            at = heading(kit, Words.t("rank.strongest"), x, at, w);
            for (int i = 0; i < each; i++, at += ROW) {
                row(kit, i, c, at, most);
            }
            // Passing true means a click on this divider opens the full list.
            at = gap(kit, Words.t("rank.between", size - 2 * each), x, at, w, true);
            at = heading(kit, Words.t("rank.weakest"), x, at, w);
            for (int i = size - each; i < size; i++, at += ROW) {
                row(kit, i, c, at, most);
            }
        } else {
            if (size > 2 * each) {
                // The full list opens with a gap that folds it back to its ends.
                at = gap(kit, Words.t("rank.ends"), x, at, w, false);
            }
            // Only the rows on screen are drawn, starting at the first visible one.
            int first = Math.max(0, (y - at) / ROW);
            at += first * ROW;
            // Drawing stops at the first row whose top passes the bottom of the viewport.
            for (int i = first; i < size && at < y + h; i++, at += ROW) {
                row(kit, i, c, at, most);
            }
        }
        kit.unclip();
    }

    private static final int ROW = 18;
    private static final int HEAD = 14;
    private static final int DIVIDER = 16;

    /** The strongest and weakest labels a split list opens with. */
    private int heading(Kit kit, String label, int x, int y, int w) {
        kit.text(label, x + 8, y + 4, w - 16, Theme.muted);
        return y + HEAD;
    }

    /** The marked gap between the two ends of a split list, and how it opens back up. */
    private int gap(Kit kit, String text, int x, int y, int w, boolean split) {
        boolean over = kit.hover(x, y, w - 4, DIVIDER);
        for (int at = 6; at < w - 10; at += 6) {
            kit.fill(x + at, y + 1, 3, 1, Theme.line);
            kit.fill(x + at, y + DIVIDER - 2, 3, 1, Theme.line);
        }
        kit.middle(text, x, y + 4, w, over ? Theme.accent : Theme.soft);
        kit.hit(x, y, w - 4, DIVIDER, b -> {
            if (b.button() != 0) {
                return;
            }
            // Sets the mode this divider leads to and returns the scroll to the top so the new
            // layout starts in view.
            all = split;
            kit.scrollTo(SCROLL, 0);
        });
        return y + DIVIDER;
    }

    /** The column edges for one list width, so every row agrees on where they are. */
    private final class Columns {
        final int left;
        final int number;
        final int icon;
        final int name;
        final int nameWidth;
        final int bar;
        final int barWidth;
        final int value;
        final int notes;
        final int notesWidth;

        Columns(Kit kit, int x, int w) {
            left = x;
            // The rank number is right-aligned to an edge sized by the widest number, the row
            // count itself, so 120 rows reserve the width of the text 120.
            number = x + 4 + kit.width(String.valueOf(rank.rows.size()));
            icon = number + 4;
            name = icon + 20;
            // The name column takes 28 percent of the width, held between 70 and 180; a width of
            // 500 gives 140.
            nameWidth = Math.max(70, Math.min(180, w * 28 / 100));
            // Only a column with something in it exists. While the overlays are off no row has
            // any notes, so the width goes to the bars instead.
            notesWidth = (prefs().rankHits || prefs().rankTier || prefs().rankCan)
                    ? Math.max(70, Math.min(200, w / 4)) : 0;
            // The value is right-aligned to this edge, and the notes start 6 pixels past it.
            value = x + w - notesWidth - (notesWidth > 0 ? 6 : 0);
            bar = name + nameWidth + 6;
            // The bar ends 52 pixels before the value edge to leave room for the value text, and
            // keeps at least 16 pixels on narrow lists.
            barWidth = Math.max(16, value - 52 - bar);
            notes = value + 6;
        }
    }

    // Rows

    private void row(Kit kit, int i, Columns c, int y, double most) {
        Rank.Row row = rank.rows.get(i);
        Entry entry = row.entry();
        drawn++;
        int x = c.left;
        // The row background and click area reach across the value column and any notes column.
        int w = c.value + c.notesWidth + 6 - x;
        Entry current = screen.table.current();
        boolean focused = current != null && current.key().equals(entry.key());
        boolean picked = screen.table.selected.contains(entry.key());
        boolean over = kit.hover(x, y, w, ROW);
        // Focus outranks selection, which outranks hover, so only one background is painted.
        if (focused) {
            kit.fill(x, y, w, ROW, Theme.selected);
        } else if (picked) {
            kit.fill(x, y, w, ROW, Theme.picked);
        } else if (over) {
            kit.fill(x, y, w, ROW, Theme.hover);
        }
        // The cells that do not depend on the hover are cached the first time the row is drawn,
        // so a frame that cannot have changed measures nothing and allocates nothing.
        if (numbers[i] == null) {
            numbers[i] = String.valueOf(i + 1);
        }
        kit.right(numbers[i], c.number, y + 5, Theme.soft);
        Icon.drawStack(kit, screen.catalog.stack(entry), c.icon, y + 1, 16);

        int used = kit.text(entry.name, c.name, y + 5, c.nameWidth, Theme.text);
        // The mod rides after the name while there is room for it.
        if (prefs().rankMods && used + 12 < c.nameWidth) {
            kit.text(entry.modLabel(), c.name + used + 6, y + 5,
                    c.nameWidth - used - 6, Theme.soft);
        }

        // With the can-mine overlay on, a hollow row draws its bar as an outline.
        int color = prefs().rankMods ? colors.getOrDefault(entry.mod, Theme.soft) : Theme.accent;
        // The length is Rank.share of the value against rank.most(), scaled to the bar column; any
        // positive value gets at least 2 pixels, and zero or negative values get no bar.
        int fill = row.value() > 0
                ? Math.max(2, (int) Math.round(Rank.share(row.value(), most) * c.barWidth)) : 0;
        if (prefs().rankCan && row.hollow()) {
            kit.outline(c.bar, y + 5, fill, ROW - 10, color);
        } else {
            kit.fill(c.bar, y + 5, fill, ROW - 10, color);
        }

        // The value the row was ranked by.
        if (values[i] == null) {
            values[i] = Cells.number(rank.key, entry.stat(rank.key));
        }
        kit.right(values[i], c.value, y + 5, Theme.text);

        // The row's own notes, each held to its feature.
        if (c.notesWidth > 0) {
            notes(kit, i, entry, row, c.notes, y + 5, c.notesWidth);
        }

        kit.hit(x, y, w, ROW, b -> chart.pieceClicked(entry, b));
        if (over) {
            kit.tooltip(tip(row));
        }
    }

    /** hit(N) · outlier callout · Can'tMine tag, in that order, each worn only when it holds. */
    private void notes(Kit kit, int i, Entry entry, Rank.Row row, int x, int y, int w) {
        int end = x + w;
        int at = x;
        // -1 stands for no count, when the overlay is off, no target is set or damage is unknown;
        // only counts above zero are drawn.
        int hits = prefs().rankHits && prefs().target > 0 && entry.stat("minecraft:generic.attack_damage").known()
                ? Plot.hits(prefs().target, entry.stat("minecraft:generic.attack_damage").value()) : -1;
        if (hits > 0) {
            // The words change only when the row does or the target is retuned.
            if (hitTexts[i] == null || hitTargets[i] != prefs().target) {
                hitTexts[i] = Words.t(hits == 1 ? "chart.hit" : "chart.hits", hits);
                hitTargets[i] = prefs().target;
            }
            at += kit.text(hitTexts[i], at, y, end - at, Theme.error) + 8;
        }
        Plot.Far far = this.far.get(entry.key());
        // Each later note is drawn only while room is left and is clipped to what remains of the
        // column.
        if (far != null && at < end) {
            if (outliers[i] == null) {
                outliers[i] = outlier(far);
            }
            at += kit.text(outliers[i], at, y, end - at, Theme.warning) + 8;
        }
        if (prefs().rankCan && row.hollow() && at < end) {
            if (facts[i] == null) {
                facts[i] = Words.t("chart.tip.hollow", Words.facts(entry));
            }
            kit.text(facts[i], at, y, end - at, Theme.soft);
        }
    }

    private static String outlier(Plot.Far far) {
        // A ratio of exactly 1 counts as above.
        boolean above = far.times() >= 1;
        // Below one, the ratio is inverted so it reads as how many times smaller.
        double towards = above ? far.times() : 1 / far.times();
        // Ratios of 10 or more are rounded to whole numbers, smaller ones to one decimal; 12.6
        // becomes 13, 2.345 becomes 2.3, and a times of 0.25 reads as 4.0 below.
        String ratio = Csv.number(towards >= 10 ? Math.rint(towards) : Math.round(towards * 10) / 10.0);
        return Words.t(above ? "rank.above" : "rank.below", ratio, Words.pretty(far.group()));
    }

    /** Every number behind one row. */
    private String tip(Rank.Row row) {
        Entry entry = row.entry();
        List<String> lines = new ArrayList<>();
        lines.add(entry.name);
        lines.add(entry.modLabel());
        for (String key : KEYS) {
            if (entry.has(key)) {
                lines.add(Words.column(key) + ": " + Cells.number(key, entry.stat(key)));
            }
        }
        // An empty tier string means the entry has none and no tier line is added.
        String tier = screen.notes().tier(entry);
        if (!tier.isEmpty()) {
            lines.add(Words.t("column.tier") + ": " + Words.pretty(tier));
        }
        // Unlike the row notes, the tooltip shows the hit count whenever a target is set, whether
        // or not the hits switch is on.
        if (prefs().target > 0 && entry.stat("minecraft:generic.attack_damage").known()) {
            lines.add(Words.t("chart.tip.hits",
                    Plot.hits(prefs().target, entry.stat("minecraft:generic.attack_damage").value()),
                    Csv.number(prefs().target)));
        }
        // The hollow line also appears regardless of the can-mine switch.
        if (row.hollow()) {
            lines.add(Words.t("chart.tip.hollow", Words.facts(entry)));
        }
        Plot.Far far = this.far.get(entry.key());
        if (far != null) {
            lines.add(outlier(far));
        }
        return String.join("\n", lines);
    }

    // Footer

    private void footer(Kit kit, int x, int y, int w) {
        kit.fill(x, y - 1, w, 1, Theme.line);
        // Without the mod colouring the footer states the count; with it, a legend of the mods.
        int at = x + 6;
        int right = x + w - 6;
        if (!prefs().rankMods) {
            // The measurement word is looked up through the same index as the toolbar segments.
            String measure = Words.t("rank." + LABELS.get(KEYS.indexOf(key())));
            kit.text(Words.t("rank.count", rank.rows.size(), measure),
                    at, y + 2, right - at, Theme.soft);
            return;
        }
        int start = at;
        for (String mod : mods) {
            // The legend stops once fewer than 30 pixels remain, and each mod name is held to at
            // most 70 pixels.
            if (at + 30 >= right) {
                break;
            }
            kit.fill(at, y + 4, 5, 5, colors.get(mod));
            at += 7;
            at += kit.text(modNames.getOrDefault(mod, mod), at, y + 2,
                    Math.min(70, right - at), Theme.soft) + 8;
        }
        // The legend tooltip needs at least one mod to have been drawn.
        if (at > start && kit.hover(start, y, at - start, 12)) {
            kit.tooltip(Words.t("chart.legend.mods"));
        }
    }

    // Access

    /** How many rows are listed. */
    int count() {
        // rank stays null until the first render calls build, so callers get 0 before then.
        return rank == null ? 0 : rank.rows.size();
    }

    /** How many entries the tray holds. */
    int trayCount() {
        return rank == null ? 0 : rank.tray.size();
    }

    /** How many outliers were found. */
    int farCount() {
        // The map starts empty and is never null, so it needs no guard.
        return far.size();
    }

    /** Whether the full list is open. */
    boolean showingAll() {
        return all;
    }

    /** Opens or folds the full list without a click. */
    void showAll(boolean open) {
        // Unlike a divider click, this leaves the scroll position where it is.
        all = open;
    }
}
