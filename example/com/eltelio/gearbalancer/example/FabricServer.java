/* Part of the start example: plays the Fabric loader and a server for the mod, since no real host runs here. */
package com.eltelio.gearbalancer.example;

import com.eltelio.gearbalancer.Common;
import com.eltelio.gearbalancer.fabric.GearBalancerFabric;
import com.google.common.collect.ArrayListMultimap;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.core.HolderSet;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeMap;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import com.eltelio.gearbalancer.sync.Payloads;

/** Plays the Fabric loader, a server and its players: what the start example and the server tests run on. */
public final class FabricServer {
    /**
     * The game folder for the whole run: a new temporary folder each time, handed to the loader
     * below and also used by FabricClientGame and Start. It is assigned in the static block
     * because creating it can throw an IOException.
     */
    public static final Path GAME;
    /**
     * Assigned in the static block, after the default attributes for players and creepers are put,
     * and before the mod's entry runs.
     */
    public static final Item SWORD;
    /**
     * Static field initialisers run in text order before the static block. ARROW, PICKAXE and
     * CREEPER are therefore registered before the mod's onInitialize call at the end of that
     * block.
     */
    public static final Item ARROW = Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace("arrow"), new ArrowItem(DataComponentMap.builder().build()));
    /**
     * A single-stack pickaxe with 250 durability and one tool rule: it mines stone at speed 6 and
     * counts as the correct tool for it.
     */
    public static final Item PICKAXE = Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace("iron_pickaxe"), new Item(DataComponentMap.builder()
        .set(DataComponents.MAX_STACK_SIZE, 1).set(DataComponents.MAX_DAMAGE, 250).set(DataComponents.TOOL, new Tool(List.of(
            new Tool.Rule(HolderSet.direct(Blocks.STONE.builtInRegistryHolder()), Optional.of(6f), Optional.of(true))), 1f, 1, true)).build()));
    /**
     * Registered as a monster. Its default attributes are put in the static block, and Start
     * spawns one of these to test the mod's entity rule.
     */
    public static final EntityType<Creeper> CREEPER = Registry.register(BuiltInRegistries.ENTITY_TYPE, Identifier.withDefaultNamespace("creeper"), new EntityType<>(MobCategory.MONSTER));

    static {
        // A static initialiser cannot throw a checked exception, so the IOException is wrapped.
        // Any later use of the class then fails.
        try {
            GAME = Files.createTempDirectory("gear_balancer");
        } catch (java.io.IOException broken) {
            throw new ExceptionInInitializerError(broken);
        }
        // Makes the loader report the temporary folder as the game folder.
        FabricLoader.getInstance().setGameDir(GAME);
        // Players start with attack damage 1, attack speed 4 and max health 20. With the sword's
        // main-hand modifiers added, a held sword gives damage 1 + 5 = 6 and speed 4 − 2.4 = 1.6.
        DefaultAttributes.put(EntityTypes.PLAYER, new AttributeSupplier(Map.of(Attributes.ATTACK_DAMAGE, 1.0, Attributes.ATTACK_SPEED, 4.0, Attributes.MAX_HEALTH, 20.0)));
        DefaultAttributes.put(CREEPER, new AttributeSupplier(Map.of(Attributes.MAX_HEALTH, 20.0)));
        // The sword carries flat ADD_VALUE modifiers of +5 attack damage and −2.4 attack speed,
        // both on the main hand, plus a stack size of 1 and durability of 250.
        SWORD = Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace("iron_sword"),
            new Item(DataComponentMap.builder().set(DataComponents.MAX_STACK_SIZE, 1).set(DataComponents.MAX_DAMAGE, 250)
                .set(DataComponents.ATTRIBUTE_MODIFIERS, new ItemAttributeModifiers(List.of(new ItemAttributeModifiers.Entry(Attributes.ATTACK_DAMAGE,
                    new AttributeModifier(Identifier.withDefaultNamespace("base_attack_damage"), 5, AttributeModifier.Operation.ADD_VALUE),
                    EquipmentSlotGroup.MAINHAND), new ItemAttributeModifiers.Entry(Attributes.ATTACK_SPEED,
                    new AttributeModifier(Identifier.withDefaultNamespace("base_attack_speed"), -2.4, AttributeModifier.Operation.ADD_VALUE),
                    EquipmentSlotGroup.MAINHAND)))).build()));
        // The mod's Fabric entry runs last, once every item, entity type and default attribute
        // above is registered.
        new GearBalancerFabric().onInitialize();
    }

    public final MinecraftServer server;
    /**
     * Each FabricServer has its own dispatcher, filled by the command callback in the constructor,
     * so commands from two hosts never mix.
     */
    final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    /**
     * Every answer from type(), in order, as plain strings. The list is never cleared.
     */
    public final List<String> said = new ArrayList<>();

    /** Writes the rule file and starts a server, as the loader does. */
    public FabricServer(String rules) {
        // Uses a world folder named "world" under GAME.
        this(rules, "world");
    }

    public FabricServer(String rules, String world) {
        // A new server with its world under GAME and an empty recipe manager.
        this(new MinecraftServer(GAME.resolve(world), null, recipes()), rules);
    }

    /** Starts the given server as the loader does, after writing the rule file when rules are given. */
    public FabricServer(MinecraftServer server, String rules) {
        this.server = server;
        // The rules text is placed unchanged between the brackets of a format-1 document, so it
        // must be zero or more comma-separated rule objects. When it is null, nothing is written
        // and any file already there stays. The file is written before the command and lifecycle
        // events fire.
        if (rules != null) Common.write(Common.config().resolve("rules/balance.json"), "{\"format\": 1, \"rules\": [" + rules + "]}");
        // Fabric's v2 callback takes the dispatcher, the registry access and the environment. The
        // last two are passed as null here.
        CommandRegistrationCallback.EVENT.invoker().register(commands, null, null);
        // STARTING and then STARTED are fired, in the order a loader fires them.
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
    }

    /** An empty recipe manager, as a server starts with here. */
    static RecipeManager recipes() {
        // An empty recipe multimap and an empty map.
        return new RecipeManager(new RecipeMap(ArrayListMultimap.create(), new HashMap<>()));
    }

    /** A player with the mod joins at the given permission level. */
    public ServerPlayer join(String name, int level) {
        // Each join gets a random UUID, so two joins with the same name are two different
        // profiles.
        ServerPlayer player = new ServerPlayer(server.overworld(), new GameProfile(UUID.randomUUID(), name), new PermissionSet(level));
        server.getPlayerList().placeNewPlayer(player);
        // Records that this player accepts the mod's four payload types, and does so before JOIN
        // fires.
        ServerPlayNetworking.CHANNELS.put(player, Set.of(Payloads.Hello.TYPE, Payloads.Chunk.TYPE, Payloads.Originals.TYPE, Payloads.Result.TYPE));
        // JOIN is fired with no packet sender.
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection, null, server);
        return player;
    }

    /** Types a command as a source with the given permission level; answers land in said. */
    public int type(String line, int level) throws Exception {
        // The permission level applies to this one call only. Brigadier's parse and syntax
        // exceptions reach the caller.
        return commands.execute(line, new CommandSourceStack(server, new PermissionSet(level), message -> said.add(message.getString())));
    }

    public void tick(int ticks) {
        for (int count = 0; count < ticks; count++) {
            // Each step ticks the server first and then fires END_SERVER_TICK, so listeners see
            // the state after that tick.
            server.tick();
            ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
        }
    }

    public void stop() {
        // Only STOPPED is fired. The game folder stays on disk, and Start lists its files
        // afterwards.
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
    }
}
