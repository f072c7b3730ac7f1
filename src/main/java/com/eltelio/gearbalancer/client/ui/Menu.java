/*
 * Builds a popup menu through chained calls that append rows, then lays it out near its anchor
 * each frame, draws the rows inside a scrolled clip and records a hit box for each enabled row.
 * Mouse motion and arrow keys share one selected index. Running a row closes the popup on the
 * screen before the row's action runs. The size is measured again only when the item count
 * changes.
 */
package com.eltelio.gearbalancer.client.ui;

import java.util.ArrayList;
import java.util.List;

/** A popup menu of rows, separators and headings, with shortcuts right-aligned. */
final class Menu extends Popup {
    private final BalanceScreen screen;
    private final int anchorX;
    private final int anchorY;
    private final int anchorH;

    private record Item(String label, String shortcut, boolean on, boolean checked,
            boolean danger, boolean separator, boolean heading, Runnable action) {
    }

    private final List<Item> items = new ArrayList<>();
    /**
     * Identity-based, so each menu instance keeps its own scroll offset and row hit ids in the
     * kit.
     */
    private final String scroll = "menu" + System.identityHashCode(this);
    /**
     * -1 means no row is selected.
     */
    private int selected = -1;
    /**
     * Set by the arrow keys, so that the next render scrolls the selected row into view.
     */
    private boolean reveal;
    // Size cached per item count, so layout does not measure every row each frame.
    private int measured = -1;
    private int measuredWidth;
    private int measuredHeight;

    Menu(BalanceScreen screen, int anchorX, int anchorY, int anchorH) {
        this.screen = screen;
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.anchorH = anchorH;
    }

    Menu item(String label, Runnable action) {
        return item(label, "", true, false, action);
    }

    Menu check(String label, boolean checked, Runnable action) {
        return item(label, "", true, checked, action);
    }

    /** A row with a shortcut on the right, greyed out unless {@code on}. */
    Menu item(String label, String shortcut, boolean on, boolean checked, Runnable action) {
        items.add(new Item(label, shortcut, on, checked, false, false, false, action));
        return this;
    }

    Menu danger(String label, boolean on, Runnable action) {
        items.add(new Item(label, "", on, false, true, false, false, action));
        return this;
    }

    Menu separator() {
        // Skips a leading separator and a second separator in a row.
        if (!items.isEmpty() && !items.get(items.size() - 1).separator()) {
            items.add(new Item("", "", false, false, false, true, false, null));
        }
        return this;
    }

    Menu heading(String label) {
        items.add(new Item(label, "", false, false, false, false, true, null));
        return this;
    }

    @Override
    void layout(Kit kit) {
        if (measured != items.size()) {
            int w = 70;
            int h = 4;
            for (Item item : items) {
                // Row width is the label plus 22 pixels, plus the shortcut and a 12-pixel gap when
                // there is one; it is never less than 70.
                w = Math.max(w, kit.width(item.label())
                        + 22 + (item.shortcut().isEmpty() ? 0 : kit.width(item.shortcut()) + 12));
                // Each row is 14 pixels and each separator 5, on top of 4 pixels of padding.
                h += item.separator() ? 5 : 14;
            }
            measuredWidth = w;
            measuredHeight = h;
            measured = items.size();
        }
        // The width is capped at 230; longer labels are truncated when drawn.
        near(kit, anchorX, anchorY, anchorH, Math.min(230, measuredWidth), measuredHeight);
    }

    @Override
    void render(Kit kit) {
        kit.box(x, y, w, h, Theme.window, Theme.accent);
        // Content height excludes the 4 pixels of padding, matching the viewport below.
        int total = measuredHeight - 4;
        int off = kit.scroll(scroll, x + 1, y + 2, w - 2, h - 4, total);
        if (reveal && selected >= 0) {
            reveal = false;
            int top = 0;
            // Example: row, separator, then the selected row at index 2 gives top = 14 + 5 = 19.
            for (int i = 0; i < selected; i++) {
                top += items.get(i).separator() ? 5 : 14;
            }
            // Scrolls up so the row's top shows, or down just enough that its bottom (top + 14)
            // fits in the h - 4 viewport.
            if (top < off) {
                kit.scrollTo(scroll, top);
            } else if (top + 14 > off + h - 4) {
                kit.scrollTo(scroll, top + 14 - (h - 4));
            }
            // Reads back the stored offset so this frame already draws at the revealed position.
            off = kit.scrollOf(scroll);
        }
        kit.clip(x + 1, y + 2, w - 2, h - 4);
        int ry = y + 2 - off;
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            int h2 = item.separator() ? 5 : 14;
            // Rows outside the clip are neither drawn nor clickable, but they still advance ry.
            if (!kit.visible(ry, h2)) {
                ry += h2;
                continue;
            }
            if (item.separator()) {
                kit.fill(x + 6, ry + 2, w - 12, 1, Theme.line);
                ry += 5;
                continue;
            }
            if (item.heading()) {
                kit.text(item.label(), x + 8, ry + 3, w - 16, Theme.soft);
                ry += 14;
                continue;
            }
            boolean hot = item.on() && kit.hover(x + 1, ry, w - 2, 14);
            // Only pointer motion moves the selection, so a resting pointer does not undo
            // arrow-key choices.
            if (item.on() && kit.pointed(x + 1, ry, w - 2, 14)) {
                selected = i;
            }
            if (item.on() && (hot || selected == i)) {
                kit.fill(x + 1, ry, w - 2, 14, Theme.selected);
            }
            if (item.checked()) {
                kit.fill(x + 5, ry + 5, 4, 4, Theme.accent);
            }
            int tx = x + 13;
            int color = !item.on() ? Theme.strongLine : item.danger() ? Theme.error : Theme.text;
            // Only a shortcut reserves room on the right beyond the margin.
            int reserve = item.shortcut().isEmpty() ? 6 : kit.width(item.shortcut()) + 12;
            kit.text(item.label(), tx, ry + 3, x + w - reserve - tx, color);
            if (!item.shortcut().isEmpty()) {
                kit.right(item.shortcut(), x + w - 6, ry + 3, Theme.soft);
            }
            if (item.on()) {
                // The id combines the menu id with the row index, so a row keeps its focus and Tab
                // position across frames.
                kit.hit(scroll + ":" + i, x + 1, ry, w - 2, 14, click -> {
                    if (click.button() == 0) {
                        Sounds.action(() -> run(item));
                    }
                }, true);
            }
            ry += 14;
        }
        kit.unclip();
    }

    private void run(Item item) {
        // The popup is closed first, so the action runs with this menu already gone.
        screen.closePopup(this);
        item.action().run();
    }

    @Override
    boolean key(int key, int mods) {
        // Down and Up move the selection to the next enabled row
        if (key == 81 || key == 82) {
            int step = key == 81 ? 1 : -1;
            for (int i = 0; i < items.size(); i++) {
                // Wraps around the list; from no selection, Up starts at the last row and Down at
                // row 0.
                selected = Math.floorMod(selected < 0 && step < 0 ? items.size() - 1 : selected + step, items.size());
                // Disabled rows are passed over, and the loop is bounded by the item count, so a
                // menu with no enabled rows stops.
                if (items.get(selected).on()) {
                    reveal = true;
                    return true;
                }
            }
            // The arrow key is consumed even when no row is enabled.
            return true;
        }
        // Enter or keypad Enter runs the selected row
        if ((key == 40 || key == 88) && selected >= 0 && items.get(selected).on()) {
            run(items.get(selected));
            return true;
        }
        return false;
    }
}
