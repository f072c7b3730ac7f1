/* Stand-in for Fabric API's class of this name (not served by any registry); only what the mod uses. */
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.core.RegistryAccess;

public final class CommonLifecycleEvents {
    public static final Event<TagsLoaded> TAGS_LOADED = new Event<>(all -> (registries, client) -> all.forEach(each -> each.onTagsLoaded(registries, client)));

    public interface TagsLoaded { void onTagsLoaded(RegistryAccess registries, boolean client); }
}
