package com.eltelio.gearbalancer.client.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.eltelio.gearbalancer.Common;
import com.eltelio.gearbalancer.Platform;
import com.eltelio.gearbalancer.client.Catalog;
import com.eltelio.gearbalancer.client.ClientHooks;
import com.eltelio.gearbalancer.client.check.CheckResultScreen;
import com.eltelio.gearbalancer.core.Draft;
import com.eltelio.gearbalancer.core.Entry;
import com.eltelio.gearbalancer.fabric.ModMenuEntry;
import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.minecraft.client.gui.components.SpriteIconButton;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.network.chat.Component;
import com.eltelio.gearbalancer.example.FabricClientGame;
import com.eltelio.gearbalancer.example.FabricServer;
import java.nio.file.Files;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The balance screen's jobs, opened by the client command on a player's client and driven by keys and clicks. */
class ScreenJobsTest {
    static final int CONTROL = 0x40;
    static final String SWORD = """
        {"id": "sword", "select": {"items": ["minecraft:iron_sword"]}, "change": {"attribute": "minecraft:generic.attack_damage", "op": "set_shown", "value": 10}},
        {"id": "tip", "select": {"items": ["minecraft:iron_sword"]}, "change": {"field": "tooltip", "op": "add", "text": "Balanced"}}""";
    FabricServer host;
    FabricClientGame client;
    BalanceScreen screen;

    /** The player joins the server and opens the screen with the client command; the screen scans. */
    void open(int level) throws Exception {
        host = new FabricServer(SWORD);
        client = new FabricClientGame(host, "Player", level);
        client.type("gearbalancer");
        screen = (BalanceScreen) FabricClientGame.GAME.gui.screen();
        for (int tick = 0; tick < 40 && Catalog.get().state() != Catalog.State.READY; tick++) {
            client.tick(1);
            client.frame(0, 0);
        }
    }

    @AfterEach
    void close() {
        // The screen's prefs are one shared instance: each test starts on the weapons table.
        screen.prefs.tab = "weapons";
        screen.prefs.charts.clear();
        client.leave();
        host.stop();
    }

    private void click(String id, boolean twice) {
        client.frame(0, 0);
        int[] at = screen.kit.spot(id::equals);
        assertNotNull(at, id);
        var press = new MouseButtonEvent(at[0], at[1], new MouseButtonInfo(0, 0));
        screen.mouseClicked(press, false);
        if (twice) screen.mouseClicked(press, true);
        client.frame(0, 0);
    }

    private void key(int key, int modifiers) {
        assertTrue(screen.keyPressed(new KeyEvent(key, 0, modifiers)));
        client.frame(0, 0);
    }

    @Test
    void anOperatorEditsACellAndSavesItAndTheServerAppliesTheRule() throws Exception {
        open(4);
        screen.edits.toggle();
        click("cell:minecraft:iron_sword minecraft:generic.attack_damage", false);
        for (char typed : "12".toCharArray()) {
            screen.charTyped(new CharacterEvent(typed, 0));
            client.frame(0, 0);
        }
        key(40, 0);
        screen.popup(new EditDialogs.Diff(screen, screen.drafts.changes()));
        key(40, 0);
        client.tick(5);
        try {
            assertEquals(11, Platform.get().finalModifiers(new ItemStack(FabricServer.SWORD)).modifiers().get(0).modifier().amount(), 1e-9);
            assertTrue(Common.read(Common.config().resolve("rules/editor.json")).contains("12"));
            assertTrue(client.frame(0, 0).texts.contains("12"));
            // A drafted mob rule previews as the game computes it: base 30, plus 30 × 0.5.
            screen.drafts.draft().putAll(List.of(Draft.mobRule("b", List.of("minecraft:creeper"), "minecraft:generic.max_health", "set_base", 30),
                    Draft.mobRule("m", List.of("minecraft:creeper"), "minecraft:generic.max_health", "multiply_base", 0.5)));
            Entry creeper = new Entry();
            creeper.id = "minecraft:creeper";
            creeper.liveKinds.add("mob");
            creeper.plain.put("minecraft:generic.max_health", 20.0);
            assertEquals(45, screen.drafts.rows(List.of(creeper)).get(0).plain.get("minecraft:generic.max_health"), 1e-9);
            screen.drafts.draft().discard();
        } finally {
            Files.delete(Common.config().resolve("rules/editor.json"));
        }
    }

