/*
 * Draws small widgets (buttons, drop buttons, checkboxes, segmented rows) through a shared Kit,
 * and each call both paints the control and registers its click area in that same call. Plain
 * buttons and checkboxes wrap the caller's callback so it runs only for mouse button 0 and passes
 * through Sounds.action. Most methods return the width drawn, which lets callers lay controls out
 * left to right; segmentsWidth and buttonWidth give the same widths in advance for right
 * alignment.
 */
package com.eltelio.gearbalancer.client.ui;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * Buttons, drop buttons, checkboxes, and segmented controls, all drawn and
 * hit-tested through {@link Kit}.
 */
final class Controls {
	/** Button styles. */
	static final int NORMAL = 0;
	/**
	 * ON draws like a hovered button; PRIMARY is a filled accent button; GHOST has no box and only
	 * fills on hover.
	 */
	static final int ON = 1;
	static final int PRIMARY = 2;
	static final int GHOST = 3;

	private final Kit kit;

	Controls(Kit kit) { this.kit = kit; }

	/** The width a button will take for {@code label}. */
	int buttonWidth(String label) { return kit.width(label) + 12; }

	/** A button that right-aligns to {@code right}; returns its left edge. */
	int rightButton(int right, int y, String label, int style, boolean enabled, String tip, Runnable action) {
		// The button is always 16 px tall, and its left edge is returned so the caller can place
		// the next control to its left.
		int w = buttonWidth(label);
		button(right - w, y, w, 16, label, style, enabled, tip, action);
		return right - w;
	}

	int button(int x, int y, int w, int h, String label, int style, boolean enabled, String tip, Runnable action) {
		// Adapts a Runnable into a Kit.Action that ignores every mouse button except 0.
		return button(x, y, w, h, label, style, enabled, tip, button -> { if (button.button() == 0) Sounds.action(action); });
	}

	/** A button with full control over the click. Returns the width drawn. */
	int button(int x, int y, int w, int h, String label, int style, boolean enabled, String tip, Kit.Action action) {
		boolean hover = enabled && kit.hover(x, y, w, h);
		// Hover is already false for disabled buttons, and the disabled branch below then
		// overrides all three colors.
		int fill = style == PRIMARY ? hover ? Theme.strong : Theme.accent
				: style == ON ? Theme.hover : (hover ? Theme.hover : Theme.button);
		int border = style == ON || style == PRIMARY || hover ? Theme.accent : Theme.line;
		int color = style == PRIMARY ? Theme.ink
				: style == ON || hover ? Theme.accent : style == GHOST ? Theme.muted : Theme.text;
		if (!enabled) {
			fill = Theme.section;
			border = Theme.line;
			color = Theme.strongLine;
		}
		if (style != GHOST) kit.box(x, y, w, h, fill, border);
		else if (hover) kit.fill(x, y, w, h, Theme.hover);
		String shown = kit.trim(label, w - 4);
		// Centers the trimmed label; vertical centering assumes 8 px text, e.g. h 16 puts the text
		// at y + 4.
		kit.graphics().text(kit.font(), shown, x + (w - kit.width(shown) + 1) / 2, y + (h - 8) / 2, color, false);
		// Uses raw hover, not the enabled hover, so disabled buttons still show their tip; without
		// a tip the full label appears only when it had to be trimmed.
		if (kit.hover(x, y, w, h)) {
			if (!tip.isEmpty()) kit.tooltip(tip);
			else if (!shown.equals(label)) kit.tooltip(label);
		}
		// Disabled buttons register no click area, and the area's id is derived from the label
		// through autoId.
		if (enabled) kit.hit(kit.autoId("button:" + label), x, y, w, h, action, true);
		return w;
	}

	/** A button that drops a menu. Returns the width drawn. */
	int drop(int x, int y, int w, String label, Kit.Action action) {
		boolean hover = kit.hover(x, y, w, 16);
		kit.box(x, y, w, 16, hover ? Theme.hover : Theme.button, hover ? Theme.accent : Theme.line);
		int textLeft = x + 5;
		// The text stops 13 px short of the right edge to leave room for the arrow.
		kit.text(label, textLeft, y + 4, x + w - 13 - textLeft, hover ? Theme.accent : Theme.text);
		kit.arrow(x + w - 10, y + 6, true, Theme.soft);
		kit.hit(kit.autoId("drop:" + label), x, y, w, 16, action, true);
		return w;
	}

	/** A labeled checkbox. Returns the width drawn. */
	int check(int x, int y, String label, boolean on, Consumer<Boolean> action) {
		// The click area covers the 9 px box plus the label, 14 px plus the label width.
		int w = 14 + kit.width(label);
		boolean hover = kit.hover(x, y, w, 13);
		kit.box(x, y + 2, 9, 9, on ? Theme.accent : Theme.desk, hover ? Theme.accent : Theme.strongLine);
		if (on) {
			kit.fill(x + 2, y + 6, 2, 2, Theme.ink);
			kit.fill(x + 4, y + 7, 1, 2, Theme.ink);
			kit.fill(x + 5, y + 5, 1, 2, Theme.ink);
			kit.fill(x + 6, y + 4, 1, 2, Theme.ink);
		}
		kit.graphics().text(kit.font(), label, x + 13, y + 3, hover ? Theme.accent : Theme.text, false);
		kit.hit(kit.autoId("check:" + label), x, y, w, 13, button -> {
			// Reports the negation of the state passed in; the checkbox keeps no state, so the
			// caller must store the new value.
			if (button.button() == 0) Sounds.action(() -> action.accept(!on));
		}, true);
		return w;
	}

	/** Width a segmented control will take for these labels. */
	int segmentsWidth(List<String> labels) {
		// Two pixels for the outline plus 10 px of padding per label, e.g. labels 20 and 30 px
		// wide give 2 + 30 + 40 = 72.
		int w = 2;
		for (String label : labels) w += kit.width(label) + 10;
		return w;
	}

	int segments(int x, int y, List<String> labels, int selected, IntConsumer action) {
		// An off index of -1 matches no segment, so every segment is drawn as active.
		return segments(x, y, labels, selected, -1, action);
	}

	/** A row of mutually-exclusive buttons. Returns the width drawn. */
	int segments(int x, int y, List<String> labels, int selected, int off, IntConsumer action) {
		int w = segmentsWidth(labels);
		kit.outline(x, y, w, 16, Theme.line);
		int left = x + 1;
		for (int i = 0; i < labels.size(); i++) {
			int choice = i;
			String label = labels.get(i);
			int buttonW = kit.width(label) + 10;
			// The off segment is drawn greyed, never highlights on hover and gets no underline
			// when selected.
			boolean hover = i != off && kit.hover(left, y + 1, buttonW, 14);
			kit.fill(left, y + 1, buttonW, 14, i == selected ? Theme.hover : Theme.button);
			int color = i == off ? Theme.strongLine : i == selected || hover ? Theme.accent : Theme.muted;
			kit.graphics().text(kit.font(), label, left + 5, y + 4, color, false);
			if (i == selected && i != off) kit.fill(left + 3, y + 13, buttonW - 6, 1, Theme.accent);
			// choice is a per-iteration copy of i so the lambda reports the index of its own
			// segment.
			kit.press(left, y + 1, buttonW, 14, () -> action.accept(choice));
			left += buttonW;
		}
		return w;
	}
}
