/* Stand-in for Brigadier's interface of this name (not served by any registry); only what the mod uses. */
package com.mojang.brigadier.arguments;

/** Reads an argument's value from the rest of a typed line; returns how much of it was used. */
public interface ArgumentType<T> {
    record Read<T>(T value, int length) {}

    Read<T> parse(String rest);
}
