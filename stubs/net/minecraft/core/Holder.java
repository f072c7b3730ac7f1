/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.core;

import java.util.HashSet;
import java.util.Optional;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.resources.ResourceKey;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();
    boolean is(TagKey<T> tag);
    Stream<TagKey<T>> tags();
    String getRegisteredName();
    Optional<ResourceKey<T>> unwrapKey();

    /**
     * Gives a Reference with no id, so getRegisteredName gives "[unregistered]" and unwrapKey is
     * empty. Minecraft instead gives a separate direct holder, whose is(tag) is always false.
     */
    static <T> Holder<T> direct(T value) { return new Reference<>(null, value); }

    /** A registered value with its id and tags. */
    final class Reference<T> implements Holder<T> {
        private final Identifier id;
        private final T value;
        final Set<TagKey<T>> tags = new HashSet<>();
        public Reference(Identifier id, T value) { this.id = id; this.value = value; }
        public T value() { return value; }
        public boolean is(TagKey<T> tag) { return tags.contains(tag); }
        public Stream<TagKey<T>> tags() { return tags.stream(); }
        public Identifier id() { return id; }
        public String getRegisteredName() { return id == null ? "[unregistered]" : id.toString(); }
        public Optional<ResourceKey<T>> unwrapKey() { return Optional.ofNullable(id).map(each -> new ResourceKey<>(null, each)); }
        private DataComponentMap components;
        public void bindComponents(DataComponentMap components) { this.components = components; }
        /**
         * Gives null before bindComponents has run, where Minecraft's Holder.Reference throws
         * IllegalStateException.
         */
        public DataComponentMap components() { return components; }
    }
}
