/*
 * Wires the mod into Forge when the mod class is constructed: it installs a ForgePlatform as the
 * Platform, registers network handlers, game-bus and mod-bus listeners and the remove_items loot
 * modifier, and passes each event's values to the rule classes, writing their results back into
 * the event. Listeners added through ForgeListeners.when are tied to a Hooks.Kind, while those
 * added with game.addListener are attached directly. ForgeListeners.start() runs last, after every
 * when call. Server start starts ServerRules and reloads Sync, server stop halts WornRun and
 * ServerRules, and the end-of-tick handler drives the periodic removal scans, saves and link work.
 */
package com.eltelio.gearbalancer.forge;

import com.eltelio.gearbalancer.Platform;
import com.eltelio.gearbalancer.port.ItemAttributeModifiers;
import com.eltelio.gearbalancer.rules.Hooks;
import com.eltelio.gearbalancer.rules.LinkRunner;
import com.eltelio.gearbalancer.rules.MobRules;
import com.eltelio.gearbalancer.rules.ProjectileRules;
import com.eltelio.gearbalancer.rules.Removal;
import com.eltelio.gearbalancer.rules.RuleCommands;
import com.eltelio.gearbalancer.rules.RuleEngine;
import com.eltelio.gearbalancer.rules.ServerRules;
import com.eltelio.gearbalancer.rules.ToolRules;
import com.eltelio.gearbalancer.rules.WorldRules;
import com.eltelio.gearbalancer.scan.WornRun;
import com.eltelio.gearbalancer.sync.Sync;
import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.ItemAttributeModifierEvent;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TagsUpdatedEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PermissionsChangedEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.village.VillagerTradesEvent;
import net.minecraftforge.event.village.WandererTradesEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Forge-side bootstrap: registers the platform, the event listeners and the loot modifier, and hands
 * the gameplay decisions to the rule classes.
 */
@Mod("gear_balancer")
public final class GearBalancerForge {

    /**
     * Interval for Removal.save(), checked as server.m_129921_() modulo this value, so saves
     * happen when that value is 0, 100, 200 and so on.
     */
    private static final int SAVE_EVERY = 100;

    /**
     * Mod-bus register for global loot modifier codecs under the gear_balancer namespace; entries
     * must be added before LOOT.register(bus) attaches it to the bus.
     */
    private static final DeferredRegister<Codec<? extends IGlobalLootModifier>> LOOT =
        DeferredRegister.create(ForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, "gear_balancer");

