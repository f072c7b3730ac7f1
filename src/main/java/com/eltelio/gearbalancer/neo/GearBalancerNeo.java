/*
 * Connects the mod to NeoForge when it loads. It installs the NeoForge platform adapter, then
 * sends lifecycle, rule, loot, creative-tab, network and connection events to the shared rule and
 * sync classes. Rule listeners go through NeoHooks.when and are grouped by Hooks.Kind, so they
 * reach the game bus only when the callback that NeoHooks.start gives to Hooks.toggle switches
 * their kind on. Lifecycle, datapack, command and connection listeners are added straight to
 * NeoForge.EVENT_BUS and stay registered. Loot serializers, creative tabs and payload handlers go
 * on the mod bus passed to the constructor.
 */
package com.eltelio.gearbalancer.neo;

import com.eltelio.gearbalancer.Platform;
import com.eltelio.gearbalancer.ServerHooks;
import com.eltelio.gearbalancer.rules.Hooks;
import com.eltelio.gearbalancer.rules.ProjectileRules;
import com.eltelio.gearbalancer.rules.Removal;
import com.eltelio.gearbalancer.rules.RuleCommands;
import com.eltelio.gearbalancer.rules.RuleEngine;
import com.eltelio.gearbalancer.rules.ToolRules;
import com.eltelio.gearbalancer.rules.WorldRules;
import com.eltelio.gearbalancer.sync.Payloads;
import com.eltelio.gearbalancer.sync.Sync;
import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.DefaultDataComponentsBoundEvent;
import net.neoforged.neoforge.event.ItemAttributeModifierEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PermissionsChangedEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

@Mod("gear_balancer")
public final class GearBalancerNeo {

    /**
     * Holds the loot modifier serializer types under the mod's namespace. Entries added here take
     * effect only after LOOT.register(bus) hooks the register onto the mod bus.
     */
    private static final DeferredRegister<MapCodec<? extends IGlobalLootModifier>> LOOT =
            DeferredRegister.create(NeoForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, "gear_balancer");

    public GearBalancerNeo(IEventBus bus, Dist dist) {
        // Set before any listener is registered, so code reached from the hooks that calls
        // Platform gets the NeoForge adapter.
        Platform.set(new NeoPlatform());

        // Lifecycle
        NeoHooks.when(Hooks.Kind.SERVER_TICK, ServerTickEvent.Post.class,
                event -> ServerHooks.tick(event.getServer()));
        // Calls ServerHooks.starting first and then Sync.reload with the server that is about to
        // start, so this order runs before any tick of that server.
        NeoForge.EVENT_BUS.addListener((ServerAboutToStartEvent event) -> {
            ServerHooks.starting();
            Sync.reload(event.getServer());
        });
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> ServerHooks.stopped());

