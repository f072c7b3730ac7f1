/*
 * Handles edit mode and every change to the gear draft. A single in-place cell editor is described
 * by cell, cellColumn, cellWhere and typed, where a null cell means no editor is open. begin opens
 * the editor and gives focus to the field id "edit:value". frame commits the typed text once focus
 * has moved elsewhere, and commit validates the text and writes it through the shared Drafts
 * instance. Cells are shown in a display unit from Cells.typed, so values are divided back before
 * they are stored; after most writes the screen is redrawn and any outcome message is spoken.
 */
package com.eltelio.gearbalancer.client.ui;

import com.eltelio.gearbalancer.client.Drafts;
import com.eltelio.gearbalancer.core.Csv;
import com.eltelio.gearbalancer.core.Entry;
import com.eltelio.gearbalancer.core.Keys;
import com.eltelio.gearbalancer.core.Projectiles;
import com.eltelio.gearbalancer.core.Stat;
import com.eltelio.gearbalancer.core.StatLine;
import com.eltelio.gearbalancer.core.Tools;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** The editor side of the screen: the Edit mode toggle and every operation that acts on the draft, from changing a cell to saving the
 * draft. Editing inline types into a single cell, a selection can be changed in bulk, and full rules are written as raw JSON. Whether
 * editing is allowed at all is asked of the drafts. */
final class Edits {
	private final BalanceScreen screen;
	/**
	 * Draft state lives in the shared instance returned by Drafts.get(), not in this object.
	 */
	private final Drafts drafts = Drafts.get();
	static final String FIELD = "edit:value";

	/**
	 * Read directly by other code but changed only through set, so opening the draft and
	 * cancelling the cell editor always go with it.
	 */
	boolean on;
	private boolean saving;
	/** The picked column, or none. */
	private String picked = "";
	/**
	 * Null means no editor is open; cellColumn, cellWhere and typed only describe the editor while
	 * this is non-null.
	 */
	private Entry cell;
	private String cellColumn = "";
	private String cellWhere = "";
	private String typed = "";
	/** Until when the non-editor hint stays shown. */
	private long hintUntil;

	Edits(BalanceScreen screen) {
		this.screen = screen;
	}

	boolean saving() {
		return saving;
	}

	void toggle() {
		set(!on);
	}

	/** Why editing is off right now, translated, or empty when it is allowed: a historical view is read-only, otherwise the grant is missing. */
	String denied() {
		if (drafts.allowed()) {
			return "";
		}
		return Words.t(screen.catalog.viewed() != null ? "edit.snapshot" : "edit.denied");
	}

	void set(boolean value) {
		// Setting the current state again does nothing, so an unchanged value keeps both the pick
		// and any open editor.
		if (value == on) {
			return;
		}
		// A refused switch-on leaves edit mode off and speaks the reason from denied().
		if (value && !drafts.allowed()) {
			screen.say(denied());
			return;
		}
		if (value) {
			drafts.open();
			screen.say(Words.t("edit.hint"));
		} else {
			// Switching off drops the open editor without committing what was typed.
			cancel();
		}
		on = value;
		picked = "";
	}

	/** Pass a draft operation's outcome to the screen: redraw, and speak the message when there is one. */
	private void said(Drafts.Said said) {
		screen.changed();
		if (said != null) {
			screen.say(Words.t(said.key(), said.args()));
		}
	}

	// ---- drafts: undo, redo, remove, discard, import, export ----

	void undo() {
		drafts.undo();
		screen.changed();
	}

	void redo() {
		drafts.redo();
		screen.changed();
	}

	void remove(String id) {
		drafts.remove(id);
		screen.changed();
	}

	void discard() {
		drafts.discard();
		screen.changed();
	}

	/** Import rule files into the draft, and hand the drafts a report listing the imported, skipped and renamed rules line by line. */
	void importFiles(List<Path> files) {
		Drafts.Imported done = drafts.importFiles(files);
		// A null result means nothing was imported, so there is no report and no redraw.
		if (done == null) {
			return;
		}
		List<String> report = new ArrayList<>();
		// The report reads top to bottom as the totals, the skipped count, each skipped line
		// indented by two spaces, then a renamed section only when something was renamed.
		report.add(Words.t("import.report.rules", done.rules(), done.files()));
		report.add(Words.t("import.report.skipped", done.skipped().size()));
		done.skipped().forEach(line -> report.add("  " + line));
		if (!done.renamed().isEmpty()) {
			report.add(Words.t("import.report.renamed", done.renamed().size()));
			done.renamed().forEach(line -> report.add("  " + line));
		}
		drafts.report(report);
		screen.changed();
		screen.say(Words.t("import.done", done.rules(), done.skipped().size()));
	}

