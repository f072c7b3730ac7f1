/*
 * Draws the balance screen's item grid each frame and turns clicks, wheel turns, drags and keys
 * into cursor moves, marks, sorts, column changes and cell edits. The screen hands over the shown
 * rows through rowsChanged, which also drops cached cell texts when the source list object or its
 * revision differs. Both render and key call screen.rows() before reading rows. The cursor is held
 * both as a row key and as an index, so it follows its row across resorts and filters. Each row is
 * split into a pinned name part and a part scrolled sideways, and header, cells and strip all
 * share one sideways offset.
 */
package com.eltelio.gearbalancer.client.ui;

import com.eltelio.gearbalancer.client.Prefs;
import com.eltelio.gearbalancer.core.Csv;
import com.eltelio.gearbalancer.core.Entry;
import com.eltelio.gearbalancer.core.Guns;
import com.eltelio.gearbalancer.core.Notes;
import com.eltelio.gearbalancer.core.Sheet;
import com.eltelio.gearbalancer.core.Stat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;

/**
 * The item table: a selectable, sortable, column-scrolling grid of {@link Entry}s.
 *
 * <p>The table owns its scroll and its cursor. It is told when rows change.
 */
final class Table {

    /** Height of one data row. */
    static final int ROW = 18;
    /** Height of the header band, above the rows. */
    static final int HEAD = 16;
    /** The id of the vertical scrollbar, for callers that jump rows. */
    private static final String SCROLL = "table";

    /**
     * The owning screen, which supplies prefs, edits, filters, catalog and notes, and receives
     * sorts, popups and messages.
     */
    private final BalanceScreen screen;

    /** The marked rows. A set, so a row is either marked or it is not. */
    final Set<String> selected = new LinkedHashSet<>();
    /** Rendered text per row and column. Rebuilt when the source rows change. */
    private final Map<Entry, Map<String, String>> texts = new IdentityHashMap<>();
    /** Column widths, by column id. */
    private final Map<String, Integer> sizes = new HashMap<>();
    /** Which row list the cached texts belong to, and its revision. */
    private List<Entry> textSource;
    /**
     * Starts at -1 next to a null source, so the first rowsChanged call with any non-null source
     * clears the cache.
     */
    private int textRevision = -1;
    /** The rows currently shown. */
    private List<Entry> rows = List.of();
    /** The keyboard cursor, by table key. It survives row changes; the index does not. */
    private String current = "";
    /** The far end of a shift-selection, by table key. */
    private String anchor = "";
    /** The cursor, as an index, or -1. */
    private int cursor = -1;
    /** How many rows the scroll area holds, from the last {@link #render}. */
    private int viewHeight = ROW;
    /** Horizontal offset, for columns that do not fit. */
    private int sideways;
    /** How many rows the last frame drew. */
    int drawn;

    Table(BalanceScreen screen) {
        this.screen = screen;
    }

    /** Scroll home and no cursor. */
    void reset() {
        // Dropping the key as well means the next rowsChanged cannot find the old row again; marks
        // and the anchor are left as they are.
        current = "";
        cursor = -1;
        sideways = 0;
        screen.kit.scrollTo(SCROLL, 0);
    }

    /** The rows changed. Rebuild what was derived from them. */
    void rowsChanged(List<Entry> now, List<Entry> source, int revision) {
        this.rows = now;
        // The cache is dropped only for a different source list object or a new revision; a
        // narrower row list alone keeps it, because a cell's text depends on the entry, not its
        // position.
        if (source != textSource || revision != textRevision) {
            texts.clear();
            textSource = source;
            textRevision = revision;
        }
        // Re-resolve the cursor by key: a row keeps its key when it moves or the list
        // narrows, so tracking the entry instead of the index keeps you on it.
        cursor = -1;
        // The loop does not stop at a match, so if two rows share a key the later one gets the
        // cursor.
        for (int i = 0; i < now.size(); i++) {
            if (now.get(i).key().equals(current)) cursor = i;
        }
    }

