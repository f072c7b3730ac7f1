/*
 * Converts other mods' config text into Gear Balancer rule objects and previewed entries back into
 * other formats, with only static constants as shared state. Each importer fills three lists
 * (rules, skipped messages, renamed ids) and returns them in a Result, so a bad file or entry
 * becomes a message rather than an exception. Property Modifier text first goes through the flat
 * toml reader, which groups numbered key/value lines by section; each line is then mapped to a
 * change through the set or raw helper. The export gathers changed lines per item id and hands
 * them to split, which packs them into numbered files using PRETTY's output length. markdown reads
 * the same previewed entries and builds a table.
 */
package com.eltelio.gearbalancer.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Converts between other mods' config formats and Gear Balancer rules: imports
 * Attribute Setter's per-item JSON files and Property Modifier's TOML, and exports
 * drafted values as Attribute Setter JSON or a Markdown table.
 *
 * <p>Nothing here touches a file. Each function reads text and returns the result,
 * with every line it could not carry.</p>
 */
public final class Exchange {

    private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** Attribute-setter entry fields this importer carries. */
    private static final List<String> AS_KEYS =
            List.of("attribute", "value", "operation", "slot");

    /**
     * Matches any character other than a lowercase letter, digit, '_', '.', ':' or '-'.
     */
    private static final Pattern UNSAFE = Pattern.compile("[^a-z0-9_.:-]");

    /** Old attribute namespace, renamed to {@link #APOTHIC} on import. */
    public static final String OLD_APOTHIC = "attributeslib:";
    /**
     * Replacement prefix: an attribute "attributeslib:foo" is imported as
     * "apothic_attributes:foo".
     */
    public static final String APOTHIC = "apothic_attributes:";

    /**
     * Lowercases with the ROOT locale so the result does not depend on the default locale, then
     * replaces each unsafe character with '_'; for example "#Forge:Ingots/Iron" becomes
     * "_forge:ingots_iron".
     */
    private static String clean(String text) {
        return UNSAFE.matcher(text.toLowerCase(java.util.Locale.ROOT)).replaceAll("_");
    }

    /**
     * A key beginning with '#' becomes a tag selector with the '#' removed, so "#c:swords" gives
     * {"tag":"c:swords"}; any other key becomes a one-item list, so "minecraft:stick" gives
     * {"items":["minecraft:stick"]}.
     */
    private static JsonObject select(String key) {
        JsonObject select = new JsonObject();
        if (key.startsWith("#")) {
            select.addProperty("tag", key.substring(1));
        } else {
            JsonArray items = new JsonArray();
            items.add(key);
            select.add("items", items);
        }
        return select;
    }

    /** Result of an import: the rules, the entries that were skipped, and the attribute ids that were renamed. */
    public record Result(List<JsonObject> rules, List<String> skipped, List<String> renamed) {}