	/** Write the pending changes as Markdown patch notes into the exports folder. */
	void exportMarkdown() {
		if (drafts.exportMarkdown(Words.t("export.title"), Words::column)) {
			// The message appears only when the export reports success; the path it shows is a
			// fixed string.
			screen.say(Words.t("export.saved", "gear_balancer/exports/patch-notes.md"));
		}
	}

	/** Export the pending changes as an attribute-setter script and report the outcome. */
	void exportAttributeSetter() {
		screen.say(Words.t("export.as", drafts.exportAttributeSetter()));
	}

	// ---- editing: cells, selections, inline entry ----

	/** Whether a {@code column} cell of {@code entry} may actually be written: edit mode is on and {@link #couldEdit} holds. */
	boolean editable(Entry entry, String column) {
		return on && couldEdit(entry, column);
	}

	/** The permission question behind every edit affordance, with no toggle involved: a column the drafts can write (see {@link
	 * Drafts#editable}), only on the entry's first variant, never in a historical view, and - for a projectile column - only when the
	 * entry has a field for it. */
	boolean couldEdit(Entry entry, String column) {
		// Example: an entry whose variant is 1 fails here even for a column the drafts can write,
		// and so does any cell while catalog.viewed() is non-null.
		return Drafts.editable(column) && entry.variant == 0 && screen.catalog.viewed() == null
				&& (!Projectiles.column(column) || Projectiles.field(entry, column) != null);
	}

	/** The hint shown when a cell cannot be changed: the toggle when editing is allowed, else the reason it is not, held on screen briefly. */
	void hint() {
		String denied = denied();
		screen.say(denied.isEmpty() ? Words.t("edit.hint") : denied);
		// hinting() reads this deadline 2500 ms ahead; the hint also stops counting as shown once
		// edit mode is on.
		hintUntil = System.currentTimeMillis() + 2500;
	}

	/** Whether the non-editor hint is still showing. */
	boolean hinting() {
		return !on && System.currentTimeMillis() < hintUntil;
	}

	/** Pick a stat column; a column that cannot be edited on this entry clears the pick. */
	void pick(Entry entry, String column) {
		// Because editable requires edit mode, picking anything while edit mode is off clears the
		// pick.
		picked = editable(entry, column) ? column : "";
	}

	/** The picked column while edit mode is on, or none. */
	String picked() {
		return on ? picked : "";
	}

	/** Whether the cell is currently in place edit. */
	boolean editing(Entry entry, String column, String where) {
		// Cells are matched by entry key rather than object identity, so an Entry rebuilt with the
		// same key is still recognised as the open cell.
		return cell != null && cell.key().equals(entry.key()) && column.equals(cellColumn) && where.equals(cellWhere);
	}

	/** The text typed so far into the open in-place cell editor. */
	String typed() {
		return typed;
	}

	void typed(String text) {
		typed = text;
	}

	/** Open an in-place editor for one cell, committing any editor already open. Without start text the field is seeded from the current
	 * value and fully selected; with start text the caret goes to its end. */
	void begin(Entry entry, String column, String where, String start) {
		if (!editable(entry, column)) {
			return;
		}
		// The editor already open is committed before its fields are overwritten, so its typed
		// text is not lost.
		if (cell != null) {
			commit();
		}
		cell = entry;
		cellColumn = column;
		cellWhere = where;
		// Start text, such as a first typed character, replaces the current value instead of being
		// added to it.
		typed = start != null ? start : current(entry, column);
		// Passing true requests a full selection on the next draw, and false puts the caret at the
		// end.
		screen.kit.focus.start("edit:value", start == null);
	}

	/** Commit the open editor once focus has left it. */
	void frame() {
		// Meant to run every frame: a click elsewhere or a blur moves focus away, and the pending
		// text is committed on the next frame.
		if (cell != null && !screen.kit.focus.id().equals("edit:value")) {
			commit();
		}
	}

	/** Close the editor without writing. */
	void cancel() {
		// Focus is cleared only when the edit field owns it, so focus held by another form is left
		// alone.
		cell = null;
		if (screen.kit.focus.id().equals("edit:value")) {
			screen.kit.focus.blur();
		}
	}

