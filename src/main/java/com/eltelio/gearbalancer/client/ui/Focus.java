/*
 * Handles keyboard focus for screen forms. The focused form is a single id string, and text fields
 * are EditBox widgets kept in a map by id. Each frame begin clears the enter handlers, field
 * creates or reuses each drawn box, syncs it with the outside value and registers its handlers,
 * and key and type route input to the focused widget. While a box is being changed from code, the
 * syncing set mutes its responder so those changes are not reported back. The pending and toEnd
 * ids hold a cursor placement until the named field is next drawn with focus, and prune evicts
 * boxes that have not been drawn recently.
 */
package com.eltelio.gearbalancer.client.ui;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;

/** Keyboard focus and the edit fields behind it. The field an id names receives typed characters and keys. Edit fields are kept by id
 * and reused from frame to frame, so their text, selection and cursor survive redraws. */
final class Focus {
	private final Kit kit;

	/** Edit field appearance and commit behaviour. */
	static final class Field {
		String hint = "";
		/**
		 * Default maximum text length; field never applies a limit shorter than the value it is
		 * given.
		 */
		int maximum = 512;
		boolean bad;
		Runnable enter;

		Field hint(String value) {
			hint = value;
			return this;
		}

		Field max(int value) {
			maximum = value;
			return this;
		}

		Field bad(boolean value) {
			bad = value;
			return this;
		}

		Field enter(Runnable value) {
			enter = value;
			return this;
		}
	}

	Focus(Kit kit) {
		this.kit = kit;
	}

	/** Widgets kept by id across frames, with the frame each was last drawn in. */
	private final Map<String, AbstractWidget> widgets = new HashMap<>();
	/**
	 * The frame number at which each id was last drawn, read by prune.
	 */
	private final Map<String, Integer> seen = new HashMap<>();
	/**
	 * Rebuilt every frame, so only fields drawn in the current frame can react to the enter key.
	 */
	private final Map<String, Runnable> enters = new HashMap<>();
	/**
	 * Ids whose responder is muted while their text or cursor is changed from code.
	 */
	private final Set<String> syncing = new HashSet<>();

	/**
	 * Empty means nothing has focus; the id may also name a form that has no widget here.
	 */
	private String focus = "";

	/** A field whose whole content is selected the next time it is drawn with focus. */
	private String pending = "";
	/** A field whose caret moves to the end the next time it is drawn with focus. */
	private String toEnd = "";

	/** Whether focus came from the keyboard; cleared by a click and by blur. */
	boolean keyboard;

	/** Rebuild the enter-handler registry every frame. */
	void begin() {
		enters.clear();
	}

	/** Drop the widgets not drawn for more than 60 frames, but never the one that has the focus. */
	void prune(int frame) {
		// Example: at frame 200, a box last seen at frame 139 is 61 frames old and is dropped,
		// while one seen at frame 140 is kept.
		widgets.keySet().removeIf(id -> frame - seen.getOrDefault(id, 0) > 60 && !id.equals(focus));
	}

	/** One edit field: creates or reuses the widget, syncs its value, draws it with its box and hint, and registers its click. */
	void field(String id, int x, int y, int w, String value, Field options, Consumer<String> change) {
		seen.put(id, kit.frame());
		EditBox box = widgets.get(id) instanceof EditBox existing ? existing : null;
		if (box == null) {
			// The position and size given here are placeholders; they are reset below on every
			// draw.
			box = new EditBox(kit.font(), 0, 0, 100, 12, Component.empty());
			box.setBordered(false);
			widgets.put(id, box);
		}
		EditBox current = box;
		// An outside value longer than the option's maximum still fits, so setValue does not cut
		// it.
		box.setMaxLength(Math.max(options.maximum, value.length()));
		// The responder is replaced on every draw, so it always calls the current frame's
		// consumer.
		box.setResponder(text -> {
			if (!syncing.contains(id)) {
				change.accept(text);
			}
		});
		// Take over an outside value without reporting it back as a change; a focused field keeps its cursor where possible.
		if (!box.getValue().equals(value)) {
			syncing.add(id);
			try {
				int cursor = box.getCursorPosition();
				box.setValue(value);
				if (!id.equals(focus)) {
					box.moveCursorToStart(false); // an unfocused field shows its beginning, not the tail of a long value
				} else {
					// The old caret is kept where it fits: a caret at 10 in a new value of length
					// 4 moves to 4.
					box.moveCursorTo(Math.min(cursor, value.length()), false);
				}
			} finally {
				syncing.remove(id);
			}
		}
		// Both placements happen only once the field is drawn with focus, and each is cleared once
		// used.
		if (id.equals(toEnd) && id.equals(focus)) {
			toEnd = "";
			box.moveCursorToEnd(false);
		}
		if (id.equals(pending) && id.equals(focus)) {
			pending = "";
			syncing.add(id);
			try {
				box.moveCursorToStart(false);
				box.moveCursorToEnd(true);
			} finally {
				syncing.remove(id);
			}
		}
		box.setFocused(id.equals(focus));
		box.setTextColor(Theme.text);
		boolean hover = kit.hover(x, y, w, 16);
		// The border colour follows a priority order: a bad value, then focus, then hover, then
		// the plain line.
		kit.box(x, y, w, 16, Theme.desk, options.bad ? Theme.error : id.equals(focus) ? Theme.accent : hover ? Theme.strongLine : Theme.line);
		box.setX(x + 4);
		box.setY(y + 4);
		box.setWidth(Math.max(8, w - 8));
		box.setHeight(10);
		// An empty unfocused field shows only its hint; an empty focused field shows a dimmer hint
		// behind the box, so the caret stays visible.
		if (value.isEmpty() && !id.equals(focus) && !options.hint.isEmpty()) {
			kit.text(options.hint, x + 4, y + 4, w - 8, Theme.soft);
		} else {
			if (value.isEmpty() && !options.hint.isEmpty()) {
				kit.text(options.hint, x + 6, y + 4, w - 10, Theme.strongLine);
			}
			current.extractRenderState(kit.graphics(), kit.mx, kit.my, 0);
		}
		if (options.enter != null) {
			enters.put(id, options.enter);
		}
		kit.hit(id, x, y, w, 16, click -> clicked(id, click), true);
	}

