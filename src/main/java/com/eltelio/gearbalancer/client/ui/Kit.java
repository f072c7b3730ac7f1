/*
 * Immediate-mode drawing and input core for the screen. Each frame, begin resets the recording;
 * widgets then draw and record hit boxes, scroll zones and wheel handlers; end swaps those records
 * into the live lists that mouseDown, mouseWheel, key and spot search until the next frame ends.
 * Calls must run begin, drawing, then end, and clip and unclip nest as a stack. Only records on or
 * above last frame's highest layer take input. Focus and Controls are built on this kit and read
 * its state.
 */
package com.eltelio.gearbalancer.client.ui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.DoubleConsumer;
import java.util.function.IntConsumer;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Immediate-mode renderer for this screen: a widget records itself and its receiver
 * while drawing, so appearance and behavior cannot disagree. Input is judged against
 * the layout recorded by the previous frame.
 */
final class Kit {
    static final int CONTROL = 16;
    /** Keypad minus. */
    static final int KEY_SUBTRACT = 86;
    /** The context-menu key. */
    static final int KEY_MENU = 101;

    interface Action {
        void run(Click click);
    }

    /** A press that does not end with the button. */
    interface Capture {
        void move(int mouseX, int mouseY);

        default void release(int mouseX, int mouseY) {
        }
    }

    /** {@code twice} marks a double click; shift and control are read from the modifiers once. */
    record Click(int button, boolean twice, boolean shift, boolean control, int x, int y) {
    }

    /**
     * A clickable box as recorded, already cut to the clip open when it was added; focusable marks
     * whether Tab can reach it.
     */
    private record Hit(int layer, String id, int x, int y, int w, int h,
                       Action action, boolean focusable) {
    }

    /**
     * A scroll viewport with its maximum offset, so the wheel can scroll it before the next frame
     * is drawn.
     */
    private record Zone(int layer, int x, int y, int w, int h, String id, int max) {
    }

    /**
     * An explicit wheel handler; mouseWheel tries these before any scroll zone.
     */
    private record Wheel(int layer, int x, int y, int w, int h, DoubleConsumer action) {
    }

    // Text widths and truncations are cached; each cache is cleared once it grows past
    // {@link #CACHE} entries.
    private static final int CACHE = 8192;
    /**
     * Cache key for a truncation: the text and the pixel budget it was cut to.
     */
    private record Cut(String text, int width) {
    }
    private final Font font = Minecraft.getInstance().font;
    // Width of the ellipsis, measured once.
    private final int dots = font.width("...");
    private final Map<String, Integer> widths = new HashMap<>();
    private final Map<Cut, String> cuts = new HashMap<>();
    /**
     * Open scissor rectangles as {x0, y0, x1, y1}, with the innermost on top.
     */
    private final Deque<int[]> clips = new ArrayDeque<>();
    /**
     * Scroll offsets by id; unlike the recording lists, these survive from frame to frame.
     */
    private final Map<String, Integer> scrolls = new HashMap<>();
    /**
     * Per-kind counters behind autoId, reset at every begin.
     */
    private final Map<String, Integer> autoIds = new HashMap<>();
 
    /**
     * These three lists are filled by the frame being drawn, and the live lists hold the previous
     * frame's records; end swaps each pair, so neither list is reallocated.
     */
    private List<Hit> hits = new ArrayList<>();
    private List<Zone> zones = new ArrayList<>();
    private List<Wheel> wheels = new ArrayList<>();
    private List<Hit> liveHits = new ArrayList<>();
    private List<Zone> liveZones = new ArrayList<>();
    private List<Wheel> liveWheels = new ArrayList<>();
    private GuiGraphicsExtractor graphics;
    private int frame;
    private int layer;
    /**
     * Highest layer drawn last frame; nextTop collects the highest layer of the frame in progress.
     */
    private int topLayer;
    private int nextTop;
    private String tooltip = "";
    private Capture capture;
    /**
     * Time of the last press that can begin a double click; it is 0 right after a double click.
     */
    private long lastClick;
    private String lastClickId = "";
    private Click lastPress = new Click(0, false, false, false, 0, 0);
    /**
     * Starting at MIN_VALUE makes the first frame count as pointer motion.
     */
    private int lastX = Integer.MIN_VALUE;
    private int lastY = Integer.MIN_VALUE;
    private boolean pointed;
    /**
     * Pointer position, set by begin and kept current between frames by mouseMove.
     */
    int mx;
    int my;
    int width;
    int height;
    final Focus focus = new Focus(this);
    final Controls controls = new Controls(this);