    /**
     * Imports one Attribute Setter file (an item id or {@code #tag}, each an object or
     * array of entries). Fields other than attribute, value, operation and slot, and
     * entries with an unknown operation or a missing value, are reported and left out.
     */
    public static Result attributeSetter(String file, String json) {
        // These lists go into the Result on every path, so the early returns give empty rule and
        // rename lists.
        List<JsonObject> rules = new ArrayList<>();
        List<String> skipped = new ArrayList<>();
        List<String> renamed = new ArrayList<>();
        JsonElement root;
        try {
            // Gson reports malformed text with runtime exceptions; if parsing fails, the whole
            // file is rejected with one message.
            root = JsonParser.parseString(json);
        } catch (RuntimeException broken) {
            skipped.add(file + ": not valid JSON: " + broken.getMessage());
            return new Result(rules, skipped, renamed);
        }
        // The root must be an object whose keys are item ids or #tags.
        if (!root.isJsonObject()) {
            skipped.add(file + ": not an object of item ids");
            return new Result(rules, skipped, renamed);
        }

        // Only the trailing ".json" is dropped, and only for the rule id: "swords.json" becomes
        // "swords".
        String base = file.replaceFirst("\\.json$", "");
        for (Map.Entry<String, JsonElement> item : root.getAsJsonObject().entrySet()) {
            List<JsonElement> entries = new ArrayList<>();
            // A single object is treated as a one-element list, so both shapes go through the same
            // loop.
            if (item.getValue().isJsonArray()) {
                item.getValue().getAsJsonArray().forEach(entries::add);
            } else {
                entries.add(item.getValue());
            }

            JsonArray changes = new JsonArray();
            // Counts from 1 and includes non-object elements, so "#n" in messages is the element's
            // position in the file.
            int index = 0;
            for (JsonElement element : entries) {
                index++;
                String where = file + " " + item.getKey() + " #" + index;
                if (!element.isJsonObject()) {
                    skipped.add(where + ": not an object");
                    continue;
                }
                JsonObject entry = element.getAsJsonObject();

                // Unknown fields are only reported; the entry is still imported if the rest of it
                // is valid.
                for (String key : entry.keySet()) {
                    if (!AS_KEYS.contains(key)) {
                        skipped.add(where + ": field \"" + key + "\" was not imported");
                    }
                }

                // The attribute must read as non-empty text and a value key must be present.
                if (Rules.text(entry, "attribute").isEmpty() || !entry.has("value")) {
                    skipped.add(where + ": needs attribute and value");
                    continue;
                }
                // A missing operation defaults to ADDITION; the value is upper-cased so "addition"
                // also matches.
                String op = entry.has("operation")
                        ? Rules.text(entry, "operation").toUpperCase(java.util.Locale.ROOT)
                        : "ADDITION";
                // Both operation spellings map to the same Gear Balancer op, and BASE becomes
                // set_raw; any other name gives null and the entry is skipped.
                String mapped = switch (op) {
                    case "ADDITION", "ADD_VALUE" -> "add";
                    case "MULTIPLY_BASE", "ADD_MULTIPLIED_BASE" -> "multiply_base";
                    case "MULTIPLY_TOTAL", "ADD_MULTIPLIED_TOTAL" -> "multiply_total";
                    case "BASE" -> "set_raw";
                    default -> null;
                };
                if (mapped == null) {
                    skipped.add(where + ": operation " + op + " is not known");
                    continue;
                }
                double value;
                try {
                    // getAsDouble also parses a numeric string such as "2.5", but throws for
                    // objects, nulls and non-numeric text.
                    value = entry.get("value").getAsDouble();
                } catch (RuntimeException broken) {
                    skipped.add(where + ": value is not a number");
                    continue;
                }

                JsonObject change = new JsonObject();
                String attribute = Rules.text(entry, "attribute");
                // Only the leading prefix is swapped, and each swap is recorded in renamed with
                // its location.
                if (attribute.startsWith(OLD_APOTHIC)) {
                    String next = APOTHIC + attribute.substring(OLD_APOTHIC.length());
                    renamed.add(where + ": " + attribute + " > " + next);
                    attribute = next;
                }
                change.addProperty("attribute", attribute);
                // The slot is written lowercased, and only when it is present and non-empty.
                if (!Rules.text(entry, "slot").isEmpty()) {
                    change.addProperty("slot", Rules.text(entry, "slot").toLowerCase(java.util.Locale.ROOT));
                }
                change.addProperty("op", mapped);
                change.addProperty("value", value);
                changes.add(change);
            }

            // An item key none of whose entries survived produces no rule at all.
            if (changes.isEmpty()) {
                continue;
            }
            JsonObject rule = new JsonObject();
            // With file "swords.json" and key "#c:swords" the id is "as_swords__c:swords".
            rule.addProperty("id", "as_" + clean(base) + "_" + clean(item.getKey()));
            rule.addProperty("note", "Imported from Attribute Setter " + file);
            rule.add("select", select(item.getKey()));
            // A single change is stored as a bare object; two or more are stored as an array.
            rule.add("change", changes.size() == 1 ? changes.get(0) : changes);
            rules.add(rule);
        }
        return new Result(rules, skipped, renamed);
    }

    /**
     * number is the 1-based source line, kept only for messages.
     */
    private record Line(String key, String value, int number) {}