    @Test
    void theTableListsTheScannedWeaponsWithTheRulesAppliedAndCopiesThemAsCsv() throws Exception {
        open(0);
        var drawn = client.frame(0, 0).texts;
        assertTrue(drawn.contains("10"), drawn.toString());
        key(6, CONTROL);
        String csv = FabricClientGame.GAME.keyboardHandler.getClipboard();
        assertTrue(csv.lines().anyMatch(line -> line.contains("iron_sword") && line.contains(",10,")), csv);
        // A click in the search box puts the caret under the pointer: 11 characters in.
        for (char typed : "abcdefghijklmnopqrstuvwxyz".toCharArray()) screen.charTyped(new CharacterEvent(typed, 0));
        click("search", false);
        screen.charTyped(new CharacterEvent('_', 0));
        assertEquals(11, screen.search().indexOf('_'));
    }

    @Test
    void theChartsRankTheWeaponsAndPlotTheToolsAndMarkedRowsCompareSideBySide() throws Exception {
        open(0);
        screen.prefs.charts.add("weapons");
        var ranked = client.frame(0, 0).texts;
        assertEquals("1", ranked.get(ranked.indexOf("~16") - 2), ranked.toString());
        screen.prefs.tab = "tools";
        screen.prefs.charts.add("tools");
        screen.changed();
        assertTrue(client.frame(0, 0).texts.stream().anyMatch(text -> text.startsWith("Durability")));

        screen.prefs.tab = "all";
        screen.changed();
        client.frame(0, 0);
        key(4, CONTROL);
        key(8, CONTROL);
        var compared = client.frame(0, 0).texts;
        assertTrue(compared.contains("Mining stone") && compared.contains("Ranged damage"), compared.toString());
    }

    @Test
    void theKeyThePauseMenuButtonAndModMenuOpenTheScreenAndRulesRewriteTooltips() throws Exception {
        open(0);
        screen.keyPressed(new KeyEvent(41, 0, 0));
        assertNull(FabricClientGame.GAME.gui.screen());
        ClientHooks.OPEN.setKey(10);
        ClientHooks.OPEN.click();
        client.tick(1);
        assertInstanceOf(BalanceScreen.class, FabricClientGame.GAME.gui.screen());

        PauseScreen pause = new PauseScreen();
        FabricClientGame.GAME.gui.setScreen(pause);
        SpriteIconButton button = (SpriteIconButton) pause.children().stream().filter(SpriteIconButton.class::isInstance).findFirst().orElseThrow();
        button.onPress();
        FabricClientGame.GAME.gui.screen().keyPressed(new KeyEvent(41, 0, 0));
        assertSame(pause, FabricClientGame.GAME.gui.screen());
        assertInstanceOf(BalanceScreen.class, new ModMenuEntry().getModConfigScreenFactory().create(pause));

        List<Component> lines = new ArrayList<>(List.of(Component.literal("Iron Sword"), Component.literal("When in Main Hand:")));
        ItemTooltipCallback.EVENT.invoker().getTooltip(new ItemStack(FabricServer.SWORD), null, null, lines);
        assertEquals("Balanced", lines.get(lines.size() - 1).getString());
    }

    @Test
    void thePlayerCheckRunsInANewWorldAndReports() throws Exception {
        open(0);
        screen.askCheck();
        key(40, 0);
        for (int tick = 0; tick < 3000 && !(FabricClientGame.GAME.gui.screen() instanceof CheckResultScreen); tick++) client.tick(1);
        assertTrue(client.frame(0, 0).texts.stream().anyMatch(text -> text.matches("Checked \\d+ items\\.")));
        assertTrue(Common.read(Common.data().resolve("worn.json")).contains("\"result\":\"match\""));
        try (var worlds = Files.list(FabricServer.GAME.resolve("saves"))) {
            assertEquals(0, worlds.count());
        }
    }
}
