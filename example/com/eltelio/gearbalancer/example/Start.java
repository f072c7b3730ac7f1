/* The start example: the host's part in a run, played on the stand-ins, printing what the mod did. */
package com.eltelio.gearbalancer.example;

import com.eltelio.gearbalancer.Common;
import com.eltelio.gearbalancer.Platform;
import com.eltelio.gearbalancer.client.Catalog;
import com.eltelio.gearbalancer.client.SyncClient;
import com.eltelio.gearbalancer.neo.GearBalancerNeo;
import com.eltelio.gearbalancer.sync.Payloads;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import java.util.List;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.permissions.PermissionSet;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import java.nio.file.Files;
import java.util.stream.Stream;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;

/** Loads the mod as Fabric does, starts a server with a rule file, has an operator join and play a little. */
public final class Start {
    public static void main(String[] args) throws Exception {
        // Reading FabricServer.GAME runs FabricServer's static block first, so the mod is already
        // initialised when this file is written. The file is still in place before the server's
        // start events in the constructor below.
        Common.write(FabricServer.GAME.resolve("config/gear_balancer/server.json"), "{\"allow_world_changes\": true}");
        // Each rule picks something FabricServer registers: the sword, the creeper, the stone
        // block or the pickaxe. Every later step therefore has a target.
        FabricServer host = new FabricServer("""
            {"id": "sword", "select": {"items": ["minecraft:iron_sword"]}, "change": {"attribute": "minecraft:generic.attack_damage", "op": "set_shown", "value": 10}},
            {"id": "creeper", "select": {"entity": ["minecraft:creeper"]}, "change": {"attribute": "minecraft:generic.max_health", "op": "scale_base", "value": 2}},
            {"id": "stone", "select": {"blocks": ["minecraft:stone"]}, "change": {"field": "placed", "op": "replace", "block": "minecraft:dirt"}},
            {"id": "pickaxe", "select": {"items": ["minecraft:iron_pickaxe"]}, "change": {"field": "removal", "op": "remove", "purge": true}}""");
        System.out.println("Game folder: " + FabricServer.GAME);
        // Shows the sword's final modifiers as the platform reports them once the rules are
        // loaded. The registered base values are +5 damage and −2.4 speed.
        Platform.get().finalModifiers(new ItemStack(FabricServer.SWORD)).modifiers().forEach(entry -> System.out.println("Iron sword modifier: "
            + BuiltInRegistries.ATTRIBUTE.getKey(entry.attribute().value()) + " " + entry.modifier().operation() + " " + entry.modifier().amount()));

        // The operator's connection keeps everything sent to it in its sent list, starting with
        // what the mod sends on join.
        ServerPlayer operator = host.join("Operator", 4);
        System.out.println("Sent to Operator on join: " + operator.connection.sent);
        // Both answers are collected in said and printed together after the second command.
        host.type("gearbalancer reload", 4);
        host.type("gearbalancer links", 4);
        host.said.forEach(line -> System.out.println("/gearbalancer said: " + line));

        // The pickaxe goes into the first slot. The check after 100 ticks shows whether the
        // removal rule with purge emptied that slot.
        operator.getInventory().setItem(0, new ItemStack(FabricServer.PICKAXE));
        host.tick(100);
        System.out.println("Operator's first slot after 100 ticks: " + (operator.getInventory().getItem(0).isEmpty() ? "empty" : "still there"));

        Creeper creeper = new Creeper(FabricServer.CREEPER, host.server.overworld());
        // ENTITY_LOAD is fired by hand, since nothing here adds the creeper to a world.
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(creeper, host.server.overworld());
        System.out.println("A joining creeper's health: " + creeper.getHealth() + " of " + creeper.getMaxHealth());

        LevelChunk chunk = new LevelChunk(new ChunkPos(0, 0), -4, 24);
        // A single stone block is set at (1, 64, 1) before CHUNK_LOAD fires, so the replace rule
        // has something to find.
        chunk.setBlockState(new BlockPos(1, 64, 1), Blocks.STONE.defaultBlockState(), 0);
        ServerChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(host.server.overworld(), chunk, false);
        System.out.println("Placed stone after the chunk loads: " + BuiltInRegistries.BLOCK.getKey(chunk.getBlockState(new BlockPos(1, 64, 1)).getBlock()));

        // Last, since client and server share one engine here and leaving clears the client's synced rules.
        FabricClientGame client = new FabricClientGame(host, "Player", 4);
        // In each tick the host ticks and its packets are handed to the client, so five ticks let
        // the sync reach the client.
        client.tick(5);
        System.out.println("Rule files the player's client received: " + SyncClient.files().keySet());
        // The client command opens the balance screen.
        client.type("gearbalancer");
        // Draws a frame on every tick until the catalog is READY. The 40-tick cap keeps a scan
        // that never finishes from holding the run.
        for (int tick = 0; tick < 40 && Catalog.get().state() != Catalog.State.READY; tick++) {
            client.tick(1);
            client.frame(0, 0);
        }
        System.out.println("The balance screen the player opened with /gearbalancer shows: " + client.frame(0, 0).texts);
        // The player clicks and types through the screen as a player would.
        client.click("All", false);
        // Keys are SDL scancodes: 40 Enter, 41 Escape, 42 Backspace, 4 A and 8 E. The letters
        // typed go to the search box when no field has focus, and then Escape is pressed.
        client.typeAndPress("iron", 41, 0);
        System.out.println("Searched for iron: " + client.frame(0, 0).texts);
        client.click("iron", false);
        // 0x40 lies inside the 0xC0 mask the screen reads as control, so this is Ctrl+A. It marks
        // every shown row.
        client.typeAndPress("", 4, 0x40);
        client.typeAndPress("", 42, 0);
        client.typeAndPress("", 41, 0);
        client.click("Durability", false);
        System.out.println("Sorted by durability: " + client.frame(0, 0).texts);
        client.click("Filters", false);
        client.click("Mod", false);
        client.click("minecraft", false);
        client.click("OK", false);
        System.out.println("Filtered to one mod: " + client.frame(0, 0).texts);
        client.click("Weapons", false);
        client.click("Chart", false);
        System.out.println("The weapon chart: " + client.frame(0, 0).texts);
        client.click("Table", false);
        client.click("All", false);
        // Ctrl+A and then Ctrl+E. The screen opens the compare popup only when two to six rows are
        // marked.
        client.typeAndPress("", 4, 0x40);
        client.typeAndPress("", 8, 0x40);
        System.out.println("Compared: " + client.frame(0, 0).texts);
        // Escape closes the popup on top.
        client.typeAndPress("", 41, 0);
        client.click("Weapons", false);
        client.click("Edit", false);
        // Double-clicks the last place "10" was drawn, then types 12 and presses Enter.
        client.click("10", true);
        client.typeAndPress("12", 40, 0);
        client.click("More...", false);
        client.click("Export patch notes", false);
        client.click("Save", false);
        client.typeAndPress("", 40, 0);
        // Five ticks let the save reach the host, and the host's answers come back before the
        // frame is printed.
        client.tick(5);
        System.out.println("Edited and saved: " + client.frame(0, 0).texts);
        client.click("More", false);
        client.click("Your note", false);
        client.typeAndPress("Strong for its tier", 40, 0);
        client.click("Menu", false);
        client.click("CSV", false);
        client.click("Save as CSV", false);
        client.click("Menu", false);
        client.click("Snapshots", false);
        client.click("Save a snapshot", false);
        client.typeAndPress("before the patch", 40, 0);
        List<String> shown = client.frame(0, 0).texts;
        // Math.max keeps the start at zero when fewer than six texts are shown.
        System.out.println("Noted, exported and saved a snapshot; the screen ends with: " + shown.subList(Math.max(0, shown.size() - 6), shown.size()));
        client.typeAndPress("", 41, 0);
        // Leaving comes before stopping the host, so the client's disconnect listeners run while
        // the server still exists.
        client.leave();
        host.stop();
        // Lists every regular file under GAME, including the NeoForge run's folder once it exists.
        // Try-with-resources closes the walk's stream.
        try (Stream<java.nio.file.Path> files = Files.walk(FabricServer.GAME)) {
            files.filter(Files::isRegularFile).forEach(file -> System.out.println("Written: " + FabricServer.GAME.relativize(file)));
        }
        System.out.println("removed.json: " + Common.read(Common.data().resolve("removed.json")));
        // Runs last, after the Fabric run has written all its files.
        neoForge();
    }

