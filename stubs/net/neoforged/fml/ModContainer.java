/* Stand-in for FML's class of this name (not served by any registry); only what the mod uses. */
package net.neoforged.fml;

import java.util.HashMap;
import java.util.Map;

/** A loaded mod and the extension points it registered, such as its config screen. */
public class ModContainer {
    private final Map<Class<?>, Object> extensions = new HashMap<>();

    public <T> void registerExtensionPoint(Class<T> point, T extension) { extensions.put(point, extension); }
    public <T> T getExtensionPoint(Class<T> point) { return point.cast(extensions.get(point)); }
}
