/*
 * A popup holding a searchable checkbox list over a fixed option list. Typing into the
 * "pick:filter" field narrows the shown list; clicks, Enter and CLEAR edit the caller's chosen set
 * in place and run the changed callback after each edit, so choices apply live and OK only closes.
 * One cursor index is shared by mouse hover and the arrow keys, and reveal makes the next render
 * scroll it into view. The width is measured once from all options, so the popup keeps its size
 * while the filter narrows the list.
 */
package com.eltelio.gearbalancer.client.ui;

import java.util.List;
import java.util.Locale;
import java.util.Set;

/** The checkbox list the dropdowns open: search on top, every option a box, any number chosen. */
final class PickList extends Popup {
    /**
     * value is what goes into the chosen set; label is shown and searched; count is right-aligned
     * text beside it.
     */
    record Option(String value, String label, String count) {
    }

    /**
     * Pixel height of one row; the scrollable content height is the shown count times ROW.
     */
    private static final int ROW = 13;
    private final BalanceScreen screen;
    private final int anchorX, anchorY;
    private final String title;
    private final List<Option> options;
    /**
     * The caller's set, mutated in place by toggle and CLEAR; changed runs after every mutation.
     */
    private final Set<String> chosen;
    private final Runnable changed;
    /**
     * A scroll key unique to this instance, so separate pick lists never share a scroll position.
     */
    private final String scroll = "pick" + System.identityHashCode(this);
    /** An optional action beside CLEAR. */
    private String extra = "";
    private Runnable extraGo;

    /**
     * Returns this for chaining; until it is called extraGo stays null and no extra button is
     * drawn.
     */
    PickList extra(String label, Runnable go) {
        extra = label;
        extraGo = go;
        return this;
    }

    private String filter = "";

    @Override
    String field() {
        return "pick:filter";
    }

    /**
     * Starts as the full option list and is replaced by each filter call.
     */
    private List<Option> shown;
    /**
     * -1 marks the width as not yet measured; layout fills it on first use.
     */
    private int widest = -1;

    // The remembered highlighted row in the filtered list (cleared when the filter changes), and
    // whether a key just moved it — the one moment the list scrolls to keep it in view.
    private int cursor = -1;
    private boolean reveal;

    PickList(BalanceScreen screen, int anchorX, int anchorY, String title, List<Option> options, Set<String> chosen, Runnable changed) {
        this.screen = screen;
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.title = title;
        this.options = options;
        this.chosen = chosen;
        this.changed = changed;
        this.shown = options;
    }

    /**
     * The cursor is cleared because its index pointed into the previous filtered list.
     */
    private void filter(String text) {
        filter = text;
        cursor = -1;
        String needle = text.toLowerCase(Locale.ROOT);
        // The label is compared lowercased, the value as it stands against the lowercased needle;
        // typing "Iron" gives "iron", matching a label "Iron Sword" or a value containing "iron".
        shown = options.stream().filter(o -> needle.isEmpty()
                || o.label().toLowerCase(Locale.ROOT).contains(needle) || o.value().contains(needle)).toList();
    }

    @Override
    void layout(Kit kit) {
        // Measured from all options, not the shown ones, and at least 150 wide.
        if (widest < 0) {
            widest = 150;
            for (Option o : options) {
                widest = Math.max(widest, kit.width(o.label()) + kit.width(o.count()) + 46);
            }
        }
        // Height is capped at 260 and counts at least 3 rows, so an empty list still has room for
        // its message; 10 options give 64 + 130 = 194.
        near(kit, anchorX, anchorY, 16, Math.min(250, widest), Math.min(260, 64 + Math.max(3, options.size()) * ROW));
    }

