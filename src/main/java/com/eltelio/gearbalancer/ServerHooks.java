/*
 * Static entry points the loader's server events call, each passing the work on to the rule
 * classes. On each tick the worn scan runs first; every 20 ticks, if any items are removed, each
 * online player is swept; every SAVE_EVERY ticks the removal state is saved; the link runner runs
 * last. An entity is refused when it is a removed or disallowed mob; otherwise the projectile
 * rules and then the mob rules are applied. Trader interactions drop removed offers.
 */
package com.eltelio.gearbalancer;

import com.eltelio.gearbalancer.rules.LinkRunner;
import com.eltelio.gearbalancer.rules.MobRules;
import com.eltelio.gearbalancer.rules.ProjectileRules;
import com.eltelio.gearbalancer.rules.Removal;
import com.eltelio.gearbalancer.rules.RuleEngine;
import com.eltelio.gearbalancer.rules.ServerRules;
import com.eltelio.gearbalancer.rules.WorldRules;
import com.eltelio.gearbalancer.scan.WornRun;
import com.eltelio.gearbalancer.sync.Sync;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.chunk.LevelChunk;

/** What the rules do on the server, fired from the loader's events. */
public final class ServerHooks {

    /**
     * At 20 ticks a second, 100 ticks are five seconds; both checks use the tick count's
     * remainder, so at tick 100 the sweep and the save run on the same tick.
     */
    private static final int SAVE_EVERY = 100;        // in ticks: five seconds

    private ServerHooks() {}

    /** Every server tick: removed items are swept once a second, the removal state saved every few seconds. */
    public static void tick(MinecraftServer server) {
        WornRun.tick(server);
        // Removal.anyItems is checked second, so when nothing is removed the player list is not
        // walked at all.
        if (server.getTickCount() % 20 == 0 && Removal.anyItems()) {
            server.getPlayerList().getPlayers().forEach(Removal::scan);
        }
        if (server.getTickCount() % SAVE_EVERY == 0) {
            Removal.save();
        }
        LinkRunner.tick(server);
    }

    public static void starting() {
        ServerRules.start();
    }

    public static void stopped() {
        WornRun.stop();
        ServerRules.stop();
    }

    /** After a datapack sync the guns are given the current numbers. */
    public static void datapackSync(MinecraftServer server) {
        // Uses the step map of the rules active when the sync fires; on a loader without gun
        // support the default applyGuns does nothing.
        Platform.get().applyGuns(RuleEngine.current().fields(), server, false);
    }

    public static void chunkLoaded(LevelChunk chunk) {
        // Chunks are converted only when some block replacement rule exists; the
        // allow_world_changes setting is handed on to WorldRules.
        if (WorldRules.replacesBlocks()) {
            WorldRules.convert(chunk, Sync.settings().allow_world_changes);
        }
    }

    /**
     * True when the entity must not join the world: a removed or disallowed mob. Players and client-side entities
     * are never refused; everything else that joins gets the projectile and mob rules.
     */
    public static boolean blocksJoin(Entity entity) {
        if (entity.level().isClientSide() || entity instanceof Player) {
            return false;
        }
        // Client-side entities have already returned, so the level here is a ServerLevel. A
        // refused entity gets neither projectile nor mob rules, because this returns first.
        if (Removal.blocksMob(entity) || !Removal.allowMob(entity, ((ServerLevel) entity.level()).getServer())) {
            return true;
        }
        ProjectileRules.joined(entity);
        if (entity instanceof LivingEntity living) {
            MobRules.apply(living);
        }
        return false;
    }

    /** Drops removed items from a trader's offers when a player interacts with it. */
    public static void interacted(Entity target) {
        // anyRemoved is tested first, so an interaction costs nothing when nothing is removed;
        // only traders on the server side have their offers changed.
        if (Removal.anyRemoved() && !target.level().isClientSide() && target instanceof AbstractVillager trader) {
            trader.getOffers().removeIf(Removal::offerRemoved);
        }
    }
}