	/** Apply what was typed to the open cell. Clearing a field clears the cell's edit; anything else is validated (tiers by name,
	 * numbers parsed) before it lands in the draft, and a rejected value is reported. */
	void commit() {
		// The editor state is copied first because cancel nulls the cell; the editor then closes
		// even when the value is rejected.
		Entry entry = cell;
		String column = cellColumn;
		String text = typed;
		cancel();
		if (entry == null) {
			return;
		}
		// Text equal to the shown value, once trimmed, writes nothing, so opening and leaving a
		// cell adds no edit.
		if (text.trim().equals(current(entry, column))) {
			return;
		}
		if (text.isBlank()) {
			drafts.clear(entry, column);
			screen.changed();
			return;
		}
		if (column.equals("tier")) {
			// A negative level means the name is not a known tier, and the message then lists
			// every accepted name.
			int level = Tools.level(text);
			if (level >= 0 && drafts.cell(entry, column, level)) {
				screen.changed();
			} else {
				screen.say(Words.t("edit.tier", String.join(", ", Tools.NAMES)));
			}
			return;
		}
		double value;
		try {
			// A percent sign is dropped before parsing, so "12.5%" parses as 12.5.
			value = Double.parseDouble(text.trim().replace("%", ""));
		} catch (NumberFormatException broken) {
			screen.say(Words.t("edit.number"));
			return;
		}
		double scale = Cells.typed(column);
		if (scale > 0) {
			// Example: with a scale of 100, typing 12.5 stores 0.125; a scale of zero or less
			// stores the number as typed.
			value /= scale;
		}
		if (drafts.cell(entry, column, value)) {
			screen.changed();
		} else {
			screen.say(Words.t("edit.number"));
		}
	}

	/** A cell's current value in its typed form, rounded to three decimals, or empty when unknown. */
	private static String current(Entry entry, String column) {
		if (column.equals("tier")) {
			return entry.tier == null ? "" : entry.tier;
		}
		Stat now = entry.stat(column);
		double scale = Cells.typed(column);
		// Example: a stored value of 0.1234567 with scale 100 becomes 12.34567, then 12345.67
		// after multiplying by 1000, rounds to 12346 and shows as 12.346.
		return now.known() ? Csv.number(Math.round(now.value() * (scale > 0 ? scale : 1) * 1000d) / 1000d) : "";
	}

	// ---- selection and the draft editors ----

	/** Apply one operation and value to every entry in a selection. The value arrives in typed form and is converted back unless the
	 * operation scales. */
	void bulk(List<Entry> chosen, String column, String op, double value) {
		double scale = Cells.typed(column);
		// A scale operation takes a plain factor, so only other operations are converted; with
		// scale 100, add 5 becomes 0.05 while scale 1.5 stays 1.5.
		said(drafts.bulk(chosen, column, op, scale > 0 && !op.equals("scale") ? value / scale : value));
	}

	/** Open the add-attribute dialog for an entry; nothing happens outside edit mode, on a later variant, or in a historical view. */
	void openAddAttribute(Entry entry) {
		if (!on || entry.variant != 0 || screen.catalog.viewed() != null)
			return;
		screen.popup(new EditDialogs.AddAttribute(screen, entry, EditDialogs.armorSet(screen, entry)));
	}

	/** Add one attribute modifier onto a batch of entries. The value is taken in typed form; the same conversion the inline editor applies
	 * is undone here. */
	void addAttribute(List<Entry> targets, String attribute, double value, StatLine.Op operation, String modifier) {
		// An ADD modifier uses the attribute's own display scale, and any other operation uses the
		// scale of Keys.percent(attribute).
		double scale = Cells.typed(operation == StatLine.Op.ADD ? attribute : Keys.percent(attribute));
		int count = drafts.added(targets, attribute, scale > 0 ? value / scale : value, operation, modifier);
		screen.changed();
		// A count of zero means nothing was added and is reported with the generic number message.
		screen.say(count == 0 ? Words.t("edit.number") : Words.t("edit.add.done", Words.column(attribute), count));
	}

	/** Edit one rule (or a new one when {@code id} is empty) as raw JSON in a prompt. */
	void editRule(String id, JsonObject rule) {
		// An empty id marks a new rule; the text confirmed in the prompt goes to drafts.rule, and
		// said relays its outcome.
		screen.popup(new Dialogs.Prompt(screen, Words.t("edit.rule", id), Words.t("edit.rule.note"), rule.toString(),
				text -> said(drafts.rule(id, text))).longer());
	}

	/** Open an editor on a copy of the template rule. */
	void newRule() {
		String template = "{\"id\":\"new_rule\",\"select\":{\"items\":[\"minecraft:iron_sword\"]},"
				+ "\"change\":{\"attribute\":\"minecraft:generic.attack_damage\",\"op\":\"add\",\"value\":1}}";
		editRule("", JsonParser.parseString(template).getAsJsonObject());
	}

	// ---- save ----

	/** Save the pending changes. Nothing happens while a save is already waiting or with nothing changed; a broken draft is refused
	 * visibly, and the outcome of the save arrives as a message. */
	void save() {
		// The saving flag stays true until the save callback runs, so repeated requests cannot
		// start a second save.
		if (saving || !drafts.changed()) {
			return;
		}
		// broken() gives a non-null reason when the draft cannot be saved, and that reason is
		// shown instead of saving.
		if (drafts.draft().broken() != null) {
			screen.say(Words.t("edit.broken", drafts.draft().broken()));
			return;
		}
		saving = true;
		drafts.save(message -> {
			saving = false;
			screen.say(message); });
		screen.say(Words.t("edit.saving"));
	}
}
