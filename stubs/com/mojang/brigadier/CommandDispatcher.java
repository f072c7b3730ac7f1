/* Stand-in for Brigadier's class of this name (not served by any registry); only what the mod uses. */
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Registered command trees; a typed line is split into words and walked down the tree the source may use. */
public class CommandDispatcher<S> {
    private final Map<String, LiteralArgumentBuilder<S>> roots = new LinkedHashMap<>();

    public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) {
        LiteralArgumentBuilder<S> old = roots.get(command.getLiteral());
        if (old == null) roots.put(command.getLiteral(), command);
        else command.getChildren().forEach(old::then);
        return command;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        String line = input.startsWith("/") ? input.substring(1) : input;
        List<LiteralArgumentBuilder<S>> options = List.copyOf(roots.values());
        LiteralArgumentBuilder<S> node = null;
        for (String word : line.trim().split("\\s+")) {
            node = options.stream().filter(each -> each.getLiteral().equals(word) && each.getRequirement().test(source)).findFirst()
                .orElseThrow(() -> new CommandSyntaxException("Unknown or incomplete command: " + input));
            options = node.getChildren();
        }
        if (node == null || node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        return node.getCommand().run(new CommandContext<>(source, input));
    }
}
