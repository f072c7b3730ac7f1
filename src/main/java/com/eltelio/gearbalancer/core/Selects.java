/*
 * Turns a rule's selector JSON into a Rules.Select, recording problems as it goes. A problem
 * recorded with true ends the read with null; unknown keys are recorded with false and reading
 * continues. Singular and plural key pairs merge into one set, and `except` is read recursively as
 * a nested selector. A final check rejects selectors that mix items with mobs, blocks or recipes.
 */
package com.eltelio.gearbalancer.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Reading a rule's selector object. A key the loader does not know is
 * reported as a warning and ignored.
 */
final class Selects {

    private Selects() {}

    /** The selector keys a script may use. */
    private static final Set<String> KEYS = Set.of(
        "items", "item", "mod", "mods", "tag", "tags", "regex", "except",
        "kind", "kinds", "component", "components", "enchanted", "stack_component",
        "entities", "entity", "category", "hostile",
        "blocks", "block", "recipes", "recipe", "recipe_type", "result", "ingredient");

    /** A where clause from its object form. Null marks the mistake as reported. */
    static Rules.Select read(String file, int line, String where, JsonObject object,
                             List<Rules.Problem> problems) {
        Pattern pattern = null;
        // An empty result means no regex. The pattern is compiled once here, so an invalid one
        // stops the read before any other key is checked.
        String raw = Rules.text(object, "regex");
        if (!raw.isEmpty()) {
            try {
                pattern = Pattern.compile(raw);
            } catch (PatternSyntaxException e) {
                problems.add(new Rules.Problem(file, line, where + "regex is not valid: " + e.getDescription(), true));
                return null;
            }
        }
        Rules.Select except = null;
        // Only an object form of `except` is read; any other form is silently dropped, since
        // `except` is a known key. A nested problem carries the same file, line and prefix.
        if (object.has("except") && object.get("except").isJsonObject()) {
            except = read(file, line, where, object.getAsJsonObject("except"), problems);
            if (except == null) return null;
        }
        List<String> tags = new ArrayList<>();
        for (String tag : strings(object, "tag", "tags")) {
            // A leading "#" is stripped: "#minecraft:swords" becomes "minecraft:swords".
            tags.add(tag.startsWith("#") ? tag.substring(1) : tag);
        }

        // Unknown keys are reported only once regex and except have passed.
        for (String key : object.keySet()) {
            if (!KEYS.contains(key)) {
                problems.add(new Rules.Problem(file, line, where + "unknown selector \"" + key + "\" was ignored", false));
            }
        }
        // The first unknown kind stops the read; the message lists every known kind.
        List<String> kinds = strings(object, "kind", "kinds");
        for (String kind : kinds) {
            if (!Rules.KINDS.contains(kind)) {
                problems.add(new Rules.Problem(file, line, where + "unknown kind \"" + kind
                    + "\". Known: " + String.join(", ", Rules.KINDS), true));
                return null;
            }
        }
        List<String> categories = strings(object, "category");
        for (String category : categories) {
            if (!Rules.CATEGORIES.contains(category)) {
                problems.add(new Rules.Problem(file, line, where + "unknown category \"" + category
                    + "\". Known: " + String.join(", ", Rules.CATEGORIES), true));
                return null;
            }
        }
        // Arguments follow the component order of Rules.Select; set removes duplicates while
        // keeping first-seen order.
        Rules.Select made = new Rules.Select(
            set(strings(object, "items", "item")),
            set(strings(object, "mod", "mods")),
            set(tags),
            pattern,
            set(kinds),
            set(strings(object, "component", "components")),
            flag(object, "enchanted"),
            set(strings(object, "stack_component")),
            except,
            set(strings(object, "entities", "entity")),
            set(categories),
            flag(object, "hostile"),
            set(strings(object, "blocks", "block")),
            set(strings(object, "recipes", "recipe")),
            set(strings(object, "recipe_type")),
            set(strings(object, "result")),
            set(strings(object, "ingredient")));

        // Mods, tags and regex are not counted toward a group, so they combine with any of them.
        // Items together with entities count as 2 groups and are rejected.
        boolean item = !made.items().isEmpty() || !made.kinds().isEmpty() || !made.components().isEmpty()
            || made.enchanted() != null || !made.stackComponents().isEmpty();
        int groups = (made.mob() ? 1 : 0) + (made.block() ? 1 : 0) + (made.recipe() ? 1 : 0) + (item ? 1 : 0);
        if (groups > 1) {
            problems.add(new Rules.Problem(file, line, where
                + "a rule selects one of items, mobs, blocks or recipes", true));
            return null;
        }
        return made;
    }

    private static Boolean flag(JsonObject object, String key) {
        // Absent or non-primitive gives null, which leaves the flag unset rather than false.
        return object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsBoolean() : null;
    }

    private static java.util.Set<String> set(List<String> values) {
        return Collections.unmodifiableSet(new LinkedHashSet<>(values));
    }

    /** A value that is one string or an array of them, under any of the keys. */
    private static List<String> strings(JsonObject object, String... keys) {
        // Values under every given key are collected in key order. Non-primitive array elements
        // are skipped, and blanks are dropped after trimming, so {"item":"a","items":["b"," "]}
        // read as items, item gives [b, a].
        List<String> out = new ArrayList<>();
        for (String key : keys) {
            JsonElement value = object.get(key);
            if (value == null) continue;
            if (value.isJsonArray()) {
                for (JsonElement each : value.getAsJsonArray()) {
                    if (each.isJsonPrimitive()) out.add(each.getAsString().trim());
                }
            } else if (value.isJsonPrimitive()) {
                out.add(value.getAsString().trim());
            }
        }
        out.removeIf(String::isEmpty);
        return out;
    }
}