    /** The same mod on NeoForge: the loader constructs the entry with its mod bus, and a server starts, is joined, ticks and stops. */
    static void neoForge() throws Exception {
        // A subfolder keeps the NeoForge config and world apart from the Fabric run's files.
        FMLPaths.setGameDir(FabricServer.GAME.resolve("neoforge"));
        IEventBus mods = BusBuilder.builder().build();
        // The entry is constructed with the mod bus, as the loader does, and payload handlers are
        // registered on that bus right after.
        new GearBalancerNeo(mods, Dist.DEDICATED_SERVER);
        mods.post(new RegisterPayloadHandlersEvent());
        // This rule adds 3 to the sword's attack damage. It is written after the entry exists and
        // before the server's about-to-start event.
        Common.write(Common.config().resolve("rules/balance.json"), """
            {"format": 1, "rules": [{"id": "sword", "select": {"items": ["minecraft:iron_sword"]}, "change": {"attribute": "minecraft:generic.attack_damage", "op": "add", "value": 3}}]}""");
        MinecraftServer server = new MinecraftServer(FMLPaths.GAMEDIR.get().resolve("world"), null, FabricServer.recipes());
        CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands));
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        // Reads the modifiers straight from the stack rather than through the platform.
        new ItemStack(FabricServer.SWORD).getAttributeModifiers().modifiers().forEach(entry -> System.out.println("NeoForge: iron sword modifier " + entry.modifier().operation() + " " + entry.modifier().amount()));
        ServerPlayer operator = new ServerPlayer(server.overworld(), new GameProfile(UUID.randomUUID(), "Operator"), new PermissionSet(4));
        // Only the Hello type is marked as accepted, unlike the four types a Fabric join records.
        operator.connection.channels.add(Payloads.Hello.TYPE);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(operator));
        System.out.println("NeoForge: sent to Operator on login: " + operator.connection.sent);
        commands.execute("gearbalancer reload", new CommandSourceStack(server, new PermissionSet(4), message -> System.out.println("NeoForge: /gearbalancer said: " + message.getString())));
        // Twenty ticks, each followed by the Post tick event.
        for (int tick = 0; tick < 20; tick++) {
            server.tick();
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
        }
        // Only the stopped event is posted. The server itself is not stopped.
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
    }
}
