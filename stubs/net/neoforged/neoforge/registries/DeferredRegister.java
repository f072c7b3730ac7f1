/* Stand-in for NeoForge's class of this name (not served by any registry); only what the mod uses. */
package net.neoforged.neoforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.IEventBus;

/** Entries a mod names ahead of time under its namespace, put into their registry when the mod bus registers. */
public class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final String namespace;
    private final Map<Identifier, Supplier<? extends T>> entries = new LinkedHashMap<>();

    private DeferredRegister(ResourceKey<? extends Registry<T>> key, String namespace) {
        this.key = key;
        this.namespace = namespace;
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> key, String namespace) { return new DeferredRegister<>(key, namespace); }

    public void register(String name, Supplier<? extends T> entry) { entries.put(Identifier.fromNamespaceAndPath(namespace, name), entry); }

    /** Registers the entries; the only registry a mod fills here is NeoForge's loot modifier codecs. */
    @SuppressWarnings("unchecked")
    public void register(IEventBus bus) {
        if (!key.equals(NeoForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS)) throw new IllegalArgumentException("No registry " + key.identifier());
        Registry<T> registry = (Registry<T>) (Registry<?>) NeoForgeRegistries.GLOBAL_LOOT_MODIFIER_SERIALIZERS;
        entries.forEach((id, entry) -> Registry.register(registry, id, entry.get()));
    }
}