    /** Flat {@code [section]} key = value reader. */
    private static Map<String, List<Line>> toml(String text, List<String> skipped) {
        // LinkedHashMap keeps sections in the order they first appear; lines under a header that
        // appears again are appended to the earlier list.
        Map<String, List<Line>> out = new LinkedHashMap<>();
        // Key/value lines before any header are filed under the empty section name.
        String section = "";
        int number = 0;
        // The -1 limit keeps trailing empty pieces so line numbers stay exact; strip also removes
        // the '\r' of CRLF endings.
        for (String raw : text.split("\n", -1)) {
            number++;
            String line = raw.strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // A header such as "[items.max_damage]" becomes the section "items.max_damage".
            if (line.startsWith("[") && line.endsWith("]")) {
                section = line.substring(1, line.length() - 1).trim();
                continue;
            }
            // Splits on the first '=', so a value may itself contain '='.
            int equals = line.indexOf('=');
            if (equals < 0) {
                skipped.add("line " + number + ": not a value: " + line);
                continue;
            }
            String key = line.substring(0, equals).trim();
            // A quoted key is unwrapped: "\"minecraft:iron_sword\"" becomes minecraft:iron_sword.
            if (key.startsWith("\"") && key.endsWith("\"") && key.length() >= 2) {
                key = key.substring(1, key.length() - 1);
            }
            String value = line.substring(equals + 1).trim();
            // A trailing " #" comment is cut only from unquoted values, so "5 # note" becomes "5"
            // while a '#' inside a quoted value is kept.
            int comment = value.indexOf(" #");
            if (comment >= 0 && !value.startsWith("\"")) {
                value = value.substring(0, comment).trim();
            }
            out.computeIfAbsent(section, k -> new ArrayList<>()).add(new Line(key, value, number));
        }
        return out;
    }

    /**
     * Accepts true or false with or without quotes; anything else throws NumberFormatException so
     * the caller's single catch handles it like a bad number.
     */
    private static boolean flag(String value) {
        String clean = value.replace("\"", "").trim();
        if (clean.equals("true")) {
            return true;
        }
        if (clean.equals("false")) {
            return false;
        }
        throw new NumberFormatException(value);
    }

    /**
     * Imports Property Modifier's item stat edits. Only {@code [items.*]} sections come
     * across; {@code test} keys and the logging and generating sections are passed over
     * silently, anything else is reported.
     */
    public static Result propertyModifier(String text) {
        List<JsonObject> rules = new ArrayList<>();
        List<String> skipped = new ArrayList<>();
        // The reader writes its own malformed-line messages into the same skipped list.
        Map<String, List<Line>> sections = toml(text, skipped);

        for (Map.Entry<String, List<Line>> section : sections.entrySet()) {
            String name = section.getKey();
            boolean items = name.startsWith("items.");
            for (Line line : section.getValue()) {
                String key = line.key();
                int number = line.number();
                String value = line.value();
                // test keys are dropped in every section, items sections included.
                if (key.equals("test")) {
                    continue;
                }
                if (!items) {
                    if (!name.equals("logging") && !name.equals("generating")) {
                        skipped.add("line " + number + ": [" + name + "] " + key + " = " + value
                                + " is not an item stat");
                    }
                    continue;
                }

                JsonObject change = new JsonObject();
                // Key "minecraft:iron_sword" in [items.armor.defense] gives id
                // "pm_minecraft:iron_sword_armor_defense".
                String id = "pm_" + clean(key) + "_" + name.substring("items.".length()).replace('.', '_');
                try {
                    // Three sections set plain item fields; the armour and tool sections set an
                    // attribute's raw value, and the two tool stats are pinned to the main hand.
                    switch (name) {
                        case "items.max_damage" ->
                                set(change, "max_damage", new JsonPrimitive(Double.parseDouble(value)));
                        case "items.fire_resistant" ->
                                set(change, "fire_resistant", new JsonPrimitive(flag(value)));
                        case "items.max_stack_size" ->
                                set(change, "max_stack_size", new JsonPrimitive(Double.parseDouble(value)));
                        case "items.armor.defense" ->
                                raw(change, "minecraft:generic.armor", value);
                        case "items.armor.toughness" ->
                                raw(change, "minecraft:generic.armor_toughness", value);
                        case "items.armor.knockback_resistance" ->
                                raw(change, "minecraft:generic.knockback_resistance", value);
                        case "items.tools.attack_damage" -> {
                            raw(change, "minecraft:generic.attack_damage", value);
                            change.addProperty("slot", "mainhand");
                        }
                        case "items.tools.attack_speed" -> {
                            raw(change, "minecraft:generic.attack_speed", value);
                            change.addProperty("slot", "mainhand");
                        }
                        // The continue applies to the enclosing for loop, so unmapped sections
                        // produce a message and no rule.
                        default -> {
                            skipped.add("line " + number + ": [" + name + "] " + key + " = " + value
                                    + " has no Gear Balancer equal");
                            continue;
                        }
                    }
                } catch (NumberFormatException broken) {
                    skipped.add("line " + number + ": " + key + " = " + value
                            + (name.equals("items.fire_resistant") ? " is not true or false" : " is not a number"));
                    continue;
                }

                JsonObject rule = new JsonObject();
                rule.addProperty("id", id);
                rule.addProperty("note", "Imported from Property Modifier, line " + number);
                // A key containing '*', '(', '[' or '|' is taken as a regular expression, so
                // "minecraft:.*_sword" becomes a regex selector; other keys go through select,
                // where a leading '#' makes a tag.
                if (key.contains("*") || key.contains("(") || key.contains("[") || key.contains("|")) {
                    JsonObject select = new JsonObject();
                    select.addProperty("regex", key);
                    rule.add("select", select);
                } else {
                    rule.add("select", select(key));
                }
                rule.add("change", change);
                rules.add(rule);
            }
        }
        // This importer never renames attributes.
        return new Result(rules, skipped, List.of());
    }