    Font font() {
        return font;
    }

    GuiGraphicsExtractor graphics() {
        return graphics;
    }

    int frame() {
        return frame;
    }

    void begin(GuiGraphicsExtractor graphics, int mouseX, int mouseY, int w, int h) {
        this.graphics = graphics;
        // Whether the pointer moved since the last frame, judged against exact pixels,
        // so a resting pointer does not take selection back from the keyboard.
        pointed = mouseX != lastX || mouseY != lastY;
        lastX = mouseX;
        lastY = mouseY;
        mx = mouseX;
        my = mouseY;
        width = w;
        height = h;
        frame++;
        // Only the recording lists are cleared; the live lists remain, so input arriving mid-frame
        // still sees the last finished layout.
        hits.clear();
        zones.clear();
        wheels.clear();
        clips.clear();
        autoIds.clear();
        focus.begin();
        tooltip = "";
        layer = 0;
        nextTop = 0;
    }

    void end() {
        // The layers drawn this frame decide which layer owns input until the next end.
        topLayer = nextTop;
        // Swapping, rather than copying, hands the finished records to input and recycles the old
        // lists for the next frame.
        List<Hit> h = liveHits;
        liveHits = hits;
        hits = h;
        List<Zone> z = liveZones;
        liveZones = zones;
        zones = z;
        List<Wheel> wh = liveWheels;
        liveWheels = wheels;
        wheels = wh;

        focus.prune(frame);

        // Keyboard focus on a control that no longer exists is dropped.
        String fid = focus.id();
        if (!fid.isEmpty() && focus.keyboard
                && liveHits.stream().noneMatch(h2 -> h2.id().equals(fid)) && !focus.has(fid)) {
            focus.set("");
        }

        // The focus ring is drawn only for a control on the top layer, one pixel outside its box
        // and in a new stratum, so it paints over the control itself.
        if (focus.keyboard && !focus.id().isEmpty()) {
            for (Hit h2 : liveHits) {
                if (h2.id().equals(focus.id()) && h2.layer() == topLayer) {
                    push();
                    outline(h2.x() - 1, h2.y() - 1, h2.w() + 2, h2.h() + 2, Theme.strong);
                    pop();
                    break;
                }
            }
        }
        // A tooltip is skipped while a drag holds the pointer.
        if (!tooltip.isEmpty() && capture == null) {
            drawTooltip();
        }
    }

    // ---- stacking ----

    /**
     * The overlay this frame belongs to. The highest layer drawn owns clicks, wheel,
     * hover and focus for the next frame: a popup covers what is under it, and
     * automatic ids of different layers do not collide.
     */
    void layer(int n) {
        layer = n;
        nextTop = Math.max(nextTop, n);
    }

    /** Starts a new stratum and pushes the pose; {@link #pop} pops the pose. */
    void push() {
        graphics.nextStratum();
        graphics.pose().pushMatrix();
    }

    void pop() {
        graphics.pose().popMatrix();
    }

    /**
     * A layer below last frame's top is covered by a popup, so it gets no hover.
     */
    private boolean live() {
        return layer >= topLayer;
    }

    // ---- scissor ----
    // Tracked so {@link #clipped} can tell whether the pointer is outside the active clip.
    // Clips intersect with the clip they open under, so a nested viewport cannot paint
    // past its parent.

