/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.core.component;

/** A kind of value an item or stack carries; compared by identity. */
public final class DataComponentType<T> {
    private final String name;
    public DataComponentType(String name) { this.name = name; }
    @Override public String toString() { return name; }
}
