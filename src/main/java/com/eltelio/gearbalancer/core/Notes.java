/*
 * Holds user-written notes filed by item id, item class or mod, and works out what they mean for
 * one entry. read parses the JSON and replaces any missing section with an empty map. write drops
 * empty notes before printing, so a note that edit made but nobody filled is not kept. Lookups
 * walk the scopes in enum order: item, then class, then mod. The narrowest note with an opinion
 * decides hidden, weapon and tier, while text joins every scope.
 */
package com.eltelio.gearbalancer.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;

/**
 * The notes written about entries. A note can sit on an item, on an item class,
 * or on a mod, and every entry it matches reads it. One JSON file holds them all.
 */
public final class Notes {
	/** One note; empty ones are dropped when the file is written. */
	public static final class Note {
		public String text;
		/** Whether the entry is hidden; null leaves it to a wider scope */
		public Boolean hidden;
		/** Whether the entry counts as a weapon; null is no opinion */
		public Boolean weapon;
		/** A tier that replaces the entry's own */
		public String tier;
		/** Cosmetic marks set on the entry */
		public Set<String> cosmetic;

		/**
		 * Blank text or a blank tier count as absent. A hidden or weapon value of false is still
		 * an opinion and keeps the note.
		 */
		public boolean empty() {
			return (text == null || text.isBlank()) && hidden == null && weapon == null
					&& (tier == null || tier.isBlank()) && (cosmetic == null || cosmetic.isEmpty());
		}
	}

	/** Where a note sits. An entry reads the notes of all three, an item's winning. */
	public enum Scope { ITEM, CLASS, MOD }

	/**
	 * Disabling HTML escaping writes characters such as < and & in note text as they are.
	 */
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

	public int format = 1;
	/**
	 * TreeMaps keep keys sorted, so the written file lists notes in a stable order.
	 */
	public Map<String, Note> items = new TreeMap<>();
	public Map<String, Note> classes = new TreeMap<>();
	public Map<String, Note> mods = new TreeMap<>();

	public static Notes read(String json) {
		var notes = GSON.fromJson(json, Notes.class);
		// Gson gives null for empty input, which reads as a fresh set of notes. A file without a
		// section leaves its map null; it is replaced here so later lookups need no null checks.
		if (notes == null) return new Notes();
		if (notes.items == null) notes.items = new TreeMap<>();
		if (notes.classes == null) notes.classes = new TreeMap<>();
		if (notes.mods == null) notes.mods = new TreeMap<>();
		return notes;
	}

	public String write() {
		// Removing through values() removes the whole map entries.
		items.values().removeIf(Note::empty);
		classes.values().removeIf(Note::empty);
		mods.values().removeIf(Note::empty);
		return GSON.toJson(this);
	}

	private Map<String, Note> map(Scope scope) {
		return switch (scope) {
			case ITEM -> items;
			case CLASS -> classes;
			case MOD -> mods;
		};
	}

	/** The key a scope files an entry under */
	public static String key(Scope scope, Entry entry) {
		return switch (scope) {
			case ITEM -> entry.id;
			case CLASS -> entry.itemClass;
			case MOD -> entry.mod;
		};
	}

	/** The note to write to, made if it is missing */
	public Note edit(Scope scope, Entry entry) {
		// The new note is stored in the map, so anything set on it afterwards is kept.
		return map(scope).computeIfAbsent(key(scope, entry), k -> new Note());
	}

	private Note find(Scope scope, Entry entry) {
		return map(scope).get(key(scope, entry));
	}

	/** The first note that passes the test, the item's then its class's then its mod's */
	private Note first(Entry entry, Predicate<Note> wanted) {
		// Scope.values() runs in declaration order, which is what lets the item note win over the
		// class and mod notes.
		for (Scope scope : Scope.values()) {
			var note = find(scope, entry);
			if (note != null && wanted.test(note)) return note;
		}
		return null;
	}

	/** Whether a note hides the entry */
	public boolean hidden(Entry entry) {
		var note = first(entry, n -> n.hidden != null);
		// The first note with any value decides. A false on the item therefore keeps it shown even
		// when the mod note says true.
		return note != null && note.hidden;
	}

	/** Weapon or not. null is no opinion */
	public Boolean weapon(Entry entry) {
		var note = first(entry, n -> n.weapon != null);
		return note == null ? null : note.weapon;
	}

	/** The noted tier, else the entry's own */
	public String tier(Entry entry) {
		var note = first(entry, n -> n.tier != null && !n.tier.isBlank());
		// A blank tier is passed over, so the search moves on to wider scopes and finally falls
		// back on the entry's own tier.
		return note == null ? entry.tier : note.tier;
	}

	/** Every note's text, item first, one per line */
	public String text(Entry entry) {
		var out = new StringBuilder();
		for (Scope scope : Scope.values()) {
			var note = find(scope, entry);
			if (note == null || note.text == null || note.text.isBlank()) continue;
			// A newline goes only between texts, so a single note comes back unchanged.
			if (out.length() > 0) out.append('\n');
			out.append(note.text);
		}
		return out.toString();
	}

	/** Whether any scope sets this cosmetic mark */
	public boolean cosmetic(Entry entry, String mark) {
		return cosmeticScope(entry, mark) != null;
	}

	/** The first scope whose note sets this cosmetic mark, or null */
	public Scope cosmeticScope(Entry entry, String mark) {
		for (Scope scope : Scope.values()) {
			var note = find(scope, entry);
			if (note != null && note.cosmetic != null && note.cosmetic.contains(mark)) return scope;
		}
		return null;
	}

	public void setCosmetic(Scope scope, Entry entry, String mark, boolean value) {
		// Clearing a mark removes it from every scope's note, whatever scope is passed, so no
		// inherited mark remains. Setting a mark touches only the given scope, creating the note
		// and its set if they are missing.
		if (!value) {
			for (Scope each : Scope.values()) {
				var note = find(each, entry);
				if (note != null && note.cosmetic != null) note.cosmetic.remove(mark);
			}
			return;
		}
		var note = edit(scope, entry);
		if (note.cosmetic == null) note.cosmetic = new TreeSet<>();
		note.cosmetic.add(mark);
	}
}
