package com.eltelio.gearbalancer.client;

import static org.junit.jupiter.api.Assertions.*;

import com.eltelio.gearbalancer.Common;
import com.eltelio.gearbalancer.example.FabricClientGame;
import com.eltelio.gearbalancer.example.FabricServer;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;

/** Each client job, started as the Fabric loader starts the client and a player joins a server. */
class ClientJobsTest {
    static final String SWORD = """
        {"id": "sword", "select": {"items": ["minecraft:iron_sword"]}, "change": {"attribute": "minecraft:generic.attack_damage", "op": "set_shown", "value": 10}}""";

    @Test
    void aJoiningPlayerFetchesTheServersRulesAndCachesThem() throws Exception {
        FabricServer host = new FabricServer(SWORD);
        FabricClientGame client = new FabricClientGame(host, "Player", 0);
        try {
            client.tick(5);
            assertTrue(SyncClient.files().values().stream().anyMatch(text -> text.contains("iron_sword")), SyncClient.files().toString());
            assertFalse(SyncClient.canEdit());
            try (var cached = Files.list(Common.data().resolve("sync-cache"))) {
                assertEquals(1, cached.count());
            }
        } finally {
            client.leave();
            host.stop();
        }
        assertTrue(SyncClient.files().isEmpty());
    }
}
