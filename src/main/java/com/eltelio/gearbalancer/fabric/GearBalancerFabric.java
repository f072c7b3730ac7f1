/*
 * Common entrypoint that installs FabricPlatform as the Platform and registers the payload types
 * and server receivers. It then attaches server lifecycle, tick, chunk, entity, interaction,
 * connection, loot and creative-tab events to ServerHooks, Sync, Removal and RuleCommands.
 * Platform.set runs first so that later calls through Platform reach the Fabric adapter. Some
 * handlers act only when Hooks.on reports their kind enabled. A data pack reload reaches Sync in
 * three steps: start, server-side tags loaded, and end with its success flag.
 */
package com.eltelio.gearbalancer.fabric;

import com.eltelio.gearbalancer.Platform;
import com.eltelio.gearbalancer.ServerHooks;
import com.eltelio.gearbalancer.rules.Hooks;
import com.eltelio.gearbalancer.rules.Removal;
import com.eltelio.gearbalancer.rules.RuleCommands;
import com.eltelio.gearbalancer.sync.Payloads;
import com.eltelio.gearbalancer.sync.Sync;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.CommonLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.loot.v3.LootTableEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.world.InteractionResult;

/** Fabric entrypoint: registers the server-side hooks and payloads. */
public final class GearBalancerFabric implements ModInitializer {
    @Override
    public void onInitialize() {
        Platform.set(new FabricPlatform());
        payloads();

        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // All per-tick work is skipped while the SERVER_TICK hook is off.
            if (Hooks.on(Hooks.Kind.SERVER_TICK)) ServerHooks.tick(server);
        });
        ServerLifecycleEvents.SERVER_STARTING.register(server -> ServerHooks.starting());
        ServerLifecycleEvents.SERVER_STARTED.register(Sync::reload);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> ServerHooks.stopped());
        ServerLifecycleEvents.START_DATA_PACK_RELOAD.register((server, resources) -> Sync.reloadStarted(server));
        // The client flag filters out client tag loads, which FabricClient handles.
        CommonLifecycleEvents.TAGS_LOADED.register((registries, client) -> { if (!client) Sync.tagsLoaded(); });
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((server, resources, success) ->
            Sync.reloadEnded(server, success));
        CommandRegistrationCallback.EVENT.register((dispatcher, context, selection) -> RuleCommands.register(dispatcher));

        ServerChunkEvents.CHUNK_LOAD.register((level, chunk, fresh) -> ServerHooks.chunkLoaded(chunk));
        ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> {
            // Discarding here removes the entity as it loads into the level, but only when the
            // MOBS hook is on and ServerHooks.blocksJoin rejects it.
            if (Hooks.on(Hooks.Kind.MOBS) && ServerHooks.blocksJoin(entity)) entity.discard();
        });
        UseEntityCallback.EVENT.register((player, level, hand, entity, hit) -> {
            ServerHooks.interacted(entity);
            // Returning PASS lets the interaction continue normally, so this callback only
            // observes it.
            return InteractionResult.PASS;
        });

        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> Sync.hello(handler.player));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> Sync.loggedOut(handler.player));

        LootTableEvents.MODIFY_DROPS.register((table, context, drops) -> {
            // The anyRemoved check skips walking each drop list when nothing is removed.
            if (Removal.anyRemoved()) drops.removeIf(stack -> Removal.removed(stack.getItem()));
        });
        CreativeModeTabEvents.MODIFY_OUTPUT_ALL.register((tab, output) -> {
            output.getDisplayStacks().removeIf(stack -> Removal.hidden(stack.getItem()));
            // The search tab list is filtered separately so that hidden items cannot be found by
            // searching either.
            output.getSearchTabStacks().removeIf(stack -> Removal.hidden(stack.getItem()));
        });
    }

    private static void payloads() {
        // Each type is registered with its codec here, before the receivers below and those in
        // FabricClient refer to it.
        PayloadTypeRegistry.clientboundPlay().register(Payloads.Hello.TYPE, Payloads.Hello.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(Payloads.Chunk.TYPE, Payloads.Chunk.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(Payloads.Originals.TYPE, Payloads.Originals.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(Payloads.Result.TYPE, Payloads.Result.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(Payloads.Want.TYPE, Payloads.Want.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(Payloads.Edit.TYPE, Payloads.Edit.CODEC);

        // Want carries only a hash, which is passed with the sending player to Sync.want; Edit is
        // passed whole to Sync.edit.
        ServerPlayNetworking.registerGlobalReceiver(Payloads.Want.TYPE, (payload, context) ->
            Sync.want(context.player(), payload.hash()));
        ServerPlayNetworking.registerGlobalReceiver(Payloads.Edit.TYPE, (payload, context) ->
            Sync.edit(context.player(), payload));
    }
}
