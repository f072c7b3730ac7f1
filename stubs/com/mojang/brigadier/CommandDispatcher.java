/* Stand-in for Brigadier's class of this name (not served by any registry); only what the mod uses. */
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Registered command trees; a typed line is split into words and walked down the tree the source may use; an argument node reads its value from the rest of the line. */
public class CommandDispatcher<S> {
    private final Map<String, LiteralArgumentBuilder<S>> roots = new LinkedHashMap<>();

    public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) {
        LiteralArgumentBuilder<S> old = roots.get(command.getLiteral());
        if (old == null) roots.put(command.getLiteral(), command);
        else command.getChildren().forEach(old::then);
        return command;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        // One leading slash is dropped here, which Brigadier's own dispatcher does not do.
        String line = (input.startsWith("/") ? input.substring(1) : input).trim();
        List<LiteralArgumentBuilder<S>> options = List.copyOf(roots.values());
        LiteralArgumentBuilder<S> node = null;
        Map<String, Object> arguments = new HashMap<>();
        Matcher words = Pattern.compile("\\S+").matcher(line);
        int at = 0;
        while (at < line.length() && words.find(at)) {
            String word = words.group();
            String rest = line.substring(words.start());
            LiteralArgumentBuilder<S> next = null;
            // The first usable child in registration order wins, argument or literal; Brigadier
            // instead takes a literal matching the word ahead of any argument node.
            for (LiteralArgumentBuilder<S> each : options) {
                if (!each.getRequirement().test(source)) continue;
                if (each instanceof RequiredArgumentBuilder<S, ?> argument) {
                    var read = argument.getType().parse(rest);
                    arguments.put(each.getLiteral(), read.value());
                    at = words.start() + read.length();
                } else if (each.getLiteral().equals(word)) {
                    at = words.end();
                } else continue;
                next = each;
                break;
            }
            if (next == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
            node = next;
            options = node.getChildren();
        }
        if (node == null || node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        return node.getCommand().run(new CommandContext<>(source, input, arguments));
    }
}