	/** A click on a field: focus it, seat the caret where the click lands and follow a drag as a selection; a right click clears it. */
	private void clicked(String id, Kit.Click click) {
		AbstractWidget widget = widgets.get(id);
		if (widget == null) {
			return;
		}
		set(id);
		// Focus set by a click never counts as keyboard focus.
		keyboard = false;
		widget.setFocused(true);
		if (widget instanceof EditBox box) {
			if (click.button() == 1) {
				// This setValue is not muted, so clearing with a right click is reported through
				// the responder as a change.
				box.setValue("");
				return;
			}
			// Place the caret at the click, clamped into the field; a double click selects everything.
			box.mouseClicked(press(Math.max(box.getX(), Math.min(box.getX() + box.getWidth() - 1, click.x())), box.getY() + 2), false);
			if (click.twice()) {
				box.moveCursorToStart(false);
				box.moveCursorToEnd(true);
			}
			// The anchor is read after the click and any double-click selection, so a drag extends
			// from where the button came down.
			int origin = box.getCursorPosition();
			// While dragging, move the caret with the pointer and keep the selection anchored where the button came down.
			kit.capture((px, py) -> {
				box.setHighlightPos(origin);
				box.mouseClicked(press(Math.max(box.getX(), Math.min(box.getX() + box.getWidth() - 1, px)), box.getY() + 2), false);
				// The widget's own click handling moves the highlight, so the anchor is set again
				// after each drag step.
				box.setHighlightPos(origin);
			});
		}
	}

	/** A press at the given position, for feeding the widget's own hit testing. */
	private static MouseButtonEvent press(int x, int y) {
		return new MouseButtonEvent(x, y, new MouseButtonInfo(0, 0));
	}

	/** Give keyboard focus to a form by id; empty yields it. */
	void set(String id) {
		if (focus.equals(id)) {
			return;
		}
		// The old widget loses focus before the id changes, so two boxes are never drawn as
		// focused together.
		AbstractWidget previous = widgets.get(focus);
		if (previous != null) {
			previous.setFocused(false);
		}
		focus = id;
		AbstractWidget next = widgets.get(id);
		if (next != null) {
			next.setFocused(true);
		}
	}

	/** Put focus on a field and select its whole content. When the field does not exist yet, the selection waits until it is drawn. */
	void select(String id) {
		set(id);
		// A box that already exists is selected right away; otherwise the selection waits for its
		// first draw.
		if (!widgets.containsKey(id)) {
			pending = id;
		}
		if (widgets.get(id) instanceof EditBox box) {
			// If the id was already muted, this call must not unmute it, so only an entry this
			// call added is removed.
			boolean added = syncing.add(id); // the cursor moves are not reported as changes
			try {
				box.moveCursorToStart(false);
				box.moveCursorToEnd(true);
			} finally {
				if (added) {
					syncing.remove(id);
				}
			}
		}
	}

	/** Start a fresh inline edit: forget the old widget so the next frame creates the field, fully selected or with the caret at the end. */
	void start(String id, boolean all) {
		// Removing the widget makes the next field call build a new box, discarding the old text
		// and cursor.
		widgets.remove(id);
		set(id);
		// A start sets exactly one of the full selection and the caret-at-end.
		pending = all ? id : "";
		toEnd = all ? "" : id;
	}

	/** Drop focus entirely. */
	void blur() {
		set("");
		keyboard = false;
	}

	/** The form id owning keyboard focus. */
	String id() {
		return focus;
	}

	boolean has(String id) {
		return widgets.containsKey(id);
	}

	/** True when keys are going into an edit field. */
	boolean typing() {
		// True only when the focused id names a stored widget.
		return widgets.containsKey(focus);
	}

	/** Type a character into the focused edit field. */
	boolean type(CharacterEvent event) {
		AbstractWidget widget = widgets.get(focus);
		return widget != null && widget.charTyped(event);
	}

	/** A key for the focused form: escape leaves the form, enter on an edit field runs its enter handler (or leaves it), anything else goes
	 * to the widget. Returns whether the key was used. */
	boolean key(KeyEvent event) {
		int key = event.key();
		int modifiers = event.modifiers();
		AbstractWidget widget = widgets.get(focus);
		// This key clears focus and is reported as used, whatever form holds focus.
		if (key == 41) {
			blur();
			return true;
		}
		// These keys act only on edit boxes: this frame's enter handler runs if one is registered,
		// otherwise focus is cleared.
		if ((key == 40 || key == 88) && widget instanceof EditBox) {
			Runnable enter = enters.get(focus);
			if (enter != null) {
				enter.run();
			} else {
				blur();
			}
			return true;
		}
		if (widget != null && widget.keyPressed(event)) {
			return true;
		}
		// Unconsumed keys count as used, except those with command modifiers, the special key ranges and the vertical arrows.
		boolean command = (modifiers & 0b1111_1100_0000) != 0;
		boolean special = key >= 58 && key <= 69 || key >= 104 && key <= 115;
		boolean vertical = key == 82 || key == 81;
		return !command && !special && !vertical;
	}
}