    /** The row under the keyboard cursor, or null. */
    Entry current() {
        // Null both when there is no cursor and when the index lies past the current row list.
        return cursor >= 0 && cursor < rows.size() ? rows.get(cursor) : null;
    }

    /** Move the cursor to {@code index}, keep it visible, and remember its row. */
    void select(int index) {
        // On an empty list nothing changes, not even the remembered key.
        if (rows.isEmpty()) return;
        // Clamped, so callers may pass -1 or a value past the end; down on the last row stays on
        // it.
        cursor = Math.max(0, Math.min(rows.size() - 1, index));
        current = rows.get(cursor).key();
        // Example: cursor 10 gives top 180; with offset 0 and viewHeight 144, 180 + 18 > 144, so
        // the view scrolls to 54 and the row sits on the bottom edge.
        int top = cursor * ROW;
        int offset = screen.kit.scrollOf(SCROLL);
        if (top < offset) {
            screen.kit.scrollTo(SCROLL, top);
        } else if (top + ROW > offset + viewHeight) {
            screen.kit.scrollTo(SCROLL, top + ROW - viewHeight);
        }
    }

    /**
     * Put the cursor and the view on {@code entry}, and reset the shift-select anchor to it.
     */
    void show(Entry entry) {
        // Matches by key, so an entry object from another list still finds its row; with no match
        // the cursor and anchor stay unchanged.
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).key().equals(entry.key())) {
                select(i);
                anchor = entry.key();
                return;
            }
        }
    }

    /** Put the cursor on the first row if there is none. */
    void focusFirst() {
        if (cursor < 0) select(0);
    }

    /** Mark every visible row, or clear the marks if they are all marked. */
    void selectAll() {
        // Only visible rows are checked and changed; marks on filtered-out rows survive both
        // branches. An empty list takes the else branch, which adds nothing.
        if (!rows.isEmpty() && rows.stream().allMatch(entry -> selected.contains(entry.key()))) {
            rows.forEach(entry -> selected.remove(entry.key()));
        } else {
            rows.forEach(entry -> selected.add(entry.key()));
        }
    }

    /** Flip one row's mark. */
    void toggle(Entry entry) {
        // remove reports whether the key was there, so one call both tests the mark and clears it.
        if (!selected.remove(entry.key())) selected.add(entry.key());
    }

    /** Mark every visible row between the anchor and {@code to}. */
    private void range(int to) {
        // The last matching row becomes the start; with no anchor among the visible rows, the
        // range shrinks to the target row alone.
        int from = -1;
        for (int i = 0; i < rows.size(); i++) if (rows.get(i).key().equals(anchor)) from = i;
        if (from < 0) from = to;
        // Only adds marks; marks outside the range stay.
        for (int i = Math.min(from, to); i <= Math.max(from, to); i++) {
            selected.add(rows.get(i).key());
        }
    }

    /** A column's width: fixed for the named columns, otherwise sized to its header label. */
    private int width(Kit kit, String column) {
        // Named columns get constant widths; any other is measured once per id and kept in sizes.
        // Example: a header label 40 pixels wide gives 58, one of 20 gives the floor 52, and one
        // of 100 the cap 88.
        return switch (column) {
            case "name" -> 150;
            case "id", "marks" -> 150;
            case "mod", "kind" -> 92;
            case "slot", "tier" -> 70;
            default -> sizes.computeIfAbsent(column,
                    key -> Math.max(52, Math.min(88, kit.width(Words.column(key)) + 18))).intValue();
        };
    }

    void render(Kit kit, int x, int y, int w, int h) {
        // Called before anything reads rows, so the whole frame draws from the list as it stands
        // after this call.
        screen.rows();
        drawn = 0;
        kit.fill(x, y, w, h, Theme.desk);

        List<String> columns = screen.prefs.view().columns;
        int keep = 110;                     // floor for the name column's share of the width
        int[] widths = new int[columns.size()];
        // Example: with w 600, the name width 150 gives min(180, max(110, 300)) = 180.
        int keepWidth = Math.min(width(kit, "name") + 30, Math.max(keep, w / 2));
        int scrollWidth = 0;
        for (int i = 0; i < widths.length; i++) {
            widths[i] = width(kit, columns.get(i));
            if (!columns.get(i).equals("name")) scrollWidth += widths[i];
        }
        int scrollRoom = w - 4 - keepWidth;
        // Spare space goes to the name column, up to 90 pixels, when the columns fit.
        if (scrollWidth < scrollRoom) keepWidth += Math.min(90, scrollRoom - scrollWidth);
        scrollRoom = w - 4 - keepWidth;
        // Zero when the columns fit, which also hides the strip and pins sideways to 0.
        int maxSide = Math.max(0, scrollWidth - scrollRoom);
        // Clamped every frame, so a key press that pushed sideways past the end, or a narrower
        // window, is pulled back here.
        sideways = Math.max(0, Math.min(maxSide, sideways));
        int bar = maxSide > 0 ? 6 : 0;      // the sideways strip below the rows, when needed
        // At least one row high even in a tiny window; the strip's 6 pixels come out of the row
        // area.
        viewHeight = Math.max(ROW, h - HEAD - bar);

        header(kit, x, y, keepWidth, scrollRoom, columns, widths);

        // Content height is one ROW per row; the returned offset is the vertical scroll in pixels.
        int offset = kit.scroll(SCROLL, x, y + HEAD, w, viewHeight, rows.size() * ROW);
        int firstVisible = Math.max(0, offset / ROW);
        // Example: offset 27 and viewHeight 144 give rows 1 through 9, since (27 + 144 + 17) / 18
        // = 10 is exclusive.
        int lastVisible = Math.min(rows.size(), (offset + viewHeight + ROW - 1) / ROW);
        // The clips nest: this one keeps rows off the 4-pixel gutter, the inner one bounds the
        // columns, and the two unclip calls below pop both.
        kit.clip(x, y + HEAD, w - 4, viewHeight);

        // The pinned name column. It never scrolls, so the rows are readable at any width.
        for (int i = firstVisible; i < lastVisible; i++) {
            // Each row fills its full width first, so the cells drawn in the second pass sit on
            // top of that background.
            row(kit, rows.get(i), i, x, y + HEAD + i * ROW - offset, w - 4, keepWidth);
        }
        // The scrolling columns, clipped past the pin so a wide cell cannot slide under it.
        kit.clip(x + keepWidth, y + HEAD, scrollRoom, viewHeight);
        for (int i = firstVisible; i < lastVisible; i++) {
            cells(kit, rows.get(i), i, x, y + HEAD + i * ROW - offset, keepWidth, scrollRoom, columns, widths);
        }
        kit.unclip();
        kit.unclip();

        if (rows.isEmpty()) {
            // Tells an empty catalog apart from one whose entries were all filtered away.
            kit.middle(Words.t(screen.catalog.entries().isEmpty() ? "empty.none" : "empty.filtered"),
                    x, y + HEAD + 20, w, Theme.soft);
            // The clear button shows only when a filter or search is active, the only case where
            // clearing could bring rows back.
            if (screen.filters.count() > 0 || !screen.search().isEmpty()) {
                int width = kit.controls.buttonWidth(Words.t("filters.clear"));
                kit.controls.button(x + (w - width) / 2, y + HEAD + 36, width, 16,
                        Words.t("filters.clear"), 0, true, "", () -> {
                            screen.filters.clear();
                            screen.search("");
                        });
            }
        }

        if (bar > 0) {
            // Sideways travels with the wheel over the header; this strip shows where you are
            // and takes a drag.
            sidewaysBar(kit, x + keepWidth, y + h - 5, scrollRoom, scrollWidth, maxSide);
        }
        // Each wheel unit moves 30 pixels, and a positive amount moves toward the left end. The
        // lambda captures this frame's maxSide.
        kit.wheel(x, y, w, HEAD, amount -> sideways =
                Math.max(0, Math.min(maxSide, sideways - (int) (amount * 30.0))));
    }

    /** The sideways scrollbar under the column area, shown only when columns do not fit. */
    private void sidewaysBar(Kit kit, int x, int y, int w, int total, int travel) {
        // Example: a 300-pixel strip over 600 pixels of columns gives a thumb of 90000 / 600 =
        // 150; Math.max(w, total) keeps the thumb no wider than the strip.
        int thumb = Math.max(14, w * w / Math.max(w, total));
        // Continuing: with travel 300 and sideways 150, left is x + 150 * 150 / 300 = x + 75. The
        // Math.max guards a zero travel.
        int left = x + (w - thumb) * sideways / Math.max(1, travel);
        kit.fill(x, y, w, 3, Theme.section);
        kit.fill(left, y, thumb, 3, kit.hover(x, y - 1, w, 5) || kit.captured() ? Theme.muted : Theme.strongLine);
        kit.hit(x, y - 1, w, 5, click -> {
            // Grab the thumb where you caught it; elsewhere, center it under the pointer.
            int grab = click.x() >= left && click.x() < left + thumb ? click.x() - left : thumb / 2;
            Kit.Capture drag = (mx, my) -> sideways = Math.max(0, Math.min(travel,
                    Math.round((float) ((mx - grab - x) * travel) / Math.max(1, w - thumb))));
            // Applied once at once, so a click on the track moves the thumb before any drag.
            drag.move(click.x(), click.y());
            kit.capture(drag);
        });
    }

    private void header(Kit kit, int x, int y, int keepWidth, int scrollRoom, List<String> columns, int[] widths) {
        // Spans the pinned part, the column band and the 4-pixel gutter.
        kit.fill(x, y, keepWidth + scrollRoom + 4, HEAD, Theme.panel);
        headCell(kit, "name", x, y, keepWidth);
        kit.clip(x + keepWidth, y, scrollRoom, HEAD);
        // Same start as in cells, so each header lines up over its column.
        int cellX = x + keepWidth - sideways;
        for (int i = 0; i < widths.length; i++) {
            String column = columns.get(i);
            // The name column is drawn pinned above, wherever it sits in the list.
            if (column.equals("name")) continue;
            headCell(kit, column, cellX, y, widths[i]);
            cellX += widths[i];
        }
        kit.unclip();
        kit.fill(x, y + HEAD - 1, keepWidth + scrollRoom + 4, 1, Theme.line);
    }

    private void headCell(Kit kit, String column, int x, int y, int width) {
        boolean sorted = screen.prefs.view().sort.equals(column);
        boolean hovered = kit.hover(x, y, width, HEAD);
        if (hovered) kit.fill(x, y, width, HEAD - 1, Theme.hover);

        String label = Words.column(column);
        int ink = sorted ? Theme.accent : hovered ? Theme.text : Theme.muted;
        // Text columns read from the left; numbers from the right so their magnitude lines up.
        boolean text = Sheet.isText(column);
        // Leaves 8 more pixels free for the sort arrow when this column is sorted.
        int press = width - 8 - (sorted ? 8 : 0);
        String shown = kit.trim(label, press);
        int labelX = text ? x + 5 : x + width - 5 - kit.width(shown);
        kit.graphics().text(kit.font(), shown, labelX, y + 4, ink, false);
        // The full label is offered only when the trim cut it.
        if (!shown.equals(label) && hovered) kit.tooltip(label);

        // The arrow goes right of a left-aligned label and left of a right-aligned one.
        if (sorted) triangle(kit, text ? labelX + kit.width(shown) + 3 : labelX - 8,
                y + 6, screen.prefs.view().descending, Theme.accent);

        kit.hit(x, y, width, HEAD, click -> {
            if (click.button() == 0) {
                // A left click goes through screen.sort; the menu's own entries set the direction
                // directly.
                Sounds.action(() -> screen.sort(column));
            } else if (click.button() == 1) {
                headMenu(column, click.x(), click.y());
            }
        });
    }

    /** A three-pixel sort arrow, pointing down when {@code down}. */
    private static void triangle(Kit kit, int x, int y, boolean down, int color) {
        // Spans 5, 3 and 1 pixels, each row shifted one pixel right; down puts the widest row on
        // top.
        for (int row = 0; row < 3; row++) {
            kit.fill(x + row, down ? y + row : y + 2 - row, 5 - row * 2, 1, color);
        }
    }

    /** A column's header context menu: sort, move, hide. */
    private void headMenu(String column, int x, int y) {
        Menu menu = new Menu(screen, x, y, 2);
        menu.item(Words.t("head.high"), () -> sort(column, true));
        menu.item(Words.t("head.low"), () -> sort(column, false));
        // The name column gets only the sort entries, no move or hide.
        if (!column.equals("name")) {
            List<String> columns = screen.prefs.view().columns;
            int at = columns.indexOf(column);
            menu.separator();
            // Disabled at index 1 because move never places a column below index 1, so index 0 is
            // never taken.
            menu.item(Words.t("head.left"), "", at > 1, false, () -> move(column, -1));
            menu.item(Words.t("head.right"), "", at < columns.size() - 1, false, () -> move(column, 1));
            menu.item(Words.t("head.hide"), () -> {
                // The current list object is never changed; a new copy replaces it, as move does
                // too.
                List<String> next = new ArrayList<>(columns);
                next.remove(column);
                screen.prefs.view().columns = next;
            });
        }
        screen.popup(menu);
    }

    private void sort(String column, boolean descending) {
        screen.prefs.view().sort = column;
        screen.prefs.view().descending = descending;
        screen.changed();
    }

    /** The column-sort menu, opened by the sort key. */
    private void sortMenu() {
        // Fixed position, since the key opens it with no pointer to place it by.
        Menu menu = new Menu(screen, 60, 64, 2);
        Prefs.View view = screen.prefs.view();
        for (String column : view.columns) {
            boolean now = view.sort.equals(column);
            menu.item(Words.column(column),
                    now ? Words.t(view.descending ? "head.high" : "head.low") : "",
                    true, now, () -> screen.sort(column));
        }
        screen.popup(menu);
    }

    private void move(String column, int step) {
        List<String> next = new ArrayList<>(screen.prefs.view().columns);
        int at = next.indexOf(column);
        next.remove(at);
        // Example: for [name, a, b, c], moving b left removes it at 2 and inserts at 1, giving
        // [name, b, a, c]; moving c right inserts at min(3, 4) = 3, so it stays last.
        next.add(Math.max(1, Math.min(next.size(), at + step)), column);
        screen.prefs.view().columns = next;
    }

    private void row(Kit kit, Entry entry, int index, int x, int y, int width, int keepWidth) {
        // Counts rows drawn this frame; render sets it back to 0 first.
        drawn++;
        boolean marked = selected.contains(entry.key());
        boolean hovered = kit.hover(x, y, width, ROW);

        // The cursor shade wins over the mark, the mark over hover, and hover over the stripes.
        int fill = index == cursor ? Theme.selected
                : marked ? Theme.picked
                : hovered ? Theme.hover
                : (index % 2 == 0 ? Theme.desk : Theme.stripe);
        kit.fill(x, y, width, ROW, fill);
        if (index == cursor) kit.fill(x, y, 2, ROW, Theme.accent);

        kit.hit(x, y, width, ROW, click -> clicked(entry, index, click));

        boolean boxHovered = kit.hover(x + 3, y, 14, ROW);
        kit.box(x + 5, y + 5, 8, 8, marked ? Theme.accent : Theme.desk,
                boxHovered ? Theme.accent : marked ? Theme.accent : Theme.line);
        // The checkbox moves the cursor and toggles the mark directly, without the shift and
        // control handling that clicked applies.
        kit.hit(x + 2, y, 14, ROW, click -> {
            select(index);
            anchor = entry.key();
            toggle(entry);
        });

        Icon.drawStack(kit, screen.catalog.stack(entry), x + 17, y + 1, 16);
        // Removed and hidden entries get the dim ink; removed ones also get a strike through the
        // name.
        int ink = entry.removed || entry.hidden ? Theme.soft : Theme.text;
        kit.text(entry.name, x + 36, y + 5, keepWidth - 40, ink);
        if (entry.removed) {
            // The strike runs as wide as the text, but no farther than the name space.
            int strike = Math.min(kit.width(entry.name), keepWidth - 40);
            kit.fill(x + 36, y + ROW / 2, strike, 1, Theme.soft);
        }
    }

    /** The scrolling cells of one row, clipped so they cannot slide under the name column. */
    private void cells(Kit kit, Entry entry, int index, int x, int y, int keepWidth, int scrollRoom,
                       List<String> columns, int[] widths) {
        int cellX = x + keepWidth - sideways;
        for (int i = 0; i < widths.length; i++) {
            String column = columns.get(i);
            if (column.equals("name")) continue;
            int width = widths[i];
            // Skip cells wholly outside the visible band, the ones about to be clipped away.
            if (cellX + width > x + keepWidth && cellX < x + keepWidth + scrollRoom) {
                cell(kit, entry, index, column, cellX, y, width);
            }
            cellX += width;
        }
    }

    private void cell(Kit kit, Entry entry, int index, String column, int x, int y, int width) {
        Edits edits = screen.edits;
        // Three cases: editable now, editable if editing were on, or neither, which gets no cell
        // hit at all.
        boolean editable = edits.editable(entry, column);
        if (editable) {
            kit.hit("cell:" + entry.id + " " + column, x, y, width, ROW, click -> {
                // clicked clears the picked cell, then the pick below sets this one, so a single
                // click both moves the cursor and picks the cell.
                clicked(entry, index, click);
                if (click.button() != 0) return;
                // One click picks the cell; a double click gets to typing.
                edits.pick(entry, column);
                if (click.twice()) edits.begin(entry, column, SCROLL, null);
            }, false);
            if (edits.editing(entry, column, SCROLL)) {
                // While editing, the text field replaces the cell's drawing, and the method
                // returns.
                kit.focus.field("edit:value", x + 1, y + 1, width - 2, edits.typed(),
                        new Focus.Field().max(40).enter(edits::commit), edits::typed);
                return;
            }
            // The accent outline marks the picked cell only on the cursor row.
            boolean picked = index == cursor && column.equals(edits.picked());
            kit.outline(x + 1, y + 1, width - 2, HEAD, picked ? Theme.accent : Theme.line);
        } else if (!edits.on && edits.couldEdit(entry, column)) {
            kit.hit("cell:" + entry.id + " " + column, x, y, width, ROW, click -> {
                clicked(entry, index, click);
                // With editing off, a double click on such a cell only shows the hint.
                if (click.button() == 0 && click.twice()) edits.hint();
            }, false);
        }
        // Drafted cells get an underline and, when the original entry is known, a tooltip with its
        // old value, plus an extra line for durability and stack_size.
        if (entry.drafted.contains(column)) {
            kit.fill(x + 3, y + ROW - 3, width - 6, 1, Theme.accent);
            if (entry.original != null && kit.hover(x, y, width, ROW)) {
                kit.tooltip(Words.t("edit.cell.was", column.equals("tier")
                        ? entry.original.tier : Cells.number(column, entry.original.stat(column)))
                        + (column.equals("durability") || column.equals("stack_size")
                        ? "\n" + Words.t("edit.cell.later") : ""));
            }
        }

        // Text columns are left-aligned, and marks and kind are drawn dimmer.
        if (Sheet.isText(column)) {
            kit.text(shown(entry, column), x + 5, y + 5, width - 8,
                    column.equals("marks") || column.equals("kind") ? Theme.soft : Theme.muted);
            return;
        }
        // A numeric column with no value draws no text.
        if (!entry.has(column)) {
            // No value: offer the edit hint when the cell can be edited.
            if (editable && kit.hover(x, y, width, ROW)) kit.tooltip(Words.t("edit.cell.tip"));
            return;
        }

        Stat stat = entry.stat(column);
        // Values that are not known are drawn in the dim ink.
        kit.right(shown(entry, column), x + width - 7, y + 5, stat.known() ? Theme.text : Theme.soft);

        // Hover shows a tooltip only when it has something to say: the reasons behind the
        // value, a gun's shot count, or the edit hint.
        if (!kit.hover(x, y, width, ROW)) return;
        List<String> reasons = new ArrayList<>(Cells.reasons(stat));
        // The shot count is added only for a gun with a target set and a known damage value, and
        // only when hits is positive; one hit picks the singular key.
        if (column.equals("ranged_damage") && Guns.is(entry) && screen.prefs.target > 0 && stat.known()) {
            int hits = Guns.hits(screen.prefs.target, stat.value());
            if (hits > 0) reasons.add(Words.t(hits == 1 ? "gun.shot" : "gun.shots",
                    hits, Csv.number(screen.prefs.target)));
        }
        // The edit hint is added only when the cell has nothing else to say and is not drafted.
        if (editable && !entry.drafted.contains(column) && reasons.isEmpty()) reasons.add(Words.t("edit.cell.tip"));
        // Drafted cells skip this tooltip; the drafted branch above gives its own.
        if (!reasons.isEmpty() && !entry.drafted.contains(column)) {
            kit.tooltip(String.join("\n", reasons));
        }
    }

    /** The visible text of one cell, cached per row. */
    private String shown(Entry entry, String column) {
        // The text for an entry is computed once per column and reused until rowsChanged clears
        // the cache.
        Map<String, String> known = texts.computeIfAbsent(entry, ignored -> new HashMap<>());
        return known.computeIfAbsent(column, key -> switch (key) {
            // marks and kind are comma-joined word lists, other text columns come from Sheet.text
            // with the notes, and numbers come from Cells.number.
            case "marks" -> String.join(", ", Cells.effects(entry).stream().map(Words::mark).toList());
            case "kind" -> String.join(", ", entry.liveKinds.stream().map(Words::kind).toList());
            default -> Sheet.isText(key) ? Sheet.text(entry, key, screen.notes())
                    : Cells.number(key, entry.stat(key));
        });
    }

    private void clicked(Entry entry, int index, Kit.Click click) {
        select(index);
        // Clears the picked cell on every click; a click on an editable cell sets it again right
        // after.
        screen.edits.pick(entry, "");
        // A right click opens the menu and changes no marks.
        if (click.button() == 1) {
            rowMenu(entry, click.x(), click.y());
            return;
        }
        if (click.button() != 0) return;
        // Shift marks from the anchor, control toggles, a plain double click opens details, and a
        // plain single click only moves the cursor.
        if (click.shift()) {
            range(index);
        } else if (click.control()) {
            toggle(entry);
        } else if (click.twice()) {
            screen.prefs.details = true;
        }
        // Only non-shift clicks move the anchor, so a run of shift clicks keeps extending from one
        // start row.
        if (!click.shift()) anchor = entry.key();
    }

    /** The row context menu: selection, copy, notes. */
    void rowMenu(Entry entry, int x, int y) {
        Menu menu = new Menu(screen, x, y, 2);
        menu.check(Words.t("row.select"), selected.contains(entry.key()), () -> toggle(entry));
        // Compare is enabled only with 2 to 6 marked rows.
        menu.item(Words.t("compare"), "Ctrl E",
                selected.size() >= 2 && selected.size() <= 6, false, screen::compare);
        menu.separator();
        menu.item(Words.t("row.copy_id"), () -> {
            Minecraft.getInstance().keyboardHandler.setClipboard(entry.id);
            screen.say(Words.t("copied_id", entry.id));
        });
        // Replaces the whole mod filter with just this entry's mod.
        menu.item(Words.t("row.only_mod"), () -> {
            screen.filters.mods.clear();
            screen.filters.mods.add(entry.mod);
            screen.changed();
        });
        // Notes are offered only when no other report is being viewed.
        if (screen.catalog.viewed() == null) {
            menu.separator();
            // Checking the answer already set stores null, otherwise the answer, so the two checks
            // work as a three-way choice.
            if (entry.kinds.contains("weapon_guess") || entry.kinds.contains("ranged_guess")
                    || entry.kinds.contains("hook_only")) {
                var answer = screen.notes().weapon(entry);
                menu.check(Words.t("row.weapon"), Boolean.TRUE.equals(answer),
                        () -> weapon(entry, Boolean.TRUE.equals(answer) ? null : Boolean.TRUE));
                menu.check(Words.t("row.not_weapon"), Boolean.FALSE.equals(answer),
                        () -> weapon(entry, Boolean.FALSE.equals(answer) ? null : Boolean.FALSE));
            }
            menu.check(Words.t("row.hide"), entry.hidden, () -> {
                // Hidden flips between TRUE and null; it is never stored as FALSE.
                screen.notes().edit(Notes.Scope.ITEM, entry).hidden = entry.hidden ? null : Boolean.TRUE;
                screen.details.noted(entry, Notes.Scope.ITEM);
            });
        }
        screen.popup(menu);
    }

    private void weapon(Entry entry, Boolean answer) {
        screen.notes().edit(Notes.Scope.ITEM, entry).weapon = answer;
        // The details pane hears of each note change, as after the hide toggle.
        screen.details.noted(entry, Notes.Scope.ITEM);
    }

    /** Whether {@code key} moves the cursor, and so extends a shift-selection. */
    boolean navigates(int key) {
        // Scancodes: up, down, page up, page down, home, end.
        return key == 82 || key == 81
                || key == 75 || key == 78
                || key == 74 || key == 77;
    }

    /** Handle {@code key} for the table, or report that someone else should. */
    boolean key(int key, boolean shift, boolean control) {
        screen.rows();
        // Example: viewHeight 144 holds 8 rows, so a page moves 7, keeping one row in view; never
        // less than 1.
        int page = Math.max(1, viewHeight / ROW - 1);
        // The index before the move, used below as the anchor if none is set.
        int before = cursor;
        switch (key) {
            // With no cursor (-1), down goes to row 0; up goes to max(0, -2) = 0 as well.
            case 81 -> select(cursor + 1);                      // down
            case 82 -> select(Math.max(0, cursor - 1));         // up
            case 74 -> select(0);                               // home
            case 77 -> select(rows.size() - 1);                 // end
            case 78 -> select(cursor + page);                   // page down
            case 75 -> select(Math.max(0, cursor - page));      // page up
            // Left and right scroll the columns and leave the cursor alone.
            case 79 -> sideways += 40;                          // right
            case 80 -> sideways = Math.max(0, sideways - 40);   // left
            case 40, 88 -> {                                    // enter, keypad enter
                if (current() == null) return false;
                // Enter edits the picked cell if there is one; otherwise it toggles the details pane.
                if (!screen.edits.picked().isEmpty()) {
                    // Picked is set by a single click on an editable cell, so Enter then starts
                    // editing that cell.
                    screen.edits.begin(current(), screen.edits.picked(), SCROLL, null);
                } else {
                    screen.prefs.details = !screen.prefs.details;
                }
            }
            case 44 -> {                                        // space
                if (current() == null) return false;
                toggle(current());
                // The anchor takes the cursor's key, so a later shift move extends from this row.
                anchor = current;
            }
            // Clears every mark, including those on rows not shown.
            case 42, 76 -> selected.clear();                    // backspace, delete
            case 22 -> sortMenu();                              // S
            case 101 -> {                                       // application (menu) key
                if (current() == null) return false;
                rowMenu(current(), 60, 70);
            }
            // False lets the caller handle keys the table does not use.
            default -> { return false; }
        }
        if (shift && navigates(key) && cursor >= 0) {
            // Example: cursor on row 3 and no anchor; shift plus down makes row 3 the anchor and
            // marks 3 to 4, and a second press marks 3 to 5.
            if (anchor.isEmpty() && before >= 0 && before < rows.size()) {
                anchor = rows.get(before).key();
            }
            range(cursor);
        }
        return true;
    }
}
