/* Stand-in for Brigadier's class of this name (not served by any registry); only what the mod uses. */
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

/** A text argument; the greedy kind takes the whole rest of the line. */
public final class StringArgumentType implements ArgumentType<String> {
    private StringArgumentType() {}

    public static StringArgumentType greedyString() { return new StringArgumentType(); }
    public static String getString(CommandContext<?> context, String name) { return context.getArgument(name, String.class); }

    @Override public Read<String> parse(String rest) { return new Read<>(rest, rest.length()); }
}
