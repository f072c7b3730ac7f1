/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.core;

import java.util.List;
import java.util.Optional;
import net.minecraft.tags.TagKey;

/** Either every holder under a tag or a plain list of holders. */
public record HolderSet<T>(Optional<TagKey<T>> unwrapKey, List<Holder<T>> direct) {
    public static <T> HolderSet<T> named(TagKey<T> tag) { return new HolderSet<>(Optional.of(tag), List.of()); }
    @SafeVarargs
    public static <T> HolderSet<T> direct(Holder<T>... holders) { return new HolderSet<>(Optional.empty(), List.of(holders)); }

    public boolean contains(Holder<T> holder) { return unwrapKey.map(holder::is).orElseGet(() -> direct.contains(holder)); }
}
