/*
 * Runs one scan-then-wear check at a time, held in the static current. start() accepts only a
 * world whose folder has the check prefix and the expected name. The server calls tick() every
 * tick, and step() waits out the settle ticks and for a player. It then runs Scan slices with the
 * first player until the scan is done, builds a WornCheck from the scan's rows and raises the tick
 * rate. After that it drives the check one tick at a time, saving partial results every 250 rows
 * and final results at the end. Any throw marks the run failed and finished.
 */
package com.eltelio.gearbalancer.scan;

import com.eltelio.gearbalancer.Common;
import com.eltelio.gearbalancer.core.Worn;
import com.eltelio.gearbalancer.rules.Hooks;

import java.time.Instant;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.LevelResource;

/** Runs the scan and the player check over many server ticks. */
public final class WornRun {
    /**
     * World folders for the check must start with this.
     */
    public static final String PREFIX = "gear_balancer_check_";
    /**
     * Read into a local before use, so a concurrent stop() cannot null it out mid-call.
     */
    private static volatile WornRun current;

    private final MinecraftServer server;
    /** The scan whose rows the check uses. */
    private final Scan scan;
    private WornCheck check;
    /** Ticks to wait before starting. */
    private int settle = 100;
    /** Checked count at the last save. */
    private int lastSaved;
    /**
     * Volatile progress and status fields for readers outside the tick.
     */
    public volatile int checked, total;
    public volatile boolean finished, failed;

    private WornRun(MinecraftServer server) {
        // The scan is built at construction; only its slices wait for settle.
        this.server = server;
        /* Creative tabs are not rebuilt here. */
        scan = new Scan(server.overworld().enabledFeatures(), server.registryAccess(), false, false);
    }

    /** Refuses unless the world folder is a check world with the expected name. */
    public static WornRun start(MinecraftServer server, String expectedFolder) {
        // Last path component of the normalized absolute world path.
        String folder = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize()
                .getFileName().toString();
        // Both the prefix and the exact expected name must match.
        if (!folder.startsWith(PREFIX) || !folder.equals(expectedFolder))
            throw new IllegalStateException("Not a check world: " + folder);
        // Replaces any earlier run.
        current = new WornRun(server);
        Hooks.refresh();
        return current;
    }

    /**
     * Also drops WornCheck's static attribute cache so the player object is released.
     */
    public static void stop() { current = null; WornCheck.forget(); Hooks.refresh(); }
    public static boolean running() { WornRun run = current; return run != null && !run.finished; }

    /** A failure stops only this run. */
    public static void tick(MinecraftServer server) {
        WornRun run = current;
        // Ticks from another server, or after the run finished, are ignored.
        if (run == null || run.server != server || run.finished) return;
        try { run.step(); }
        catch (Throwable t) {
            Common.LOGGER.error("The player check failed", t);
            run.failed = true;
            run.finished = true;
        }
        /* Restore the normal tick rate and refresh the hooks once the run has ended. */
        if (run.finished) { server.tickRateManager().setTickRate(20f); Hooks.refresh(); }
    }

    private void step() {
        // Skips the first 100 ticks.
        if (settle-- > 0) return;
        if (server.getPlayerList().getPlayers().isEmpty()) return;
        // The first listed player is used for both the scan and the check.
        ServerPlayer player = server.getPlayerList().getPlayers().get(0);
        if (!scan.done()) {
            scan.slice(player);
            // The check is built on the tick the scan finishes; wearing starts on a later tick.
            if (!scan.done()) return;
            check = new WornCheck(scan.found, scan.stacks);
            total = check.total();
            /* Run ticks faster for the check. */
            server.tickRateManager().setTickRate(100f);
            return;
        }
        /* Respawn a dead player before going on. */
        if (!player.isAlive()) {
            // Respawning uses the tick; the check resumes on a later one.
            server.getPlayerList().respawn(player, false, Entity.RemovalReason.KILLED);
            return;
        }
        // Reapplied each step, including to a respawned player.
        player.setPermanentlyInvulnerable(true);
        check.tick(player);
        checked = check.checked();
        /* Save partial results every 250 rows. */
        if (checked - lastSaved >= 250) save(false);
        // The final save runs once, since finished stops further ticks.
        if (check.done()) {
            save(true);
            finished = true;
        }
    }

    /** Writes the results, partial or complete. */
    private void save(boolean complete) {
        // Updated on both partial and complete saves.
        lastSaved = checked;
        Worn worn = check.worn;
        worn.fingerprint = Common.fingerprint();
        worn.created = Instant.now().toString();
        worn.complete = complete;
        // A complete run writes worn.json; partial saves overwrite worn-partial.json.
        Common.write(Common.data().resolve(complete ? "worn.json" : "worn-partial.json"), worn.write());
    }
}