    /**
     * value may be a number or a boolean primitive, depending on the field.
     */
    private static void set(JsonObject change, String field, JsonPrimitive value) {
        change.addProperty("field", field);
        change.addProperty("op", "set");
        change.add("value", value);
    }

    private static void raw(JsonObject change, String attribute, String value) {
        change.addProperty("attribute", attribute);
        change.addProperty("op", "set_raw");
        // parseDouble throws NumberFormatException on bad text, and propertyModifier reports it.
        change.addProperty("value", Double.parseDouble(value));
    }

    /* -- Attribute Setter export ------------------------------------- */

    /** Character count past which exported text is split into another file. */
    public static final int AS_FILE_LIMIT = 8000;

    /** One exported file. */
    public record AsFile(String name, String text) {}

    /**
     * Writes each base item's changed attribute lines as Attribute Setter JSON, split
     * across numbered files. Lines equal to the original are left out, and a slot is
     * written only when it is not the item's primary real slot.
     */
    public static List<AsFile> attributeSetterExport(List<Entry> previewed, String prefix) {
        // Items keep the order of their first changed line in previewed.
        Map<String, JsonArray> byItem = new LinkedHashMap<>();
        for (Entry entry : previewed) {
            // Only variant 0 entries that have an original are exported.
            if (entry.variant != 0 || entry.original == null) {
                continue;
            }
            for (StatLine line : entry.after) {
                // The old line is matched by attribute, slot and modifier id; lines within
                // StatMath.near of it are unchanged and left out.
                StatLine old = find(entry.original.bare(), line);
                if (old != null && StatMath.near(old.amount(), line.amount())) {
                    continue;
                }
                JsonObject out = new JsonObject();
                out.addProperty("attribute", line.attribute());
                // Rounds to six decimals: 1.23456789 is written as 1.234568.
                out.addProperty("value", Math.round(line.amount() * 1e6) / 1e6);
                // An ADD line that replaces an existing one is written as BASE, and a new ADD line
                // as ADDITION; MULTIPLY_BASE keeps its name, and any other op is written as
                // MULTIPLY_TOTAL.
                out.addProperty("operation",
                        line.op() == StatLine.Op.ADD ? old != null ? "BASE" : "ADDITION"
                        : line.op() == StatLine.Op.MULTIPLY_BASE ? "MULTIPLY_BASE" : "MULTIPLY_TOTAL");
                // The slot is omitted only when it is a real slot and also the item's primary
                // slot.
                if (!Slots.REAL.contains(line.slot())
                        || !line.slot().equals(Slots.primary(entry.after, entry.wornSlot))) {
                    out.addProperty("slot", line.slot());
                }
                byItem.computeIfAbsent(entry.id, k -> new JsonArray()).add(out);
            }
        }
        return split(byItem, prefix);
    }