    void clip(int x, int y, int w, int h) {
        // Example: with an outer clip {0,0,100,100}, clip(80,10,50,20) opens {80,10,100,30}; a box
        // entirely outside the outer clip collapses to zero size, because x1 and y1 never drop
        // below x0 and y0.
        int[] outer = clips.peek();
        int x0 = x;
        int y0 = y;
        // A negative width or height counts as zero.
        int x1 = x + Math.max(0, w);
        int y1 = y + Math.max(0, h);
        if (outer != null) {
            x0 = Math.max(x0, outer[0]);
            y0 = Math.max(y0, outer[1]);
            x1 = Math.max(x0, Math.min(x1, outer[2]));
            y1 = Math.max(y0, Math.min(y1, outer[3]));
        }
        clips.push(new int[] {x0, y0, x1, y1});
        graphics.enableScissor(x0, y0, x1, y1);
    }

    /** Closes every clip still open. */
    void unwind() {
        while (!clips.isEmpty()) {
            unclip();
        }
    }

    /**
     * Must pair with an earlier clip, since ArrayDeque.pop throws when no clip is open.
     */
    void unclip() {
        clips.pop();
        graphics.disableScissor();
    }

    /** Whether vertical extent {@code [y, y+h)} meets the active clip. */
    boolean visible(int y, int h) {
        int[] clip = clips.peek();
        return clip == null || (y + h > clip[1] && y < clip[3]);
    }

    private boolean clipped(int px, int py) {
        // True only when a clip is open and the point lies outside its half-open rectangle.
        int[] clip = clips.peek();
        return clip != null && (px < clip[0] || px >= clip[2] || py < clip[1] || py >= clip[3]);
    }

    // ---- widget core ----

    /** Whether the pointer is on this box while the kit owns interaction at all. */
    boolean hover(int x, int y, int w, int h) {
        return live() && capture == null && inside(x, y, w, h, mx, my) && !clipped(mx, my);
    }

    /** {@link #hover} gated on motion actually happening: the keyboard hands selection back to the mouse. */
    boolean pointed(int x, int y, int w, int h) {
        return pointed && hover(x, y, w, h);
    }

