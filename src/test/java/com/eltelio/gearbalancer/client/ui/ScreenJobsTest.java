package com.eltelio.gearbalancer.client.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.eltelio.gearbalancer.client.Catalog;
import com.eltelio.gearbalancer.example.FabricClientGame;
import com.eltelio.gearbalancer.example.FabricServer;
import net.minecraft.client.input.KeyEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The balance screen's jobs, opened by the client command on a player's client and driven by keys and clicks. */
class ScreenJobsTest {
    static final int CONTROL = 0x40;
    static final String SWORD = """
        {"id": "sword", "select": {"items": ["minecraft:iron_sword"]}, "change": {"attribute": "minecraft:generic.attack_damage", "op": "set_shown", "value": 10}}""";
    FabricServer host;
    FabricClientGame client;
    BalanceScreen screen;

    @BeforeEach
    void open() throws Exception {
        host = new FabricServer(SWORD);
        client = new FabricClientGame(host, "Player", 0);
        client.type("gearbalancer");
        screen = (BalanceScreen) FabricClientGame.GAME.gui.screen();
        for (int tick = 0; tick < 40 && Catalog.get().state() != Catalog.State.READY; tick++) {
            client.tick(1);
            client.frame(0, 0);
        }
    }

    @AfterEach
    void close() {
        client.leave();
        host.stop();
    }

    private void key(int key, int modifiers) {
        assertTrue(screen.keyPressed(new KeyEvent(key, 0, modifiers)));
        client.frame(0, 0);
    }

    @Test
    void theTableListsTheScannedWeaponsWithTheRulesAppliedAndCopiesThemAsCsv() {
        var drawn = client.frame(0, 0).texts;
        assertTrue(drawn.contains("10"), drawn.toString());
        key(6, CONTROL);
        String csv = FabricClientGame.GAME.keyboardHandler.getClipboard();
        assertTrue(csv.lines().anyMatch(line -> line.contains("iron_sword") && line.contains(",10,")), csv);
    }
}
