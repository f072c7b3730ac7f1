/* Stand-in for the guns mod's (top.ribs.scguns) class of this name (not served by any registry); only what Gear Balancer uses. */
package top.ribs.scguns.common;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

/** The guns the server loaded, by id; null until a run makes one. */
public class NetworkGunManager {
    private static NetworkGunManager instance;
    private final Map<Identifier, Gun> guns = new LinkedHashMap<>();

    public static NetworkGunManager get() { return instance; }
    public static void set(NetworkGunManager manager) { instance = manager; }

    public Map<Identifier, Gun> getRegisteredGuns() { return guns; }
}
