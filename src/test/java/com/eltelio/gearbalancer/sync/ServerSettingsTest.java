/*
 * Checks that loading server settings with an empty config folder writes a server.json under
 * gear_balancer and reports editing on, and that once that file holds unparsable JSON the next
 * load reports editing off.
 */
package com.eltelio.gearbalancer.sync;

import static org.junit.jupiter.api.Assertions.*;

import com.eltelio.gearbalancer.Common;
import com.eltelio.gearbalancer.Platform;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Server start reads config/gear_balancer/server.json, writing the defaults when it is missing. */
class ServerSettingsTest {
    @Test
    void writesDefaultsThenTurnsEditingOffForABrokenFile(@TempDir Path dir) throws Exception {
        Platform before = Platform.get();
        // The proxy answers configFolder with the temp dir, mods with an empty map and every other
        // Platform method with null.
        Platform.set((Platform) java.lang.reflect.Proxy.newProxyInstance(Platform.class.getClassLoader(), new Class<?>[] {Platform.class},
                (proxy, method, args) -> method.getName().equals("configFolder") ? dir : method.getName().equals("mods") ? Map.of() : null));
        assertTrue(ServerSettings.load().editing);
        assertTrue(Files.exists(dir.resolve("gear_balancer/server.json")));
        Common.write(dir.resolve("gear_balancer/server.json"), "{ broken");
        assertFalse(ServerSettings.load().editing);
        Platform.set(before);
    }
}