        // Rules
        NeoHooks.when(Hooks.Kind.ATTRIBUTES, EventPriority.LOWEST,
                ItemAttributeModifierEvent.class, GearBalancerNeo::attributes);
        // Sync.reload(server, false) runs only when components were rebound because of server data
        // loading and a server exists. getCurrentServer returns null when none is running, and
        // other causes of rebinding are ignored.
        NeoForge.EVENT_BUS.addListener((DefaultDataComponentsBoundEvent event) -> {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (event.getUpdateCause() == DefaultDataComponentsBoundEvent.UpdateCause.SERVER_DATA_LOAD
                    && server != null)
                Sync.reload(server, false);
        });
        // HIGHEST priority makes ServerHooks.datapackSync run ahead of other listeners for the
        // same sync.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST,
                (OnDatapackSyncEvent event) -> ServerHooks.datapackSync(event.getPlayerList().getServer()));
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) ->
                RuleCommands.register(event.getDispatcher()));
        // The MINING and TOOLS listeners each read the current new speed and write an adjusted
        // one. When both kinds are active, the second listener starts from the first one's result,
        // so their effects stack.
        NeoHooks.when(Hooks.Kind.MINING, PlayerEvent.BreakSpeed.class,
                event -> event.setNewSpeed(WorldRules.breakSpeed(event.getState(), event.getNewSpeed())));
        NeoHooks.when(Hooks.Kind.TOOLS, PlayerEvent.BreakSpeed.class,
                event -> event.setNewSpeed(ToolRules.speed(event.getEntity(), event.getState(), event.getNewSpeed())));
        NeoHooks.when(Hooks.Kind.TOOLS, PlayerEvent.HarvestCheck.class,
                event -> event.setCanHarvest(ToolRules.harvest(
                        event.getEntity(), event.getTargetBlock(), event.canHarvest())));

        // Chunk loads on the client are skipped, and only LevelChunk instances are passed to
        // ServerHooks.chunkLoaded.
        NeoHooks.when(Hooks.Kind.CHUNKS, ChunkEvent.Load.class, event -> {
            if (!event.getLevel().isClientSide()
                    && event.getChunk() instanceof LevelChunk chunk)
                ServerHooks.chunkLoaded(chunk);
        });
        // If ServerHooks.blocksJoin says yes, the join event is cancelled and the entity does not
        // enter the level.
        NeoHooks.when(Hooks.Kind.MOBS, EventPriority.LOW,
                EntityJoinLevelEvent.class, event -> {
                    if (ServerHooks.blocksJoin(event.getEntity()))
                        event.setCanceled(true);
                });
        // HIGHEST priority lets ProjectileRules.hurt scale the incoming amount before
        // lower-priority listeners adjust it.
        NeoHooks.when(Hooks.Kind.HURT, EventPriority.HIGHEST,
                LivingIncomingDamageEvent.class,
                event -> event.setAmount(
                        ProjectileRules.hurt(event.getSource(), event.getAmount())));
        NeoHooks.when(Hooks.Kind.VILLAGERS, PlayerInteractEvent.EntityInteract.class,
                event -> ServerHooks.interacted(event.getTarget()));

        // Loot
        LOOT.register("remove_items", () -> RemoveItemsModifier.CODEC);
        LOOT.register(bus);

        // Creative + network
        bus.addListener(GearBalancerNeo::tabs);
        bus.addListener(GearBalancerNeo::payloads);

        // Connection
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent event) -> {
            // Each connection listener acts only on ServerPlayer entities and ignores any other
            // player instance.
            if (event.getEntity() instanceof ServerPlayer player) Sync.hello(player);
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) Sync.loggedOut(player);
        });
        NeoForge.EVENT_BUS.addListener((PermissionsChangedEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) Sync.permissionsChanged(player);
        });

        // The Curios listener is recorded only when a mod with the id curios is loaded.
        if (ModList.get().isLoaded("curios")) CuriosCompat.listen();

        // Runs only on a physical client, before NeoHooks.start, so the client hook kinds that
        // NeoClient adds are already recorded when the toggle callback is installed.
        if (dist.isClient()) NeoClient.register(bus);
        NeoHooks.start();
    }

    /**
     * Each entry list is copied before it is looped over, because event.remove changes the lists
     * the event holds. Stacks in parent tabs are removed from both the parent and the search tabs.
     * Stacks still left in search only are then removed from search.
     */
    private static void tabs(BuildCreativeModeTabContentsEvent event) {
        for (ItemStack stack : new ArrayList<>(event.getParentEntries()))
            if (Removal.hidden(stack.getItem()))
                event.remove(stack, CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
        for (ItemStack stack : new ArrayList<>(event.getSearchEntries()))
            if (Removal.hidden(stack.getItem()))
                event.remove(stack, CreativeModeTab.TabVisibility.SEARCH_TAB_ONLY);
    }

    private static void payloads(RegisterPayloadHandlersEvent event) {
        // Protocol version "1", registered as optional, so the connection is not refused when the
        // other side lacks these payloads.
        PayloadRegistrar registrar = event.registrar("1").optional();
        toClient(registrar, Payloads.Hello.TYPE, Payloads.Hello.CODEC);
        toClient(registrar, Payloads.Chunk.TYPE, Payloads.Chunk.CODEC);
        toClient(registrar, Payloads.Originals.TYPE, Payloads.Originals.CODEC);
        toClient(registrar, Payloads.Result.TYPE, Payloads.Result.CODEC);
        // Handlers for server-bound payloads use enqueueWork to move onto the main thread before
        // touching Sync. They act only when the sender is a ServerPlayer.
        registrar.playToServer(Payloads.Want.TYPE, Payloads.Want.CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player)
                        Sync.want(player, payload.hash());
                }));
        registrar.playToServer(Payloads.Edit.TYPE, Payloads.Edit.CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player)
                        Sync.edit(player, payload);
                }));
    }

    /**
     * All four client-bound payload types share this handler. It passes each payload to
     * Sync.toClient on the main thread.
     */
    private static <T extends CustomPacketPayload>
            void toClient(PayloadRegistrar registrar, CustomPacketPayload.Type<T> type,
                          StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        registrar.playToClient(type, codec,
                (payload, context) -> context.enqueueWork(() -> Sync.toClient.accept(payload)));
    }

    /**
     * Registered at LOWEST priority, so it sees modifiers added by other listeners. A null from
     * RuleEngine.modify means no change and leaves the event as it is. Any list it returns
     * replaces all modifiers: they are cleared first, then each entry is added back with its own
     * slot.
     */
    private static void attributes(ItemAttributeModifierEvent event) {
        List<ItemAttributeModifiers.Entry> out =
                RuleEngine.modify(event.getItemStack(), event.getModifiers());
        if (out == null) return;
        event.clearModifiers();
        for (ItemAttributeModifiers.Entry entry : out)
            event.addModifier(entry.attribute(), entry.modifier(), entry.slot());
    }
}