    public GearBalancerForge() {
        IEventBus bus = FMLJavaModLoadingContext.get().getModEventBus();
        IEventBus game = MinecraftForge.EVENT_BUS;

        // Set before any listener is added, so every listener that calls Platform.get(), such as
        // the datapack sync one, finds the Forge implementation.
        Platform.set(new ForgePlatform());

        ForgeNetwork.register();
        ForgeListeners.when(Hooks.Kind.SERVER_TICK, TickEvent.ServerTickEvent.class, event -> {
            // Tick events fire in both a start and an end phase; filtering to END runs tick once
            // per server tick instead of twice.
            if (event.phase == TickEvent.Phase.END) {
                tick(event.getServer());
            }
        });
        // ServerRules is started first, then the synced settings are reloaded for the server that
        // is about to start.
        game.addListener((ServerAboutToStartEvent event) -> {
            ServerRules.start();
            Sync.reload(event.getServer());
        });
        game.addListener((ServerStoppedEvent event) -> {
            WornRun.stop();
            ServerRules.stop();
        });

        ForgeListeners.when(Hooks.Kind.ATTRIBUTES, EventPriority.LOWEST, ItemAttributeModifierEvent.class,
            GearBalancerForge::attributes);
        game.addListener((TagsUpdatedEvent event) -> {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            // Only tag reloads caused by server data loading, and only once a server exists,
            // reload Sync; this path passes false to the two-argument reload, unlike the start-up
            // call.
            if (event.getUpdateCause() == TagsUpdatedEvent.UpdateCause.SERVER_DATA_LOAD && server != null) {
                Sync.reload(server, false);
            }
        });

        // HIGHEST priority puts this listener ahead of normal-priority listeners of the datapack
        // sync event; it reapplies the current gun field rules with false as the last argument.
        game.addListener(EventPriority.HIGHEST, (OnDatapackSyncEvent event) -> Platform.get().applyGuns(
            RuleEngine.current().fields(), event.getPlayerList().m_7873_(), false));

        game.addListener((RegisterCommandsEvent event) -> RuleCommands.register(event.getDispatcher()));

        // Both this MINING listener and the TOOLS one below read event.getNewSpeed(), so when both
        // run, the second builds on the speed the first set instead of replacing it.
        ForgeListeners.when(Hooks.Kind.MINING, PlayerEvent.BreakSpeed.class, event -> event.setNewSpeed(
            WorldRules.breakSpeed(event.getState(), event.getNewSpeed())));
        ForgeListeners.when(Hooks.Kind.TOOLS, PlayerEvent.BreakSpeed.class, event -> event.setNewSpeed(
            ToolRules.speed(event.getEntity(), event.getState(), event.getNewSpeed())));
        ForgeListeners.when(Hooks.Kind.TOOLS, PlayerEvent.HarvestCheck.class, event -> event.setCanHarvest(
            ToolRules.harvest(event.getEntity(), event.getTargetBlock(), event.canHarvest())));

        ForgeListeners.when(Hooks.Kind.CHUNKS, ChunkEvent.Load.class, event -> {
            // Returns early when the level's m_5776_() is true, when the chunk is not a
            // LevelChunk, or when WorldRules has no block replacements; otherwise it converts the
            // chunk, passing whether world changes are allowed.
            if (event.getLevel().m_5776_() || !(event.getChunk() instanceof LevelChunk chunk)
                || !WorldRules.replacesBlocks()) {
                return;
            }
            WorldRules.convert(chunk, Sync.settings().allow_world_changes);
        });

        // LOW priority lets normal-priority join listeners run before this spawn filter and the
        // mob rules.
        ForgeListeners.when(Hooks.Kind.MOBS, EventPriority.LOW, EntityJoinLevelEvent.class, GearBalancerForge::joined);
        // HIGHEST priority changes the damage amount before other hurt listeners read it.
        ForgeListeners.when(Hooks.Kind.HURT, EventPriority.HIGHEST, LivingHurtEvent.class, event -> event.setAmount(
            ProjectileRules.hurt(event.getSource(), event.getAmount())));

        // Each level's trade list is wrapped in place, so a removed offer is dropped each time an
        // offer is generated rather than being filtered once here.
        game.addListener((VillagerTradesEvent event) -> event.getTrades().values().forEach(GearBalancerForge::wrap));
        game.addListener((WandererTradesEvent event) -> {
            wrap(event.getGenericTrades());
            wrap(event.getRareTrades());
        });
        ForgeListeners.when(Hooks.Kind.VILLAGERS, PlayerInteractEvent.EntityInteract.class, event -> {
            // Wrapped listings only affect offers generated later, so offers a villager already
            // holds are pruned when a player interacts with it; this is skipped when nothing is
            // removed or m_5776_() is true.
            if (!Removal.anyRemoved() || event.getLevel().m_5776_()) {
                return;
            }
            if (event.getTarget() instanceof AbstractVillager trader) {
                trader.m_6616_().removeIf(Removal::offerRemoved);
            }
        });

        game.addListener((PlayerEvent.PlayerLoggedInEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                // Stale damage data is dropped before the hello sync goes to the joining player.
                RuleEngine.dropStaleDamage(player);
                Sync.hello(player);
            }
        });
        game.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                Sync.loggedOut(player);
            }
        });
        game.addListener((PermissionsChangedEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                Sync.permissionsChanged(player);
            }
        });

        // The codec is registered under the id gear_balancer:remove_items, which loot modifier
        // data can name.
        LOOT.register("remove_items", () -> RemoveItemsModifier.CODEC);
        LOOT.register(bus);

        // Hide removed items from the creative tabs.
        bus.addListener(GearBalancerForge::tabs);

        // The curios compat listener is registered only when a mod with the id curios is loaded.
        if (ModList.get().isLoaded("curios")) {
            CuriosCompat.listen();
        }

        // Client-only registrations go on the mod bus only on a client distribution.
        if (FMLEnvironment.dist.isClient()) {
            ForgeClient.register(bus);
        }
        ForgeListeners.start();
    }

    /**
     * The order within each tick is WornRun, then a Removal.scan of each entry of
     * server.m_6846_().m_11314_() every 20 ticks while item removal is active, then a save every
     * SAVE_EVERY ticks, then LinkRunner; at a counter value of 200 both the scan and the save run.
     */
    private static void tick(MinecraftServer server) {
        WornRun.tick(server);
        if (server.m_129921_() % 20 == 0 && Removal.anyItems()) {
            server.m_6846_().m_11314_().forEach(Removal::scan);
        }
        if (server.m_129921_() % SAVE_EVERY == 0) {
            Removal.save();
        }
        LinkRunner.tick(server);
    }

    private static void joined(EntityJoinLevelEvent event) {
        // Players and levels whose m_5776_() is true are left alone.
        if (event.getLevel().m_5776_() || event.getEntity() instanceof Player) {
            return;
        }
        Entity entity = event.getEntity();
        // A cancelled join returns at once, so neither projectile nor mob rules touch an entity
        // that never enters the level.
        if (Removal.blocksMob(entity) || !Removal.allowMob(entity, entity.m_20194_())) {
            event.setCanceled(true);
            return;
        }
        // Projectile rules see every admitted non-player entity; mob rules see only LivingEntity
        // ones.
        ProjectileRules.joined(entity);
        if (entity instanceof LivingEntity living) {
            MobRules.apply(living);
        }
    }

    private static void tabs(BuildCreativeModeTabContentsEvent event) {
        // Matching stacks are collected first and removed after the loop, because removing while
        // iterating would change the entries being walked.
        List<ItemStack> hidden = new ArrayList<>();
        for (Map.Entry<ItemStack, CreativeModeTab.TabVisibility> each : event.getEntries()) {
            if (Removal.hidden(each.getKey().m_41720_())) {
                hidden.add(each.getKey());
            }
        }
        for (ItemStack stack : hidden) {
            event.getEntries().remove(stack);
        }
    }

    private static void wrap(List<VillagerTrades.ItemListing> listings) {
        // Each listing is replaced by one that calls the original, returning null in place of an
        // offer Removal rejects, so removals apply to every later generated offer.
        listings.replaceAll(original -> (entity, random) -> {
            MerchantOffer offer = original.m_213663_(entity, random);
            return Removal.offerRemoved(offer) ? null : offer;
        });
    }

    /**
     * Replace the attribute modifiers an item exposes when an attribute rule can match it; the event is
     * left untouched otherwise.
     */
    private static void attributes(ItemAttributeModifierEvent event) {
        // Cheap per-item check first, so items no attribute rule targets never reach
        // RuleEngine.modify.
        if (!RuleEngine.attributeRules(event.getItemStack().m_41720_())) {
            return;
        }
        List<ItemAttributeModifiers.Entry> out =
            RuleEngine.modify(event.getItemStack(), event.getSlotType(), event.getModifiers());
        // A null result means the rules made no change, and the event keeps its modifiers.
        if (out == null) {
            return;
        }
        // Clearing then re-adding replaces the whole set with modify's list, which was computed
        // from the event's own modifiers.
        event.clearModifiers();
        for (ItemAttributeModifiers.Entry entry : out) {
            event.addModifier(entry.attribute(), entry.modifier());
        }
    }
}
