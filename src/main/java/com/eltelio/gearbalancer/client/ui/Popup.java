/*
 * Base for windows floating over the screen, holding their bounds in x, y, w and h. A subclass
 * sets those bounds in layout, usually by calling near or center, and render then draws inside
 * them. key and field let a popup take keys and typing from the screen, and closed is an empty
 * hook. primary and buttons draw bottom-right buttons from the current bounds.
 */
package com.eltelio.gearbalancer.client.ui;

/** A window the screen floats over itself: placed near an anchor or centred, flipped to fit and
 *  re-laid-out every frame. Subclasses build in [layout] and paint in [render]. */
abstract class Popup {
    /**
     * Set by near or center during layout and read by render and the button helpers.
     */
    int x, y, w, h;

    abstract void layout(Kit kit);

    abstract void render(Kit kit);

    /** Whether the popup shades the screen behind it; none do by default. */
    boolean shade() {
        return false;
    }

    /** A key it takes over the screen's. Default none; the pick-list overrides this for its arrows
     *  and enter. */
    boolean key(int keyCode, int modifiers) {
        return false;
    }

    void closed() {
    }

    /** A popup can own the focused text field: the screen types into whatever this names instead
     *  of the search box. The empty default owns none. */
    String field() {
        return "";
    }

    /** Under the anchor, or above it when the screen ends first; never off an edge. */
    void near(Kit kit, int ax, int ay, int ah, int ww, int wh) {
        // Size is clamped so a 4-pixel margin stays on each side.
        w = Math.min(ww, kit.width - 8);
        h = Math.min(wh, kit.height - 8);
        // With screen width 400, w 150 and ax 300, x becomes min(246, 300) = 246.
        x = Math.max(4, Math.min(kit.width - w - 4, ax));
        // Space below runs from 2 under the anchor (ah is its height) to the bottom margin; space
        // above ends 6 over the anchor.
        int below = kit.height - 4 - (ay + ah + 2);
        int above = ay - 6;
        // Below wins when it fits or has at least as much room; if it still does not fit it is
        // pushed up to the bottom margin. Screen height 300, ay 250, ah 16, h 100: below 28, above
        // 244, so y = 250 - 2 - 100 = 148.
        if (h <= below || below >= above) {
            y = ay + ah + 2;
            if (h > below) {
                y = Math.max(4, kit.height - 4 - h);
            }
        } else {
            y = Math.max(4, ay - 2 - h);
        }
    }

    void center(Kit kit, int ww, int wh) {
        // Centring keeps at least 8 pixels on each side.
        w = Math.min(ww, kit.width - 16);
        h = Math.min(wh, kit.height - 16);
        x = (kit.width - w) / 2;
        y = (kit.height - h) / 2;
    }

    /** The modal's right-aligned button, sized to its own words; returns its width. */
    int primary(Kit kit, String label, boolean enabled, Runnable go) {
        int pw = kit.controls.buttonWidth(label);
        // Placed 8 in from the right edge and 22 up from the bottom, 16 high.
        kit.controls.button(x + w - pw - 8, y + h - 22, pw, 16, label, 2, enabled, "", go);
        return pw;
    }

    /** Cancel + the positive action, right-aligned, both sized to their own words; returns their
     *  combined width. */
    int buttons(Kit kit, BalanceScreen screen, String primaryLabel, boolean enabled, Runnable go) {
        int pw = primary(kit, primaryLabel, enabled, go);
        String cancel = Words.t("cancel");
        int cwidth = kit.controls.buttonWidth(cancel);
        // Cancel sits left of the primary button with a 4-pixel gap; the returned width leaves out
        // the gap.
        kit.controls.button(x + w - pw - cwidth - 12, y + h - 22, cwidth, 16, cancel, 0, true, "",
                () -> screen.closePopup(this));
        return pw + cwidth;
    }
}
