/* Stand-in for DataFixerUpper's interface of this name (not served by any registry); only what the mod uses. */
package com.mojang.serialization;

/** Turns values into a format's data and back. */
public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value);
    <T> DataResult<A> parse(DynamicOps<T> ops, T input);
}
