/* Stand-in for DataFixerUpper's class of this name (not served by any registry); only what the mod uses. */
package com.mojang.serialization;

/** A value, or the message of why there is none. */
public record DataResult<R>(R value, String error) {
    public static <R> DataResult<R> success(R value) { return new DataResult<>(value, null); }
    public static <R> DataResult<R> error(String message) { return new DataResult<>(null, message); }

    public R getOrThrow() {
        if (error != null) throw new IllegalStateException(error);
        return value;
    }
}
