/*
 * Loads the removal rules once, at construction, into a RemoverRules and turns their tag strings
 * into item tag keys. test then calls an item removed when those rules match, when it has the
 * hidden tag, or when Removal.hidden says so.
 */
package com.eltelio.gearbalancer.scan;

import com.eltelio.gearbalancer.Common;
import com.eltelio.gearbalancer.Platform;
import com.eltelio.gearbalancer.core.RemoverRules;
import com.eltelio.gearbalancer.rules.Removal;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Decides whether an item counts as removed: by the Reliable Remover rule files, by the
 * hidden-from-recipe-viewers tag, or by a removal rule.
 */
public final class Removed {
    /** Items hidden from recipe viewers. */
    private static final TagKey<Item> HIDDEN =
            TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("c", "hidden_from_recipe_viewers"));

    /**
     * One RemoverRules collects the blacklist and every rule file, and its problems list keeps
     * growing across files.
     */
    private final RemoverRules remover = new RemoverRules();
    /**
     * Only tag strings that parse as identifiers get an entry here.
     */
    private final Map<String, TagKey<Item>> tags = new HashMap<>();

    public Removed() {
        // The config folder comes from the platform.
        this(Platform.get().configFolder());
    }

    /** Reads the remover blacklist and the rule files from the given config folder. */
    public Removed(Path config) {
        // The blacklist file is read first, then the .json rule files in sorted path order, so the
        // load order stays the same from run to run.
        read(config.resolve("reliable_remover.json"), remover::blacklist);
        Path folder = config.resolve("reliable_remover");
        if (Files.isDirectory(folder)) {
            try (Stream<Path> files = Files.list(folder)) {
                files.filter(file -> file.getFileName().toString().endsWith(".json"))
                        .sorted().forEach(file -> read(file, remover::rules));
            } catch (IOException broken) {
                Common.LOGGER.warn("Could not list {}", folder, broken);
            }
        }
        for (String tag : remover.tags()) {
            Identifier id = Identifier.tryParse(tag);
            // Unparseable tag strings are skipped, so a rule naming one never matches any stack.
            if (id != null) tags.put(tag, TagKey.create(Registries.ITEM, id));
        }
    }

    /** A broken rules file is logged and skipped; the problems it reports are logged too. */
    private void read(Path file, Consumer<String> into) {
        // The problem count is taken first so that only problems raised by this file are logged.
        int before = remover.problems().size();
        try {
            into.accept(Common.read(file));
        } catch (RuntimeException broken) {
            Common.LOGGER.warn("Could not read {}", file, broken);
        }
        // The sublist runs from the earlier count to the current size, which covers just the new
        // problems.
        for (String problem : remover.problems().subList(before, remover.problems().size())) {
            Common.LOGGER.warn("Gear Balancer rules: {} warning: {}", file, problem);
        }
    }

    /** True when the item is removed by any of the sources. */
    public boolean test(String id, ItemStack stack) {
        // A tag missing from the map tests false, so an unparsed tag never marks an item removed.
        return remover.test(id, tag -> {
            TagKey<Item> key = tags.get(tag);
            return key != null && stack.is(key);
        }) || stack.is(HIDDEN) || Removal.hidden(stack.getItem());
    }
}
