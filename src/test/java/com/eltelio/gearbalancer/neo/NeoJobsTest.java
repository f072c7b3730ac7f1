/*
 * Checks the NeoForge entry for guns, curios, rule sync, the config screen and loot. Before any
 * test runs, the entry is constructed once on a fresh mod bus as the client side, with the Curios
 * and guns mod ids already marked loaded, and the payloads are then registered. Each test builds a
 * MinecraftServer or client state and posts the NeoForge lifecycle, login and screen events by
 * hand, relaying payloads between server and client where sync is tested. The Platform active
 * before the entry was constructed is put back once all tests finish.
 */
package com.eltelio.gearbalancer.neo;

import static org.junit.jupiter.api.Assertions.*;

import com.eltelio.gearbalancer.Common;
import com.eltelio.gearbalancer.Platform;
import com.eltelio.gearbalancer.ServerHooks;
import com.eltelio.gearbalancer.core.StatLine;
import com.eltelio.gearbalancer.sync.Sync;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableMultimap;
import com.google.gson.JsonParser;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.nio.file.Files;
import net.minecraft.world.level.storage.loot.LootContext;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeMap;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import com.mojang.authlib.GameProfile;
import java.util.UUID;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import java.util.Map;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import com.eltelio.gearbalancer.client.SyncClient;
import com.eltelio.gearbalancer.sync.Payloads;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import com.eltelio.gearbalancer.client.ui.BalanceScreen;
import net.minecraft.client.gui.components.SpriteIconButton;
import net.minecraft.client.gui.screens.PauseScreen;
import net.neoforged.fml.ModLoadingContext;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import top.ribs.scguns.common.Gun;
import top.ribs.scguns.common.NetworkGunManager;
import top.ribs.scguns.item.GunItem;
import top.theillusivec4.curios.api.CuriosApi;

/** Guns, curios and loot on NeoForge, through the NeoForge entry as the loader constructs it. */
class NeoJobsTest {
    /**
     * Holds the Platform active before the NeoForge entry is constructed, so unload can restore it
     * for other test classes.
     */
    static Platform before;

    /** The loader constructs the entry once, with Curios and the guns mod loaded, and then the payloads register. */
    @BeforeAll
    static void load() throws Exception {
        before = Platform.get();
        // Gives players default attack damage 1, attack speed 4 and max health 20, so the
        // ServerPlayers built here carry those attributes.
        DefaultAttributes.put(EntityTypes.PLAYER, new AttributeSupplier(Map.of(Attributes.ATTACK_DAMAGE, 1.0, Attributes.ATTACK_SPEED, 4.0, Attributes.MAX_HEALTH, 20.0)));
        // A fresh temporary game directory keeps every file the tests write out of any other run's
        // directory.
        FMLPaths.setGameDir(Files.createTempDirectory("gear_balancer_neo"));
        // The mods are marked loaded before the entry is constructed, so construction sees Curios
        // and the guns mod as present.
        ModList.get().addMod("curios", "Curios API", "9.0");
        ModList.get().addMod("scguns", "Scorched Guns", "1.0");
        IEventBus mods = BusBuilder.builder().build();
        new GearBalancerNeo(mods, Dist.CLIENT);
        // Payload registration is posted on the mod bus only after the entry has subscribed to it.
        mods.post(new RegisterPayloadHandlersEvent());
    }

    @AfterAll
    static void unload() {
        Platform.set(before);
    }

    @Test
    void aPlayerLoggingInFetchesTheRulesOverNeoForgesPayloads() throws Exception {
        Registry.register(BuiltInRegistries.ITEM, Identifier.fromNamespaceAndPath("test", "blade"), new Item(DataComponentMap.builder().build()));
        Common.write(Common.config().resolve("rules/sync.json"), """
            {"format": 1, "rules": [{"id": "s", "select": {"items": ["test:blade"]}, "change": {"attribute": "minecraft:generic.attack_damage", "op": "add", "value": 2}}]}""");
        // The server is created with a recipe manager that holds no recipes.
        MinecraftServer server = new MinecraftServer(FMLPaths.GAMEDIR.get().resolve("synced"), null, new RecipeManager(new RecipeMap(ArrayListMultimap.create(), new HashMap<>())));
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        ServerPlayer player = new ServerPlayer(server.overworld(), new GameProfile(UUID.randomUUID(), "Alex"), new PermissionSet(0));
        // These are the payload types the player's connection accepts.
        player.connection.channels.addAll(List.of(Payloads.Hello.TYPE, Payloads.Chunk.TYPE, Payloads.Originals.TYPE, Payloads.Result.TYPE));
        LocalPlayer local = new LocalPlayer(new ClientLevel(), new PermissionSet(0));
        // Packets the client sends are passed straight to the server as coming from this player,
        // closing the loop between the two sides.
        Minecraft.getInstance().join(local, new ClientPacketListener(packet -> PayloadRegistrar.receiveOnServer(player, (CustomPacketPayload) packet)),
            new ServerData("Server", "localhost:25565"), null);
        try {
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
            // The list's size is read again on each pass, because handling a Hello on the client
            // sends a Want that adds the Chunk packets to the same list while it is being read.
            for (int read = 0; read < player.connection.sent.size(); read++)
                if (player.connection.sent.get(read) instanceof CustomPacketPayload payload) PayloadRegistrar.receiveOnClient(local, payload);
            assertTrue(SyncClient.files().containsKey("sync.json"), SyncClient.files()::toString);
        } finally {
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
            Minecraft.getInstance().disconnectFromWorld(ClientLevel.DEFAULT_QUIT_MESSAGE);
            NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
            Files.deleteIfExists(Common.config().resolve("rules/sync.json"));
        }
        // Logging out and disconnecting clear the client's received rule files.
        assertTrue(SyncClient.files().isEmpty());
    }