    /**
     * Returns the first line that matches, or null.
     */
    private static StatLine find(List<StatLine> lines, StatLine wanted) {
        for (StatLine line : lines) {
            if (line.attribute().equals(wanted.attribute())
                    && line.slot().equals(wanted.slot())
                    && line.modifierId().equals(wanted.modifierId())) {
                return line;
            }
        }
        return null;
    }

    /** Splits a per-item value map into numbered files of about {@link #AS_FILE_LIMIT} characters each. */
    static List<AsFile> split(Map<String, JsonArray> byItem, String prefix) {
        List<AsFile> out = new ArrayList<>();
        JsonObject current = new JsonObject();
        int length = 0;
        for (Map.Entry<String, JsonArray> item : byItem.entrySet()) {
            JsonObject alone = new JsonObject();
            alone.add(item.getKey(), item.getValue());
            // The pretty single-member object minus its "{\n" and "\n}" (4 characters) is the
            // member's length inside a larger object.
            int member = PRETTY.toJson(alone).length() - 4;
            // Each further member costs 2 more characters for ",\n". A file is closed only when it
            // already holds a member, so one item larger than the limit still gets a file of its
            // own. For example, a file at 7900 with a member of 150 gives 8052, over 8000, so a
            // new file starts.
            if (current.size() > 0 && length + member + 2 > AS_FILE_LIMIT) {
                // Files are named prefix_1.json, prefix_2.json and so on, in order.
                out.add(new AsFile(prefix + "_" + (out.size() + 1) + ".json", PRETTY.toJson(current)));
                current = new JsonObject();
            }
            // The first member of a file also counts the 4 brace and newline characters.
            length = current.size() == 0 ? member + 4 : length + member + 2;
            current.add(item.getKey(), item.getValue());
        }
        // Flushes the last file; an empty map gives an empty list.
        if (current.size() > 0) {
            out.add(new AsFile(prefix + "_" + (out.size() + 1) + ".json", PRETTY.toJson(current)));
        }
        return out;
    }

    /**
     * The drafted stat changes as a Markdown table, one row per drafted stat, with the
     * column names and number format supplied by the caller.
     */
    public static String markdown(String title, List<Entry> previewed,
                                  java.util.function.Function<String, String> columnName,
                                  java.util.function.Function<Double, String> number) {
        StringBuilder out = new StringBuilder("# ").append(title)
                .append("\n\n| Item | Stat | Before | After |\n| --- | --- | --- | --- |\n");
        int rows = 0;
        for (Entry entry : previewed) {
            // Entries with no drafted stats or no original give no rows.
            if (entry.drafted.isEmpty() || entry.original == null) {
                continue;
            }
            for (String key : entry.drafted) {
                Stat before = entry.original.stat(key);
                Stat after = entry.stat(key);
                // A '|' in an item name would break the cell, so it is replaced with '/'; an
                // unknown after value shows "?" if the entry has the stat and "none" if it does
                // not.
                out.append("| ").append(entry.name.replace("|", "/"))
                        .append(" | ").append(columnName.apply(key))
                        .append(" | ").append(before.known() ? number.apply(before.value()) : "?")
                        .append(" | ").append(after.known() ? number.apply(after.value())
                                : (entry.has(key) ? "?" : "none"))
                        .append(" |\n");
                rows++;
            }
        }
        // With no rows, a placeholder row keeps the table valid.
        if (rows == 0) {
            out.append("| | No stat changes | | |\n");
        }
        return out.toString();
    }

    private Exchange() {}
}
