/*
 * Draws the chart area for three tabs: the weapons tab is handed to Ranking, the armor tab to
 * ArmorChart after the shared toolbar, and the tools tab becomes a scatter drawn here. Each frame,
 * render calls build, which rebuilds the Plot, fitted scales, mod colours, tier shapes and far
 * rings only when the rows, tab, toggles or catalog revision change. Then scatter uses place to
 * turn points into cached pixel positions and draws them. Clicks, drags and the wheel write the
 * user view (xs, ys), which overrides the fitted scales until reset clears it; selection lives in
 * the screen's table and options in Prefs.
 */
package com.eltelio.gearbalancer.client.ui;

import com.eltelio.gearbalancer.client.Prefs;
import com.eltelio.gearbalancer.core.Csv;
import com.eltelio.gearbalancer.core.Entry;
import com.eltelio.gearbalancer.core.Notes;
import com.eltelio.gearbalancer.core.Plot;
import com.eltelio.gearbalancer.core.Scale;
import com.eltelio.gearbalancer.core.Stat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The chart tabs: the weapon ranking and the armor chart are handed off from here, and this owns the
 * tools scatter of mining level against durability. Colour is the mod, a tier shows as a shape, and a
 * hollow point marks a piece with notable facts; far rings outline the outliers; the tray holds what
 * could not be plotted. The built plot, the fitted scales and the placed points are cached so pan and
 * zoom stay cheap.
 */
final class Chart {

    /** Tabs the visualisation covers. */
    static final Set<String> TABS = Set.of("weapons", "armor", "tools");

    /** Colours for the most common mods, in order. */
    private static final int[] COLORS = {
            0xFF6FB7FF, 0xFFFF8A65, 0xFF7BE08A, 0xFFE57CFF, 0xFFFFD54F,
            0xFF4DD0E1, 0xFFFF6E9C, 0xFFBCAAA4, 0xFFC5E1A5, 0xFF9FA8DA};

    /** Piece shapes as 7x7 masks, one per tier. */
    private static final String[][] BIG = {
            {"#######", "#######", "#######", "#######", "#######", "#######", "#######"},   // solid square
            {"...#...", "..###..", ".#####.", "#######", ".#####.", "..###..", "...#..."},   // diamond
            {"..###..", ".#####.", "#######", "#######", "#######", ".#####.", "..###.."},   // rounded square
            {"...#...", "..###..", "..###..", ".#####.", ".#####.", "#######", "#######"},   // triangle up
            {"#######", "#######", ".#####.", ".#####.", "..###..", "..###..", "...#..."},   // triangle down
            {"..###..", "..###..", "#######", "#######", "#######", "..###..", "..###.."},   // cross
            {"#######", ".#####.", "..###..", "...#...", "..###..", ".#####.", "#######"},   // hourglass
            {"#.....#", "##...##", "###.###", "#######", "###.###", "##...##", "#.....#"}};

    /**
     * Stat key for the x axis: the best of the three mining stats, used for the plot column and
     * for tooltip formatting.
     */
    private static final String MINING_BEST = "mining_best";
    /**
     * The mining stats that Plot.best picks the best of; an entry with any of them, or with
     * durability, is offered to the plot.
     */
    private static final List<String> MINING = List.of("mining_stone", "mining_log", "mining_dirt");

    /** The piece shapes as runs per row, built once and reused for every draw. */
    private static final int[][][] BIG_FILLED = new int[BIG.length][][];
    /**
     * Edge-only runs per shape, drawn for hollow points; the index matches BIG and the values
     * stored in pointShapes.
     */
    private static final int[][][] BIG_HOLLOW = new int[BIG.length][][];
    static {
        // Both forms are precomputed once per shape, so drawing a point is only a loop of one-row
        // fills.
        for (int s = 0; s < BIG.length; s++) {
            BIG_FILLED[s] = runs(BIG[s], false);
            BIG_HOLLOW[s] = runs(BIG[s], true);
        }
    }

    /** Runs of '#' per row as {row, start, length}; with hollowOnly only the edge cells count. */
    private static int[][] runs(String[] mask, boolean hollowOnly) {
        List<int[]> out = new ArrayList<>();
        for (int y = 0; y < mask.length; y++) {
            int open = -1;
            // The loop runs one step past the row's end so that a run touching the right edge is
            // closed there; for example "#######" ends at x == 7 and gives {y, 0, 7}.
            for (int x = 0; x <= mask[y].length(); x++) {
                // With hollowOnly, inner cells drop out; the solid square's middle rows become two
                // runs, {y, 0, 1} and {y, 6, 1}, while its top and bottom rows stay full.
                boolean on = x < mask[y].length() && mask[y].charAt(x) == '#'
                        && (!hollowOnly || edge(mask, y, x));
                if (on && open < 0) {
                    open = x;
                }
                if (!on && open >= 0) {
                    out.add(new int[] {y, open, x - open});
                    open = -1;
                }
            }
        }
        return out.toArray(int[][]::new);
    }

