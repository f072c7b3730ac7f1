/* Stand-in for DataFixerUpper's type of this name (not served by any registry); only what the mod uses. */
package com.mojang.serialization;

/** A data format a codec reads and writes. */
public interface DynamicOps<T> {}