    @Test
    void neoForgesConfigScreenAndThePauseMenuButtonOpenTheBalanceScreen() {
        Minecraft game = Minecraft.getInstance();
        // The client joins with a listener that drops every packet, since this test sends nothing.
        game.join(new LocalPlayer(new ClientLevel(), new PermissionSet(0)), new ClientPacketListener(packet -> {}), new ServerData("Server", "localhost:25565"), null);
        try {
            PauseScreen pause = new PauseScreen();
            game.gui.setScreen(pause);
            // The screen's init event is where the pause-menu button is added.
            NeoForge.EVENT_BUS.post(new ScreenEvent.Init.Post(pause));
            assertInstanceOf(BalanceScreen.class, ModLoadingContext.get().getActiveContainer().getExtensionPoint(IConfigScreenFactory.class)
                .createScreen(ModLoadingContext.get().getActiveContainer(), pause));
            ((SpriteIconButton) pause.children().stream().filter(SpriteIconButton.class::isInstance).findFirst().orElseThrow()).onPress();
            assertInstanceOf(BalanceScreen.class, game.gui.screen());
        } finally {
            game.gui.setScreen(null);
            game.disconnectFromWorld(ClientLevel.DEFAULT_QUIT_MESSAGE);
        }
    }

    @Test
    void gunRuleRewritesTheGunCurioRuleTheRingsModifiersAndTheShippedLootModifierDropsRemovedItems() throws Exception {
        Gun gun = new Gun();
        // The gun's projectile starts at 8 damage, read from NBT by the helper tag.
        gun.getProjectile().deserializeNBT(tag("Damage", 8));
        Item pistol = Registry.register(BuiltInRegistries.ITEM, Identifier.fromNamespaceAndPath("scguns", "pistol"), new GunItem(DataComponentMap.builder().build(), gun));
        NetworkGunManager.set(new NetworkGunManager());
        // The gun is registered under the pistol's id so the rule on scguns:pistol can find it.
        NetworkGunManager.get().getRegisteredGuns().put(Identifier.fromNamespaceAndPath("scguns", "pistol"), gun);
        Item ring = Registry.register(BuiltInRegistries.ITEM, Identifier.fromNamespaceAndPath("test", "ring"), new Item(DataComponentMap.builder().build()));
        // The ring grants +2 max health when worn in the ring slot.
        CuriosApi.registerCurio(ring, ImmutableMultimap.of(Attributes.MAX_HEALTH,
            new AttributeModifier(Identifier.fromNamespaceAndPath("test", "ring"), 2, AttributeModifier.Operation.ADD_VALUE)), "ring");
        Common.write(Common.config().resolve("rules/neo.json"), """
            {"format": 1, "rules": [
              {"id": "g", "select": {"items": ["scguns:pistol"]}, "change": {"field": "gun.damage", "op": "multiply", "value": 1.5}},
              {"id": "c", "select": {"items": ["test:ring"]}, "change": {"attribute": "minecraft:generic.max_health", "slot": "curio", "op": "set_raw", "value": 5}},
              {"id": "r", "select": {"items": ["scguns:pistol"]}, "change": {"field": "removal", "op": "remove"}}]}""");
        MinecraftServer server = new MinecraftServer(FMLPaths.GAMEDIR.get().resolve("world"), null, new RecipeManager(new RecipeMap(ArrayListMultimap.create(), new HashMap<>())));
        try {
            NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
            // Starting the server applies the rules: 8 × 1.5 = 12. The platform still reports the
            // original 8.
            assertEquals(12, gun.getProjectile().getDamage(), 1e-6);
            assertEquals(8, Platform.get().gunOriginal(pistol).get("gun.damage"), 1e-9);
            List<StatLine> lines = new ArrayList<>();
            Platform.get().readCurios(new ItemStack(ring), new ServerPlayer(server.overworld(), new GameProfile(UUID.randomUUID(), "Alex"), new PermissionSet(0)), lines);
            // The ring's curio modifier reads back as 5, replacing the 2 it was registered with.
            assertEquals(List.of(5.0), lines.stream().map(StatLine::amount).toList());
            String data = new String(getClass().getResourceAsStream("/data/gear_balancer/loot_modifiers/remove_items.json").readAllBytes());
            var json = JsonParser.parseString(data).getAsJsonObject();
            // The shipped loot-modifier JSON is decoded through the serializer registered under
            // its "type" id, as a data pack load would do.
            var modifier = NeoForgeRegistries.GLOBAL_LOOT_MODIFIER_SERIALIZERS.getValue(Identifier.tryParse(json.get("type").getAsString())).decode(json).getOrThrow();
            ObjectArrayList<ItemStack> loot = modifier.apply(ObjectArrayList.of(new ItemStack(pistol), new ItemStack(ring)), new LootContext());
            // The removed pistol is dropped from the loot and the ring passes through.
            assertEquals(List.of(ring), loot.stream().map(ItemStack::getItem).toList());
        } finally {
            // The stop event is posted even when an assertion fails, so later tests start from a
            // stopped server.
            NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        }
    }

    /**
     * Builds a one-entry NBT compound holding a float, used as the gun's projectile data.
     */
    private static net.minecraft.nbt.CompoundTag tag(String key, float value) {
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        tag.putFloat(key, value);
        return tag;
    }
}