    /** Whether a cell has a neighbour that is off or outside the mask. */
    private static boolean edge(String[] mask, int y, int x) {
        // Only the four direct neighbours are checked, so a cell with just a diagonal gap still
        // counts as inner.
        int[][] near = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};
        for (int[] d : near) {
            int ny = y + d[0];
            int nx = x + d[1];
            // Cells beyond the mask's bounds count as off, so every cell on the outer border is an
            // edge.
            if (ny < 0 || ny >= mask.length || nx < 0 || nx >= mask[ny].length()
                    || mask[ny].charAt(nx) != '#') {
                return true;
            }
        }
        return false;
    }

    /** Ratio to a tier's middle past which a point gets a far ring. */
    static final double FAR = 3.0;

    /** A tier group needs this many pieces to set a middle. */
    static final int GROUP_SMALLEST = 4;

    /**
     * Owner of the rows, prefs, notes, table selection and the popup and message calls used
     * throughout.
     */
    private final BalanceScreen screen;
    private final Ranking ranking;
    private final ArmorChart armor;

    /**
     * ARGB colour per mod for the top mods of the current plot; mods not in it are drawn in
     * Theme.soft.
     */
    private Map<String, Integer> colors = Map.of();
    private List<String> topMods = List.of();
    /**
     * Insertion order is the order of tier medians, which the legend relies on to list tiers from
     * the lowest mining level up.
     */
    private final Map<String, Integer> tierShapes = new LinkedHashMap<>();

    /**
     * Snapshot of the inputs of the last build; rows are compared by reference, so forget sets it
     * to null to force a rebuild.
     */
    private List<Entry> builtRows;
    private String builtTab = "";
    private boolean builtLog;
    private boolean builtFar;
    private boolean builtSingles;
    private int builtRevision;
    /**
     * Tab and log flag the user view was made for; the view is dropped only when these change, not
     * on other rebuilds.
     */
    private String fitTab = "";
    private boolean fitLog;
    private Plot plot;
    /**
     * Both arrays are parallel to plot.points by index and are refilled on each rebuild.
     */
    private int[] pointColors = new int[0];
    private int[] pointShapes = new int[0];
    private boolean anyHollow;
    /**
     * User view from pan and zoom; null means the fitted scale is used.
     */
    private Scale xs;
    private Scale ys;
    /**
     * Scales fitted to all plotted values, recomputed on every rebuild.
     */
    private Scale fitX;
    private Scale fitY;
    /**
     * Far-ring info and tier middles, keyed by entry key and by tier; both stay empty while far
     * rings are off.
     */
    private Map<String, Plot.Far> far = Map.of();
    private Map<String, Double> middles = Map.of();
    /** Screen position per point, rebuilt only when the plot or the view changes. */
    private Plot placedPlot;
    private Map<String, Plot.Far> placedFarMap;
    private Scale placedSx;
    private Scale placedSy;
    private int placedLeft;
    private int placedTop;
    private int placedW;
    private int placedH;

    /**
     * Pixel position, visibility and far flag per point, parallel to plot.points.
     */
    private int[] placedX = new int[0];
    private int[] placedY = new int[0];
    private boolean[] placedShown = new boolean[0];
    private boolean[] placedFar = new boolean[0];
    /**
     * Drag-box state in screen pixels: corner 0 is the press point and corner 1 follows the
     * cursor.
     */
    private boolean boxing;
    private int boxX0;
    private int boxY0;
    private int boxX1;
    private int boxY1;
    /**
     * Inner plot rectangle, set by scatter each frame and read by px, py, place and the drag
     * callbacks.
     */
    private int left;
    private int top;
    private int pw;
    private int ph;

    Chart(BalanceScreen screen) {
        this.screen = screen;
        // Both sub-charts receive the screen and this chart.
        ranking = new Ranking(screen, this);
        armor = new ArmorChart(screen, this);
    }

    // ---- shared ------------------------------------------------------------------------------

    static boolean supports(String tab) {
        return TABS.contains(tab);
    }

    private Prefs prefs() {
        return screen.prefs;
    }

    private String tab() {
        return prefs().tab;
    }

    private boolean weapons() {
        return tab().equals("weapons");
    }

    /**
     * Best of the three mining stats as one Stat, used as the x value and in the tooltip.
     */
    private static Stat mining(Entry entry) {
        return Plot.best(entry, MINING);
    }

    /**
     * Drops the user view so the fitted scales return, and forces a rebuild; used by the reset
     * button and by a double-click on empty plot space.
     */
    void reset() {
        xs = null;
        ys = null;
        builtRows = null;
        ranking.forget();
    }

    /**
     * Forces a rebuild but keeps pan and zoom, unless build finds the tab or log flag changed.
     */
    void forget() {
        builtRows = null;
        ranking.forget();
    }

    /** Up to COLORS.length mods by count, biggest first, ties by name. */
    static List<String> topMods(List<Entry> entries) {
        // Example: counts a=5, b=5, c=2 give [a, b, c], with the tie broken by name; the limit
        // keeps the list no longer than COLORS, so each listed mod gets its own colour.
        Map<String, Integer> count = new HashMap<>();
        for (Entry entry : entries) {
            count.merge(entry.mod, 1, Integer::sum);
        }
        return count.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey()))
                .limit(COLORS.length).map(Map.Entry::getKey).toList();
    }

    static Map<String, Integer> modColors(List<String> mods) {
        Map<String, Integer> out = new HashMap<>();
        for (int i = 0; i < mods.size(); i++) {
            // Precondition: mods has at most COLORS.length items, which topMods guarantees.
            out.put(mods.get(i), COLORS[i]);
        }
        return out;
    }

    /** First-seen friendly mod name per raw key, for legends and tooltips. */
    static Map<String, String> modNames(List<Entry> entries) {
        // putIfAbsent keeps the first label seen for each mod key.
        Map<String, String> out = new HashMap<>();
        for (Entry entry : entries) {
            out.putIfAbsent(entry.mod, entry.modLabel());
        }
        return out;
    }

    // ---- build -------------------------------------------------------------------------------

    private void build() {
        // Rebuilt only when the rows, tab, options or catalog revision change; the armor tab hands
        // its rows to the armor chart.
        List<Entry> rows = screen.rows();

        // A cheap test run every frame; if nothing relevant changed, the cached plot and arrays
        // are reused as they are.
        if (rows == builtRows && tab().equals(builtTab) && prefs().logScale == builtLog
                && prefs().farRings == builtFar && prefs().singlePieces == builtSingles
                && screen.catalog.revision() == builtRevision) {
            return;
        }
        builtRows = rows;
        builtTab = tab();
        builtLog = prefs().logScale;
        builtFar = prefs().farRings;
        builtSingles = prefs().singlePieces;
        builtRevision = screen.catalog.revision();
        // A panned or zoomed view made for another tab or another axis mode would be in the wrong
        // units, so it is dropped; other rebuilds keep it.
        if (!tab().equals(fitTab) || prefs().logScale != fitLog) {
            fitTab = tab();
            fitLog = prefs().logScale;
            xs = ys = null;
        }

        // The armor tab leaves plot null, so the toolbar shows no tray button here and the counts
        // below read zero from this plot.
        if (tab().equals("armor")) {
            armor.build(rows);
            plot = null;
            far = Map.of();
            return;
        }

        boolean log = prefs().logScale;
        // One plot: the best of the stone, log and dirt mining stats against durability, for
        // every entry that has any of them.
        plot = Plot.of(rows, MINING_BEST, "durability", Chart::mining,
                entry -> entry.stat("durability"),
                entry -> MINING.stream().anyMatch(entry::has) || entry.has("durability"),
                log, log);
        fitX = Scale.fit(plot.xs(), log);
        fitY = Scale.fit(plot.ys(), log);

        // Colours are ranked over plotted points only, so entries left in the tray do not take a
        // colour.
        List<Entry> inPlot = plot.points.stream().map(Plot.Point::entry).toList();
        topMods = topMods(inPlot);
        colors = modColors(topMods);
        Notes notes = screen.notes();
        // Middles come from tier groups of at least GROUP_SMALLEST pieces, and points beyond the
        // FAR ratio to their middle get rings; with the toggle off, both maps are empty.
        middles = prefs().farRings ? Plot.middles(plot.points, notes::tier, GROUP_SMALLEST) : Map.of();
        far = prefs().farRings ? Plot.far(plot.points, notes::tier, middles, FAR) : Map.of();

        // Shapes by tier, handed out in order of each tier's median mining level.
        tierShapes.clear();
        Map<String, List<Double>> xsByTier = new HashMap<>();
        for (Plot.Point p : plot.points) {
            // An empty tier string forms its own group, which the legend labels as having no tier.
            xsByTier.computeIfAbsent(notes.tier(p.entry()), ignored -> new ArrayList<>()).add(p.x());
        }
        Map<String, Double> median = new HashMap<>();
        xsByTier.forEach((tier, list) -> {
            // The median is the upper middle: for sorted [1, 2, 3, 4], size / 2 = 2 picks 3.
            list.sort(null);
            median.put(tier, list.get(list.size() / 2));
        });
        // Tiers are ordered by median, with ties broken by name, and get shape indexes 0, 1, 2 and
        // so on; a ninth tier wraps back to shape 0.
        median.entrySet().stream()
                .sorted(Map.Entry.<String, Double>comparingByValue().thenComparing(Map.Entry::getKey))
                .forEach(e -> tierShapes.put(e.getKey(), tierShapes.size() % BIG.length));

        pointColors = new int[plot.points.size()];
        pointShapes = new int[plot.points.size()];
        // When no point is hollow, the legend skips its filled and hollow samples.
        anyHollow = plot.points.stream().anyMatch(Plot.Point::hollow);
        for (int i = 0; i < pointColors.length; i++) {
            Entry entry = plot.points.get(i).entry();
            pointColors[i] = colors.getOrDefault(entry.mod, Theme.soft);
            // Every tier seen in plot.points was given a shape just above.
            pointShapes[i] = tierShapes.getOrDefault(notes.tier(entry), 0);
        }
    }

    // ---- render ------------------------------------------------------------------------------

    void render(Kit kit, int cx, int cy, int cw, int ch) {
        // Filled before the tab branch, so the weapon ranking also draws on this background.
        kit.fill(cx, cy, cw, ch, Theme.desk);                // chart background
        if (weapons()) {
            ranking.render(kit, cx, cy, cw, ch);
            return;
        }
        // Must run before toolbar, which reads plot, xs and the armor count.
        build();
        // Reset each frame; scatter adds one for each point it draws.
        drawnPoints = 0;
        toolbar(kit, cx, cy, cw);
        if (tab().equals("armor")) {
            // The content starts below the 22-pixel toolbar: its 21-pixel strip plus a 1-pixel
            // line.
            armor.render(kit, cx, cy + 22, cw, ch - 22);
        } else {
            scatter(kit, cx, cy + 22, cw, ch - 22);
        }
    }

    private void toolbar(Kit kit, int cx, int cy, int cw) {
        kit.fill(cx, cy, cw, 21, Theme.section);
        kit.fill(cx, cy + 21, cw, 1, Theme.line);
        int x = cx + 6;
        if (tab().equals("armor")) {
            // check returns the control's width, which advances x to the next control.
            x += kit.controls.check(x, cy + 4, Words.t("chart.singles"), prefs().singlePieces, on -> {
                prefs().singlePieces = on;
                forget();
            }) + 10;
            kit.text(Words.t("chart.sets", armor.count()), x, cy + 7, cx + cw - x - 6, Theme.soft);
            return;
        }
        // Toggling log triggers a rebuild in which build sees logScale differ from fitLog and
        // clears the user view.
        x += kit.controls.check(x, cy + 4, Words.t("chart.log"), prefs().logScale, on -> {
            prefs().logScale = on;
            forget();
        }) + 8;
        x += kit.controls.check(x, cy + 4, Words.t("chart.far"), prefs().farRings, on -> {
            prefs().farRings = on;
            forget();
        }) + 8;
        int rx = cx + cw - 6;
        // The reset button appears only once pan or zoom has set a user view; rightButton returns
        // its left edge, which then anchors the tray button.
        if (xs != null) {
            rx = kit.controls.rightButton(rx, cy + 2, Words.t("chart.reset"), 3, true, "", this::reset) - 4;
        }
        if (plot != null) {
            trayButton(kit, rx, cy + 2, plot.tray);
        }
    }

    /** The right-aligned tray button opening the tray menu; drawn only when the tray has rows. */
    void trayButton(Kit kit, int rx, int y, List<Plot.Tray> items) {
        if (items.isEmpty()) {
            return;
        }
        String label = Words.t("chart.tray", items.size());
        // The button's left edge, which the tray menu opens at.
        int x = rx - kit.controls.buttonWidth(label);
        kit.controls.rightButton(rx, y, label, 0, true, Words.t("chart.tray.tip"),
                () -> trayMenu(x, y, items));
    }

    private void scatter(Kit kit, int cx, int cy, int cw, int ch) {
        // Margins leave room for y labels on the left and for x labels and the legend below; the
        // minimum of 20 keeps px and py usable in a tiny panel.
        left = cx + 38;
        top = cy + 8;
        pw = Math.max(20, cx + cw - 12 - left);
        ph = Math.max(20, cy + ch - 38 - top);
        Scale sx = xs != null ? xs : fitX;
        Scale sy = ys != null ? ys : fitY;

        // With no points there are no axes or handlers, but the legend is still drawn.
        if (plot.points.isEmpty()) {
            kit.middle(Words.t("chart.empty"), cx, cy + ch / 2 - 4, cw, Theme.soft);
            legend(kit, cx, cy + ch - 13, cw);
            return;
        }
        axes(kit, sx, sy);
        // Clipping keeps shapes, rings and the middle line inside the plot frame.
        kit.clip(left, top, pw, ph);
        Entry current = screen.table.current();
        if (current != null) {
            String tier = screen.notes().tier(current);
            // The dashed middle line appears only when the current entry has a non-empty tier that
            // has a middle, which requires far rings to be on.
            Double middle = tier != null && !tier.isEmpty() ? middles.get(tier) : null;
            if (middle != null && sy.shows(middle)) {
                int ry = py(sy, middle);
                // Dashes are 3 pixels long every 6 pixels, cut short at the right edge.
                for (int x = 0; x < pw; x += 6) {
                    kit.fill(left + x, ry, Math.min(3, pw - x), 1, Theme.strongLine);
                }
                kit.text(Words.t("chart.middle", Words.pretty(tier), Csv.number(round(middle))),
                        left + 3, ry + 2, pw - 6, Theme.soft);
            }
        }

        Plot.Point hovered = null;
        // Squared-pixel hover radius, about 5 pixels; because the test uses <=, a later point at
        // an equal distance wins the hover.
        int bestDistance = 26;
        Set<String> selected = screen.table.selected;
        boolean canHover = kit.hover(left, top, pw, ph);
        String currentKey = current == null ? null : current.key();
        // Refreshes cached positions only if the plot, far map, scales or rectangle changed.
        place(sx, sy);
        // When nothing is selected and there is no current entry, the per-point key lookups are
        // skipped.
        boolean any = !selected.isEmpty();
        for (int i = 0; i < plot.points.size(); i++) {
            if (!placedShown[i]) {
                continue;
            }
            Plot.Point point = plot.points.get(i);
            int dx = placedX[i];
            int dy = placedY[i];
            big(kit, dx, dy, pointShapes[i], point.hollow(), pointColors[i]);
            drawnPoints++;
            // Rings sized 9, 7 and 11 sit around the 7-by-7 shape, so a far ring, selection and
            // current marker can all show at once.
            if (placedFar[i]) {
                kit.outline(dx - 4, dy - 4, 9, 9, Theme.warning);
            }
            if (any || currentKey != null) {
                String key = point.entry().key();
                if (any && selected.contains(key)) {
                    kit.outline(dx - 3, dy - 3, 7, 7, Theme.accent);
                }
                if (key.equals(currentKey)) {
                    kit.outline(dx - 5, dy - 5, 11, 11, Theme.strong);
                }
            }

            int mx = dx - kit.mx;
            int my = dy - kit.my;
            if (canHover && mx * mx + my * my <= bestDistance) {
                bestDistance = mx * mx + my * my;
                hovered = point;
            }
        }
        // The drag box is drawn inside the clip, after the points, so it stays on top.
        if (boxing) {
            int x = Math.min(boxX0, boxX1);
            int y = Math.min(boxY0, boxY1);
            kit.fill(x, y, Math.abs(boxX1 - boxX0), Math.abs(boxY1 - boxY0), Theme.alpha(Theme.accent, 48));
            kit.outline(x, y, Math.abs(boxX1 - boxX0) + 1, Math.abs(boxY1 - boxY0) + 1, Theme.accent);
        }
        kit.unclip();

        // The hovered point and this frame's scales are captured for the click handler.
        Plot.Point target = hovered;
        kit.hit(left, top, pw, ph, click -> clicked(click, target, sx, sy));
        kit.wheel(left, top, pw, ph, amount -> zoom(sx, sy, amount));
        if (hovered != null) {
            kit.tooltip(tip(hovered));
        }
        legend(kit, cx, cy + ch - 13, cw);
    }

    /**
     * The per-point screen positions for the current view, recomputed only when the plot,
     * its far rings, the scales, or the inner rectangle change; otherwise the points are
     * drawn from the cache.
     */
    private void place(Scale sx, Scale sy) {
        // The plot and far map are compared by reference, which works because build replaces both;
        // the scales are compared with equals, since pan and zoom create new Scale objects.
        if (plot == placedPlot && far == placedFarMap
                && sx.equals(placedSx) && sy.equals(placedSy)
                && left == placedLeft && top == placedTop && pw == placedW && ph == placedH) {
            return;
        }
        int n = plot.points.size();
        placedX = new int[n];
        placedY = new int[n];
        placedShown = new boolean[n];
        placedFar = new boolean[n];
        for (int i = 0; i < n; i++) {
            Plot.Point point = plot.points.get(i);
            // Points outside the view keep shown false and are skipped when drawing.
            if (!sx.shows(point.x()) || !sy.shows(point.y())) {
                continue;
            }
            placedShown[i] = true;
            placedX[i] = px(sx, point.x());
            placedY[i] = py(sy, point.y());
            placedFar[i] = far.containsKey(point.entry().key());
        }
        placedPlot = plot;
        placedFarMap = far;
        placedSx = sx;
        placedSy = sy;
        placedLeft = left;
        placedTop = top;
        placedW = pw;
        placedH = ph;
    }

    private void axes(Kit kit, Scale sx, Scale sy) {
        kit.outline(left - 1, top - 1, pw + 2, ph + 2, Theme.line);
        // About one y tick per 24 pixels and one x tick per 50, never fewer than 2; for example ph
        // = 240 asks for 10.
        for (double y : sy.ticks(Math.max(2, ph / 24))) {
            int dy = py(sy, y);
            kit.fill(left, dy, pw, 1, 0x18FFFFFF);
            kit.right(Csv.number(round(y)), left - 4, dy - 4, Theme.soft);
        }
        for (double x : sx.ticks(Math.max(2, pw / 50))) {
            int dx = px(sx, x);
            kit.fill(dx, top, 1, ph, 0x18FFFFFF);
            String tickLabel = Csv.number(round(x));
            // The label is centred under its tick.
            kit.text(tickLabel, dx - kit.width(tickLabel) / 2, top + ph + 3, 60, Theme.soft);
        }
        String xLabel = Words.t("chart.mining") + (prefs().logScale ? " " + Words.t("chart.log.short") : "");
        kit.right(xLabel, left + pw, top + ph + 13, Theme.muted);
        String yLabel = Words.column("durability") + (prefs().logScale ? " " + Words.t("chart.log.short") : "");
        kit.text(yLabel, left + 3, top + 2, pw - 6, Theme.muted);
    }

    /** One shape centred on a point, each run a single fill. */
    private static void big(Kit kit, int dx, int dy, int shape, boolean hollow, int color) {
        for (int[] run : (hollow ? BIG_HOLLOW : BIG_FILLED)[shape]) {
            // The offset of -3 centres the 7-wide mask, so cells cover dx - 3 to dx + 3.
            kit.fill(dx - 3 + run[1], dy - 3 + run[0], run[2], 1, color);
        }
    }

    private int px(Scale sx, double x) {
        // Scaling by pw - 1 puts a fraction of 1 on the last column; for example pw = 100 and at =
        // 0.5 give left + 50.
        return left + (int) Math.round(sx.at(x) * (pw - 1));
    }

    private int py(Scale sy, double y) {
        // Screen y grows downward, so the value is flipped: 0 lands on the bottom row, top + ph -
        // 1, and 1 lands on top.
        return top + ph - 1 - (int) Math.round(sy.at(y) * (ph - 1));
    }

    /** Readable axis numbers and tooltip values: whole from 100, one decimal from 10, else two. */
    static double round(double value) {
        // Thresholds use the magnitude, so -150.4 rounds like 150.4 to -150; for example 12.34
        // gives 12.3 and 1.234 gives 1.23.
        double shown = Math.abs(value);
        if (shown >= 100) {
            return Math.rint(value);
        }
        if (shown >= 10) {
            return Math.round(value * 10) / 10.0;
        }
        return Math.round(value * 100) / 100.0;
    }

    private String tip(Plot.Point point) {
        Entry entry = point.entry();
        List<String> lines = new ArrayList<>();
        lines.add(entry.name);
        lines.add(entry.modLabel());
        lines.add(Words.column("durability") + ": " + Cells.number("durability", entry.stat("durability")) + "   "
                + Words.t("chart.mining") + ": " + Cells.number(MINING_BEST, mining(entry)));
        String tier = screen.notes().tier(entry);
        if (!tier.isEmpty()) {
            lines.add(Words.t("column.tier") + ": " + Words.pretty(tier));
        }
        if (point.hollow()) {
            lines.add(Words.t("chart.tip.hollow", Words.facts(entry)));
        }
        Plot.Far info = far.get(entry.key());
        if (info != null) {
            // Ratios below 1 are inverted for display, so 0.25 reads as 4 times below the tier's
            // middle.
            lines.add(Words.t(info.times() >= 1 ? "chart.tip.above" : "chart.tip.below",
                    Csv.number(round(info.times() >= 1 ? info.times() : 1 / info.times())),
                    Words.pretty(info.group()), Csv.number(round(info.middle()))));
        }
        return String.join("\n", lines);
    }

    private void clicked(Kit.Click click, Plot.Point point, Scale sx, Scale sy) {
        // Button 2 pans whether or not a point is under the cursor.
        if (click.button() == 2) {
            pan(click, sx, sy);
            return;
        }
        // A clicked point is shown in the table first; then button 1 opens its menu, a modifier
        // toggles its selection, and a double-click turns on details.
        if (point != null) {
            screen.table.show(point.entry());
            if (click.button() == 1) {
                pointMenu(point.entry(), click.x(), click.y());
            } else if (click.shift() || click.control()) {
                screen.table.toggle(point.entry());
            } else if (click.twice()) {
                prefs().details = true;
            }
            return;
        }
        // Other buttons do nothing on empty space; button 0 starts a box or, on a double-click,
        // resets the view.
        if (click.button() != 0) {
            return;
        }
        if (click.twice()) {
            reset();
            return;
        }
        boolean adding = click.shift() || click.control();
        boxing = true;
        boxX0 = boxX1 = click.x();
        boxY0 = boxY1 = click.y();
        screen.kit.capture(new Kit.Capture() {
            @Override
            public void move(int x, int y) {
                // The moving corner is clamped to the plot rectangle, so the box cannot select
                // outside it.
                boxX1 = Math.max(left, Math.min(left + pw - 1, x));
                boxY1 = Math.max(top, Math.min(top + ph - 1, y));
            }

            @Override
            public void release(int x, int y) {
                boxing = false;
                // A drag under 3 pixels on both axes counts as a click on empty space, which
                // clears the selection unless a modifier was held.
                if (Math.abs(boxX1 - boxX0) < 3 && Math.abs(boxY1 - boxY0) < 3) {
                    if (!adding) {
                        screen.table.selected.clear();
                    }
                    return;
                }
                // Corners are normalised so select gets min and max bounds.
                select(Math.min(boxX0, boxX1), Math.min(boxY0, boxY1),
                        Math.max(boxX0, boxX1), Math.max(boxY0, boxY1), adding, sx, sy);
            }
        });
    }

    private void select(int x0, int y0, int x1, int y1, boolean add, Scale sx, Scale sy) {
        Set<String> selected = screen.table.selected;
        if (!add) {
            selected.clear();
        }
        int found = 0;
        // Positions are recomputed with the scales captured when the drag began, matching what was
        // drawn at the time.
        for (Plot.Point point : plot.points) {
            if (!sx.shows(point.x()) || !sy.shows(point.y())) {
                continue;
            }
            int dx = px(sx, point.x());
            int dy = py(sy, point.y());
            if (dx >= x0 && dx <= x1 && dy >= y0 && dy <= y1) {
                selected.add(point.entry().key());
                found++;
            }
        }
        // The count includes points that were already selected before this box.
        screen.say(Words.t("chart.boxed", found));
    }

    private void pan(Kit.Click click, Scale sx, Scale sy) {
        int x0 = click.x();
        int y0 = click.y();
        screen.kit.capture(new Kit.Capture() {
            @Override
            public void move(int x, int y) {
                // Each move pans from the scales captured at the press, so offsets do not
                // compound; x is negated so content follows the cursor, while y is not, because
                // screen y points down.
                xs = sx.pan(-(x - x0) / (double) Math.max(1, pw));
                ys = sy.pan((y - y0) / (double) Math.max(1, ph));
            }
        });
    }

    private void zoom(Scale sx, Scale sy, double amount) {
        // The two factors are reciprocals (0.8 × 1.25 = 1), so one step in and one step out return
        // to the same span.
        double factor = amount > 0 ? 0.8 : 1.25;
        double cx = (screen.kit.mx - left) / (double) Math.max(1, pw - 1);
        // The cursor becomes an anchor fraction, with y flipped as in py, clamped to 0 through 1
        // when the cursor sits on the border.
        double cy = 1 - (screen.kit.my - top) / (double) Math.max(1, ph - 1);
        xs = sx.zoom(Math.max(0, Math.min(1, cx)), factor);
        ys = sy.zoom(Math.max(0, Math.min(1, cy)), factor);
    }

    private void legend(Kit kit, int cx, int cy, int cw) {
        kit.fill(cx, cy - 1, cw, 1, Theme.line);
        int x = cx + 6;
        int max = cx + cw - 6;
        // Filled and hollow samples appear only when some point is hollow, and each later item is
        // drawn only while space remains.
        if (anyHollow) {
            big(kit, x + 3, cy + 6, 0, false, Theme.muted);
            x += 9;
            x += kit.text(Words.t("chart.legend.filled"), x, cy + 2, max - x, Theme.soft) + 10;
        }
        if (anyHollow && x < max) {
            big(kit, x + 3, cy + 6, 0, true, Theme.muted);
            x += 9;
            x += kit.text(Words.t("chart.legend.hollow"), x, cy + 2, max - x, Theme.soft) + 10;
        }
        if (x < max && !far.isEmpty()) {
            kit.outline(x, cy + 2, 9, 9, Theme.warning);
            x += 11;
            x += kit.text(Words.t("chart.legend.far", far.size()), x, cy + 2, max - x, Theme.soft) + 10;
        }
        for (Map.Entry<String, Integer> tier : tierShapes.entrySet()) {
            // Tiers stop once fewer than 30 pixels remain, and each label is capped at 70 pixels.
            if (x + 30 >= max) {
                break;
            }
            big(kit, x + 3, cy + 6, tier.getValue(), false, Theme.muted);
            x += 9;
            x += kit.text(tier.getKey().isEmpty() ? Words.t("chart.no_tier") : Words.pretty(tier.getKey()),
                    x, cy + 2, Math.min(70, max - x), Theme.soft) + 8;
        }
    }

    /**
     * Same as a click on a scatter point, without the double-click that turns on details.
     */
    void pieceClicked(Entry entry, Kit.Click click) {
        screen.table.show(entry);
        if (click.button() == 1) {
            pointMenu(entry, click.x(), click.y());
        } else if (click.shift() || click.control()) {
            screen.table.toggle(entry);
        }
    }

    private void pointMenu(Entry entry, int x, int y) {
        Menu menu = new Menu(screen, x, y, 2);
        menu.check(Words.t("row.select"), screen.table.selected.contains(entry.key()), () -> screen.table.toggle(entry));
        menu.item(Words.t("chart.show_table"), () -> {
            // Removing this tab from prefs.charts switches it back to table view before the entry
            // is shown.
            prefs().charts.remove(tab());
            screen.table.show(entry);
        });
        screen.popup(menu);
    }

    /** The tray's contents, grouped by why each is out of the plot. */
    void trayMenu(int x, int y, List<Plot.Tray> tray) {
        Menu menu = new Menu(screen, x, y, 16);
        menu.heading(Words.t("chart.tray.title", tray.size()));
        String heading = "";
        List<Plot.Tray> ordered = new ArrayList<>(tray);
        // Sorting by reason keeps each reason's items contiguous, so one heading per group is
        // enough; names sort case-insensitively within a group.
        ordered.sort(Comparator.comparing(Plot.Tray::reason)
                .thenComparing(item -> item.entry().name, String.CASE_INSENSITIVE_ORDER));
        for (Plot.Tray item : ordered) {
            if (!item.reason().equals(heading)) {
                heading = item.reason();
                menu.separator();
                menu.heading(Words.t("chart.tray." + item.reason()));
            }
            Entry entry = item.entry();
            menu.item(entry.name + "  " + entry.modLabel(), () -> screen.table.show(entry));
        }
        screen.popup(menu);
    }

    /** The target value menu: clear it, or type a positive number. */
    void targetMenu(int x, int y) {
        Menu menu = new Menu(screen, x, y, 16);
        // A target of zero or less means none, so clearing stores 0.
        menu.check(Words.t("chart.target.none"), prefs().target <= 0, () -> prefs().target = 0);
        menu.item(Words.t("chart.target.type"), () ->
                screen.popup(new Dialogs.Prompt(screen, Words.t("chart.target.type"),
                        Words.t("chart.target.type.note"),
                        prefs().target > 0 ? Csv.number(prefs().target) : "", value -> {
                    try {
                        double target = Double.parseDouble(value.trim());
                        // Only values above 0 and below 1e7 are stored; other numbers are ignored
                        // without a message, and text that does not parse reports an error.
                        if (target > 0 && target < 1e7) {
                            prefs().target = target;
                        }
                    } catch (NumberFormatException bad) {
                        screen.say(Words.t("chart.target.bad"));
                    }
                })));
        screen.popup(menu);
    }

    /** The active tab's tray size. */
    int trayCount() {
        // The weapons tab asks the ranking; armor leaves plot null, so it reads 0 here.
        return weapons() ? ranking.trayCount() : (plot == null ? 0 : plot.tray.size());
    }

    int pointCount() {
        return weapons() ? ranking.count() : (plot == null ? 0 : plot.points.size());
    }

    /** Points drawn last frame. */
    int drawn() {
        return weapons() ? ranking.drawn : drawnPoints;
    }

    /**
     * Package-visible counter, reset in render before each frame's drawing.
     */
    int drawnPoints;

    int setCount() {
        return armor.count();
    }

    /** Far-ring markings on the active chart. */
    int farCount() {
        return weapons() ? ranking.farCount() : far.size();
    }

    boolean rankingAll() {
        return ranking.showingAll();
    }

    void rankingAll(boolean all) {
        ranking.showAll(all);
    }
}