    static boolean inside(int x, int y, int w, int h, double mx, double my) {
        // Ranges are half-open: x = 10 and w = 5 cover columns 10 through 14.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * An id derived from call order within the layer while drawing. A control that must
     * keep its id while the layout around it changes passes an explicit one.
     */
    String autoId(String kind) {
        // Example: the third press drawn on layer 1 gets "1:press#3", and the count restarts at
        // every begin.
        int n = autoIds.merge(kind, 1, Integer::sum);
        return layer + ":" + kind + "#" + n;
    }

    void hit(int x, int y, int w, int h, Action action) {
        hit(autoId("hit"), x, y, w, h, action, false);
    }

    /** A focusable button whose left-click fires the action, with a feedback click. */
    void press(int x, int y, int w, int h, Runnable action) {
        hit(autoId("press"), x, y, w, h, click -> {
            if (click.button() == 0) {
                Sounds.action(action);
            }
        }, true);
    }

    /** Swallows clicks over a region the layer paints but does not use as controls. */
    void block(int x, int y, int w, int h) {
        hit(autoId("block"), x, y, w, h, click -> {
        }, false);
    }

    /** Clipped to the enclosing window so a wide element cannot steal a sibling's click. */
    void hit(String id, int x, int y, int w, int h, Action action, boolean focusable) {
        // Example: a 200-wide box at x = 50 under the clip {0,0,150,100} is recorded as 100 wide,
        // so it cannot catch clicks on a neighbor beyond the clip.
        int[] clip = clips.peek();
        int x0 = x;
        int y0 = y;
        int x1 = x + w;
        int y1 = y + h;
        if (clip != null) {
            x0 = Math.max(x0, clip[0]);
            y0 = Math.max(y0, clip[1]);
            x1 = Math.min(x1, clip[2]);
            y1 = Math.min(y1, clip[3]);
        }
        // A box that lies wholly outside the clip records nothing, so a scrolled-away control
        // cannot be clicked.
        if (x1 <= x0 || y1 <= y0) {
            return;
        }
        hits.add(new Hit(layer, id, x0, y0, x1 - x0, y1 - y0, action, focusable));
    }

    /** @param capture the pointer owner for the press; cleared on release. */
    void capture(Capture capture) {
        this.capture = capture;
    }

    boolean captured() {
        return capture != null;
    }

    // ---- primitives ----

    void fill(int x, int y, int w, int h, int color) {
        graphics.fill(x, y, x + w, y + h, color);
    }

    void outline(int x, int y, int w, int h, int color) {
        // Top and bottom span the full width, and the sides fill only the rows between them, so no
        // corner is painted twice.
        graphics.fill(x, y, x + w, y + 1, color);
        graphics.fill(x, y + h - 1, x + w, y + h, color);
        graphics.fill(x, y + 1, x + 1, y + h - 1, color);
        graphics.fill(x + w - 1, y + 1, x + w, y + h - 1, color);
    }

    void box(int x, int y, int w, int h, int fill, int line) {
        fill(x, y, w, h, fill);
        outline(x, y, w, h, line);
    }

    /** Fits text in {@code w} without drawing it; a cut string ends in an ellipsis. */
    String trim(String s, int w) {
        if (w <= 0) {
            return "";
        }
        return measure(s) <= w ? s : cut(s, w);
    }

    /** The truncation {@link #trim} keeps, kept so {@link #text} does not measure the answer back to get it. */
    private String cut(String s, int w) {
        Cut key = new Cut(s, w);
        String hit = cuts.get(key);
        if (hit != null) {
            return hit;
        }
        // The cache is cleared whole once it passes CACHE entries, rather than evicted entry by
        // entry.
        if (cuts.size() > CACHE) {
            cuts.clear();
        }
        // When the budget cannot hold the ellipsis, return the longest plain prefix
        // instead of overrunning into the neighboring element.
        String v = w <= dots ? font.plainSubstrByWidth(s, w)
                : font.plainSubstrByWidth(s, w - dots) + "...";
        cuts.put(key, v);
        return v;
    }

    private int measure(String s) {
        Integer hit = widths.get(s);
        if (hit != null) {
            return hit;
        }
        // Same whole-map reset as the truncation cache.
        if (widths.size() > CACHE) {
            widths.clear();
        }
        int w = font.width(s);
        widths.put(s, w);
        return w;
    }

    /** Truncates to {@code w}; hovering a truncated string shows it whole as a tooltip. */
    int text(String s, int x, int y, int w, int color) {
        if (w <= 0) {
            return 0;
        }
        int measured = measure(s);
        if (measured <= w) {
            graphics.text(font, s, x, y, color, false);
            return measured;
        }
        String cut = cut(s, w);
        graphics.text(font, cut, x, y, color, false);
        // The hover box starts 2 pixels above y and is 12 tall, covering one line of text.
        if (hover(x, y - 2, w, 12)) {
            tooltip(s);
        }
        // Returns the width actually drawn, which is measured from the cut string and cached.
        return measure(cut);
    }

    /** Centered inside a column, truncating if it does not fit. */
    int middle(String s, int x, int y, int w, int color) {
        int measured = measure(s);
        // Keeps at least 6 pixels of margin on each side: a 40-wide string in w = 100 starts at x
        // + 30, and a wider one starts at x + 6 and is cut to w - 12.
        int left = x + Math.max(6, (w - measured) / 2);
        return text(s, left, y, w - 12, color);
    }

    int right(String s, int x, int y, int color) {
        // Right-aligned so the text ends at x; it is never truncated.
        int w = measure(s);
        graphics.text(font, s, x - w, y, color, false);
        return w;
    }

    /** The cached measure, for callers laying out around text they are about to {@link #text draw}. */
    int width(String s) {
        return measure(s);
    }

    /** Wrapped, not clipped: a help line longer than its panel must stay readable. */
    int wrap(String s, int x, int y, int w, int color) {
        return wrap(Component.literal(s), x, y, w, color, 11);
    }

    int wrap(Component s, int x, int y, int w, int color, int step) {
        int ny = y;
        // The floor of 10 keeps split from getting a zero or negative wrap width.
        for (FormattedCharSequence line : font.split(s, Math.max(10, w))) {
            // Lines outside the clip are skipped but still advance ny, so the returned y is always
            // the full bottom of the text.
            if (visible(ny, step)) {
                graphics.text(font, line, x, ny, color, false);
            }
            ny += step;
        }
        return ny;
    }

    /** What {@link #wrap} would draw, without drawing it: a scroller needs the height before the paint. */
    int wrapHeight(Component s, int w, int step) {
        // Uses the same width floor as wrap, so the height matches what wrap draws.
        return font.split(s, Math.max(10, w)).size() * step;
    }

    /**
     * Deferred to the end of the frame so a tooltip draws on top of the control that
     * raised it. The last call within a frame wins.
     */
    void tooltip(String s) {
        tooltip = s;
    }

    private void drawTooltip() {
        List<FormattedCharSequence> lines = font.split(Component.literal(tooltip),
                Math.min(220, Math.max(60, width - 20)));
        // Adds 8 for 4 pixels of padding on each side; 10 pixels per line plus 5 make the height.
        int w = lines.stream().mapToInt(font::width).max().orElse(0) + 8;
        int h = lines.size() * 10 + 5;
        // Placed 8 pixels right of the pointer, then clamped to stay 2 pixels inside the right
        // edge and at least 2 from the left.
        int x = Math.max(2, Math.min(width - w - 2, mx + 8));
        // Flips above the pointer when below would pass the bottom: with my = 200, h = 25 and
        // height = 230, 237 > 230, so y = 171.
        int y = my + 12 + h > height ? my - h - 4 : my + 12;
        push();
        box(x, Math.max(2, y), w, h, Theme.panel, Theme.strongLine);
        for (int i = 0; i < lines.size(); i++) {
            graphics.text(font, lines.get(i), x + 4, Math.max(2, y) + 3 + i * 10, Theme.text, false);
        }
        pop();
    }

    /** A small triangle pointing down or right, drawn from fills. */
    void arrow(int x, int y, boolean down, int color) {
        if (down) {
            for (int i = 0; i < 3; i++) {
                // Pointing down: rows 5, 3 and 1 pixels wide, each shifted one pixel right and one
                // down.
                fill(x + i, y + i, 5 - i * 2, 1, color);
            }
        } else {
            for (int i = 0; i < 3; i++) {
                // Pointing right: columns 5, 3 and 1 pixels tall, shrinking toward the tip.
                fill(x + i + 1, y - 1 + i, 1, 5 - i * 2, color);
            }
        }
    }

    /** Proportional, draggable. Clicking off the thumb jumps there before dragging. */
    void scrollbar(int x, int y, int h, int contentH, int offset, int max, IntConsumer set) {
        // No bar is drawn when there is nothing to scroll or the track is under 8 pixels.
        if (max <= 0 || h < 8) {
            return;
        }
        // The thumb is proportional: h = 100 and contentH = 400 give 25, never less than 10.
        int thumb = Math.max(10, h * h / Math.max(h, contentH));
        // Example: with h = 100, thumb = 25, offset = 150 and max = 300, the thumb sits 37 pixels
        // down the track.
        int ty = y + (h - thumb) * offset / Math.max(1, max);
        // The hover and hit bands are wider than the 3-pixel track, so the bar is easier to grab.
        boolean hot = hover(x - 1, y, 5, h);
        fill(x, y, 3, h, Theme.section);
        fill(x, ty, 3, thumb, hot || captured() ? Theme.muted : Theme.strongLine);
        hit(x - 2, y, 7, h, click -> {
            if (click.button() != 0) {
                return;
            }
            // Grabbing the thumb keeps the pointer at the same spot on it; elsewhere the thumb
            // centers on the pointer.
            int grab = click.y() >= ty && click.y() < ty + thumb ? click.y() - ty : thumb / 2;
            // Inverts the thumb placement, offset = (pointer y - grab - y) * max / (h - thumb),
            // and clamps it to [0, max].
            Capture drag = (mouseX, mouseY) -> set.accept(Math.max(0,
                    Math.min(max, Math.round((float) ((mouseY - grab - y) * max) / Math.max(1, h - thumb)))));
            // Applying the first move at once makes a click off the thumb jump before any drag.
            drag.move(click.x(), click.y());
            capture(drag);
        });
    }

    /**
     * Offsets clamp to the content a frame declares, so shrinking content never leaves
     * a stuck empty scroll.
     */
    int scroll(String id, int x, int y, int w, int h, int contentH) {
        // Example: contentH = 300 in h = 100 gives max = 200; content shorter than the view gives
        // 0.
        int max = Math.max(0, contentH - h);
        int offset = Math.max(0, Math.min(max, scrolls.getOrDefault(id, 0)));
        // The clamped value is stored back, so a later wheel or drag starts from a valid offset.
        scrolls.put(id, offset);
        zones.add(new Zone(layer, x, y, w, h, id, max));
        // The bar occupies the last 3 pixels of the viewport width.
        scrollbar(x + w - 3, y, h, contentH, offset, max, v -> scrolls.put(id, v));
        return offset;
    }

    void scrollTo(String id, int offset) {
        // Only the floor is enforced here; the next scroll call clamps the top.
        scrolls.put(id, Math.max(0, offset));
    }

    int scrollOf(String id) {
        return scrolls.getOrDefault(id, 0);
    }

    void wheel(int x, int y, int w, int h, DoubleConsumer action) {
        wheels.add(new Wheel(layer, x, y, w, h, action));
    }

    // ---- input (reads last frame's layout, like any immediate-mode pass) ----

    /**
     * @return whether a control took it; false blurs the focus.
     */
    boolean mouseDown(int mouseX, int mouseY, int button, int mods) {
        long now = System.currentTimeMillis();
        // Searches from the last record backwards, so whatever was drawn on top wins.
        for (int i = liveHits.size() - 1; i >= 0; i--) {
            Hit h = liveHits.get(i);
            if (h.layer() < topLayer || !inside(h.x(), h.y(), h.w(), h.h(), mouseX, mouseY)) {
                continue;
            }
            // A double click needs the same control and nearly the same pixel.
            boolean twice = now - lastClick < 300L
                    && lastClickId.equals(h.id())
                    && Math.abs(lastPress.x() - mouseX) < 4
                    && Math.abs(lastPress.y() - mouseY) < 4;
            // Resetting to 0 after a double click means a third quick click starts a new pair
            // instead of counting as another double.
            lastClick = twice ? 0 : now;
            lastClickId = h.id();
            Click click = new Click(button, twice, (mods & 3) != 0, (mods & 0xC0) != 0, mouseX, mouseY);
            lastPress = click;
            // Focus is dropped before the action runs, so the action can set its own focus; the
            // middle button (2) leaves focus alone.
            if (!focus.has(h.id()) && button != 2) {
                focus.blur();
            }
            h.action().run(click);
            return true;
        }
        // A press that hits no control also drops focus.
        focus.blur();
        return false;
    }

    void mouseMove(int mouseX, int mouseY) {
        mx = mouseX;
        my = mouseY;
        // A capture receives every move until mouseUp or cancel.
        if (capture != null) {
            capture.move(mouseX, mouseY);
        }
    }

    void mouseUp(int mouseX, int mouseY) {
        if (capture == null) {
            return;
        }
        Capture c = capture;
        // Cleared before release runs, so release can start a new capture without it being wiped.
        capture = null;
        c.release(mouseX, mouseY);
    }

    void cancel() {
        // Drops the capture without calling its release.
        capture = null;
    }

    /** The centre of the topmost live control whose id matches, or null when none does. */
    int[] spot(Predicate<String> match) {
        for (int i = liveHits.size() - 1; i >= 0; i--) {
            Hit h = liveHits.get(i);
            if (h.layer() >= topLayer && match.test(h.id())) {
                return new int[] {h.x() + h.w() / 2, h.y() + h.h() / 2};
            }
        }
        return null;
    }

    boolean mouseWheel(int mouseX, int mouseY, double amount) {
        // Explicit wheel handlers are tried before scroll zones, newest first.
        for (int i = liveWheels.size() - 1; i >= 0; i--) {
            Wheel w = liveWheels.get(i);
            if (w.layer() >= topLayer && inside(w.x(), w.y(), w.w(), w.h(), mouseX, mouseY)) {
                w.action().accept(amount);
                return true;
            }
        }
        for (int i = liveZones.size() - 1; i >= 0; i--) {
            Zone z = liveZones.get(i);
            // Zones with nothing to scroll are skipped, so the wheel reaches an outer zone
            // instead.
            if (z.layer() >= topLayer && inside(z.x(), z.y(), z.w(), z.h(), mouseX, mouseY) && z.max() > 0) {
                scrolls.put(z.id(), Math.max(0, Math.min(z.max(),
                        scrolls.getOrDefault(z.id(), 0) - (int) Math.round(amount * 20))));
                return true;
            }
        }
        return false;
    }

    // ---- keyboard ----

    /**
     * Tab moves focus; otherwise a focus that is typing takes the key first.
     *
     * @return whether the kit consumed it; false leaves Escape to the screen.
     */
    boolean key(KeyEvent event) {
        int key = event.key();
        int mods = event.modifiers();
        // Tab, with Shift stepping backwards
        if (key == 43) {
            // Tab order is draw order among the top layer's focusable controls.
            List<Hit> order = liveHits.stream()
                    .filter(h -> h.focusable() && h.layer() >= topLayer).toList();
            if (order.isEmpty()) {
                // Consumed even when nothing can take focus, so Tab never falls through to the
                // screen.
                return true;
            }
            int idx = -1;
            for (int i = 0; i < order.size(); i++) {
                if (order.get(i).id().equals(focus.id())) {
                    idx = i;
                }
            }
            int step = (mods & 3) != 0 ? -1 : 1;
            // Example with 3 controls: with none focused, forward picks 0 and backward picks 2;
            // from index 2, forward wraps to floorMod(3, 3) = 0.
            int next = Math.floorMod(idx < 0 ? (step > 0 ? 0 : order.size() - 1) : idx + step, order.size());
            Hit target = order.get(next);
            focus.keyboard = true;
            if (focus.has(target.id())) {
                focus.select(target.id());
            } else {
                focus.set(target.id());
            }
            return true;
        }
        if (focus.typing()) {
            return focus.key(event);
        }
        String fid = focus.id();
        // Enter, keypad Enter or Space activates the focused control
        if (!fid.isEmpty() && (key == 40 || key == 88
                || key == 44)) {
            for (Hit h : liveHits) {
                if (h.id().equals(fid) && h.layer() >= topLayer) {
                    // Activation sends a synthetic left click at the control's center.
                    h.action().run(new Click(0, false, false, false, h.x() + h.w() / 2, h.y() + h.h() / 2));
                    return true;
                }
            }
        }
        // Escape drops keyboard focus
        if (!fid.isEmpty() && key == 41 && focus.keyboard) {
            focus.blur();
            return true;
        }
        // Any other key is left for the screen.
        return false;
    }
}
