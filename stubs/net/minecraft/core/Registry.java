/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.core;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/** Holds what a run registers, by id, in registration order. */
public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new java.util.IdentityHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    /**
     * Putting a second value under an id already used silently replaces the earlier holder in
     * byId, and nothing freezes the registry. Minecraft's registry throws on a duplicate key or
     * once it is frozen.
     */
    public static <T> T register(Registry<? super T> registry, Identifier id, T value) {
        @SuppressWarnings("unchecked") Registry<Object> raw = (Registry<Object>) registry;
        Holder.Reference<Object> holder = new Holder.Reference<>(id, value);
        raw.byId.put(id, holder);
        raw.byValue.put(value, holder);
        return value;
    }

    /** Puts a registered value under a tag. */
    public void tag(T value, TagKey<T> tag) { byValue.get(value).tags.add(tag); }

    public Identifier getKey(T value) { Holder.Reference<T> holder = byValue.get(value); return holder == null ? null : holder.id(); }
    public java.util.Set<Identifier> keySet() { return java.util.Collections.unmodifiableSet(byId.keySet()); }
    public boolean containsKey(Identifier id) { return byId.containsKey(id); }
    public Optional<T> getOptional(Identifier id) { return Optional.ofNullable(byId.get(id)).map(Holder::value); }
    public T getValue(Identifier id) { Holder.Reference<T> holder = byId.get(id); return holder == null ? null : holder.value(); }
    public Optional<Holder.Reference<T>> get(ResourceKey<T> key) { return Optional.ofNullable(byId.get(key.identifier())); }
    /**
     * A missing key throws NoSuchElementException from Optional.orElseThrow, where Minecraft
     * throws IllegalStateException naming the missing element.
     */
    public Holder.Reference<T> getOrThrow(ResourceKey<T> key) { return get(key).orElseThrow(); }
    public Optional<Holder.Reference<T>> get(Identifier id) { return Optional.ofNullable(byId.get(id)); }
    public Holder.Reference<T> wrapAsHolder(T value) { return byValue.get(value); }
    public ResourceKey<? extends Registry<T>> key() { return key; }
    public java.util.stream.Stream<Holder.Reference<T>> listElements() { return byId.values().stream(); }
    public Iterator<T> iterator() { return byId.values().stream().map(Holder::value).iterator(); }
}