    @Override
    void render(Kit kit) {
        kit.box(x, y, w, h, Theme.window, Theme.accent);
        kit.text(title, x + 7, y + 6, w - 14, Theme.strong);
        kit.focus.field(field(), x + 5, y + 18, w - 10, filter, new Focus.Field().hint(Words.t("pick.hint")).max(80),
                this::filter);

        List<Option> list = shown;
        // The list starts 38 below the top, under the title and search field, and leaves 22 at the
        // bottom for the buttons.
        int listTop = y + 38;
        int listH = h - 38 - 22;
        int scrolled = kit.scroll(scroll, x + 2, listTop, w - 4, listH, list.size() * ROW);

        // keyboard movement: the list scrolls only as far as the highlighted row, and only when a
        // key moved it
        if (reveal && cursor >= 0) {
            reveal = false;
            // With listH 100, cursor 9 spans 117 to 130; at offset 0 the bottom is past 100, so it
            // scrolls to 30, leaving the row on the last visible line. The offset is then re-read
            // for drawing.
            if (cursor * ROW < scrolled) kit.scrollTo(scroll, cursor * ROW);
            else if (cursor * ROW + ROW > scrolled + listH) kit.scrollTo(scroll, cursor * ROW + ROW - listH);
            scrolled = kit.scrollOf(scroll);
        }
        kit.clip(x + 2, listTop, w - 8, listH);
        // Drawing starts at the first row the offset reaches and stops once a row's top falls
        // below the list area.
        for (int i = Math.max(0, scrolled / ROW); i < list.size(); i++) {
            int ry = listTop + i * ROW - scrolled;
            if (ry >= listTop + listH) break;
            Option o = list.get(i);
            boolean on = chosen.contains(o.value());
            // hovering also remembers which row the keys continue from
            if (kit.pointed(x + 2, ry, w - 8, ROW)) cursor = i;
            if (i == cursor) kit.fill(x + 2, ry, w - 8, ROW, Theme.selected);
            kit.box(x + 6, ry + 2, 8, 8, on ? Theme.accent : Theme.desk, on ? Theme.accent : Theme.strongLine);
            // The count is drawn first so the label's width can be cut by the width it used.
            int cw = kit.right(o.count(), x + w - 10, ry + 3, Theme.soft);
            kit.text(o.label(), x + 18, ry + 3, w - 34 - cw, on ? Theme.strong : Theme.text);
            kit.hit(x + 2, ry, w - 8, ROW, btn -> Sounds.action(() -> toggle(o)));
        }
        if (list.isEmpty()) kit.text(Words.t("pick.none"), x + 8, listTop + 4, w - 16, Theme.soft);
        kit.unclip();

        int by = y + h - 19;
        int cw = kit.controls.buttonWidth(Words.t("pick.clear"));
        // CLEAR is disabled while nothing is chosen; it empties the set and runs changed once.
        kit.controls.button(x + 5, by, cw, 15, Words.t("pick.clear"), 3, !chosen.isEmpty(), "", () -> {
            chosen.clear();
            changed.run();
        });
        if (extraGo != null) {
            int ew = kit.controls.buttonWidth(extra);
            // The extra action closes this popup before running its own action.
            kit.controls.button(x + 9 + cw, by, ew, 15, extra, 3, true, "", () -> {
                screen.closePopup(this);
                extraGo.run();
            });
        }
        int dw = kit.controls.buttonWidth(Words.t("ok"));
        kit.controls.button(x + w - dw - 5, by, dw, 15, Words.t("ok"), 2, true, "", () -> screen.closePopup(this));
    }

    private void toggle(Option o) {
        // remove returns false when the value was absent, so a miss adds it, making this a toggle.
        if (!chosen.remove(o.value())) {
            chosen.add(o.value());
        }
        changed.run();
    }

    /** The arrows move a highlight through the filtered list without closing it; enter toggles it.
     *  Key codes are scancodes: 81 down, 82 up, 40 enter, 88 keypad enter. */
    @Override
    boolean key(int key, int mods) {
        List<Option> list = shown;
        if (key == 81 || key == 82) {
            // An empty list still takes the arrow key so the screen does not act on it.
            if (list.isEmpty()) return true;
            // The first press picks the first row (down) or the last (up); later presses wrap, so
            // up from 0 in a 5-row list goes to 4.
            cursor = cursor < 0 ? (key == 81 ? 0 : list.size() - 1)
                    : Math.floorMod(cursor + (key == 81 ? 1 : -1), list.size());
            reveal = true;
            return true;
        }
        if (key == 40 || key == 88) {
            // Enter toggles the highlighted row; with none highlighted a single remaining match is
            // toggled; otherwise the list closes.
            if (cursor >= 0 && cursor < list.size()) {
                toggle(list.get(cursor));
            } else if (list.size() == 1) {
                toggle(list.get(0));
            } else {
                screen.closePopup(this);
            }
            return true;
        }
        // Other keys are left for the screen.
        return false;
    }
}
