/*
 * Turns the gear balancer's keys into on-screen text by looking them up under the "gear_balancer."
 * prefix in the current Minecraft language. When a phrase is missing, it falls back to an
 * attribute's own name or to a tidied machine name. Column names and category lists are kept in
 * two maps. Every cached read calls fresh first, which empties both maps once the active Language
 * instance is not the one they were filled from. Trail lines are split on colons into a key and
 * its arguments before they are translated.
 */
package com.eltelio.gearbalancer.client.ui;

import com.eltelio.gearbalancer.core.Entry;
import com.eltelio.gearbalancer.core.Keys;
import com.eltelio.gearbalancer.core.Marks;
import com.eltelio.gearbalancer.core.Sheet;
import com.eltelio.gearbalancer.scan.Attrs;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.attributes.Attribute;

/** Words for the UI, read from the language file. Cached names are dropped when the language changes. */
final class Words {
    private Words() {}

    /** A single phrase from the language file. */
    static String t(String key, Object... arguments) {
        // Every key is looked up under this prefix, so callers pass only the part after it.
        String full = "gear_balancer." + key;
        // With no arguments, a phrase without '%' comes straight from the language table. Only a
        // phrase with '%' in it goes through a translatable Component, so any format markers in it
        // are handled the game's way.
        if (arguments.length == 0) {
            String fallback = Language.getInstance().getOrDefault(full);
            if (fallback.indexOf('%') < 0) return fallback;
        }
        return Component.translatable(full, arguments).getString();
    }

    /** Whether a key has a translation. */
    static boolean has(String key) {
        return Language.getInstance().has("gear_balancer." + key);
    }

    /**
     * The Language the caches were filled for. It is compared by identity, so any new instance
     * empties them.
     */
    private static Language language;
    private static final Map<String, String> COLUMNS = new HashMap<>();
    private static final Map<String, List<String>> LISTS = new HashMap<>();

    private static void fresh() {
        if (language == Language.getInstance()) return;
        language = Language.getInstance();
        COLUMNS.clear();
        LISTS.clear();
    }

    /** Every item in a category, from the language file rather than the code. */
    static List<String> all(String prefix, List<String> keys) {
        fresh();
        // Cached by prefix alone, so a later call with the same prefix but other keys gets the
        // first list back until the language changes.
        return LISTS.computeIfAbsent(prefix, p -> keys.stream().map(k -> t(p + k)).toList());
    }

    /** A column's name on screen: its phrase in the language file, else the attribute's own name,
     *  else the key tidied into words. */
    static String column(String key) {
        fresh();
        // Each key is worked out once per language, then served from COLUMNS.
        String known = COLUMNS.get(key);
        if (known != null) return known;
        String made = name(key);
        COLUMNS.put(key, made);
        return made;
    }

    private static String name(String key) {
        if (Sheet.isText(key)) return t("column." + key);
        // A trailing '%' marks a percentage column: "foo%" is looked up as "foo" and shown with "
        // %" appended.
        String plain = key.endsWith("%") ? key.substring(0, key.length() - 1) : key;
        String tail = Keys.tail(plain);
        String end = key.endsWith("%") ? " %" : "";
        if (has("stat." + tail)) return t("stat." + tail) + end;
        // The attribute's own translation is used only if the language actually has its
        // description id; otherwise the tail is tidied.
        Identifier id = Attrs.id(plain);
        Attribute attribute = id == null ? null :
            BuiltInRegistries.ATTRIBUTE.getValue(id);
        if (attribute != null && Language.getInstance().has(attribute.getDescriptionId()))
            return I18n.get(attribute.getDescriptionId()) + end;
        return pretty(tail) + end;
    }

    /** A property's name from the language file, else the id tidied into words. */
    static String mark(String mark) {
        return has("mark." + mark) ? t("mark." + mark) : pretty(mark);
    }

    /** An item's properties in the words they go by, joined with commas. */
    static String facts(Entry entry) {
        List<String> facts = Marks.facts(entry.liveMarks);
        if (facts.isEmpty()) return t("mark.nothing");
        return String.join(", ", facts.stream().map(Words::mark).toList());
    }

    /** A kind of item in its own words. */
    static String kind(String kind) {
        return has("kind." + kind) ? t("kind." + kind) : pretty(kind);
    }

    /** A machine name tidied into readable words. */
    static String pretty(String path) {
        // "iron_sword" gives "Iron sword" and "MY-ITEM" gives "My item". A path that is empty
        // after trimming, such as "__", is returned unchanged.
        String value = path.replace('_', ' ').replace('-', ' ').trim();
        return value.isEmpty() ? path
            : Character.toUpperCase(value.charAt(0)) + value.substring(1).toLowerCase(Locale.ROOT);
    }

    /** One trail line, written out. Lines are a key and arguments, joined against the translations. */
    static String why(String step) {
        // "reason:heavy:3" splits into kind "reason" and rest "heavy:3", giving the reason phrase
        // followed by " 3". "bow_draw:20" calls t("why.bow_draw", "20"). An unknown kind returns
        // the step exactly as given.
        int at = step.indexOf(':');
        String kind = at < 0 ? step : step.substring(0, at);
        String rest = at < 0 ? "" : step.substring(at + 1);
        if (kind.equals("reason")) {
            int colon = rest.indexOf(':');
            String reason = colon < 0 ? rest : rest.substring(0, colon);
            String text = has("reason." + reason) ? t("reason." + reason) : pretty(reason);
            return colon < 0 ? text : text + " " + rest.substring(colon + 1);
        }
        return has("why." + kind) ? t("why." + kind, rest) : step;
    }
}
