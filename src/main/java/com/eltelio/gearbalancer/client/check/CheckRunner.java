/*
 * Drives the player check from the client tick as a stage machine: IDLE, LEAVE, CREATE, JOIN, RUN,
 * DONE and back to IDLE. begin() resets the shared state, picks a fresh world folder, installs the
 * check rules and turns on the tick hook. Then tick() takes one step per tick, using waited as a
 * tick counter for delays and timeouts. The integrated server thread publishes its WornRun and a
 * start failure through volatile fields, which RUN and CheckScreen read. finish() restores the
 * normal rules, leaves and deletes the check world and shows CheckResultScreen.
 */
package com.eltelio.gearbalancer.client.check;

import com.eltelio.gearbalancer.Common;
import com.eltelio.gearbalancer.client.Catalog;
import com.eltelio.gearbalancer.rules.Hooks;
import com.eltelio.gearbalancer.scan.WornRun;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.level.storage.LevelStorageSource;

/**
 * The client side of the player check.
 *
 * <p>It runs as a state machine that advances on the client tick: leaving the current world,
 * creating a fresh check world, joining it, running the check, and reporting the result. The
 * check world is deleted afterwards.
 */
public final class CheckRunner {

  private CheckRunner() {}

  /**
   * Only IDLE accepts begin(), and tick() returns at once in IDLE.
   */
  private enum Stage { IDLE, LEAVE, CREATE, JOIN, RUN, DONE }

  private static Stage stage = Stage.IDLE;
  /**
   * Name of the check world folder; emptied after deletion so the prefix test in delete() skips
   * any later call.
   */
  private static String folder = "";
  /**
   * Client ticks counted since the current stage started its timing; stages that wait reset it to
   * zero.
   */
  private static int waited;
  private static boolean success;
  /**
   * Items checked, copied from the run when it finishes; only reported when success is true.
   */
  private static int result;

  // Written by the integrated server thread, read by the render thread.
  private static volatile WornRun run;
  private static volatile boolean startFailed;

  /** Progress for the screen. Zero before the check has started. */
  static int checked() {
    // Reads the volatile field once so the null test and the field read use the same run object.
    WornRun r = run;
    return r == null ? 0 : r.checked;
  }

  static int total() {
    WornRun r = run;
    return r == null ? 0 : r.total;
  }

  /** Starts the check unless one is already running. */
  public static void begin() {
    if (stage != Stage.IDLE) {
      return;
    }
    // The current time in base 36 keeps the name short and different from one check to the next;
    // for example 35 would be written "z".
    folder = "gear_balancer_check_" + Long.toString(System.currentTimeMillis(), 36);
    success = false;
    startFailed = false;
    run = null;
    waited = 0;
    // Rules for the check: the server's synced files, unless playing locally.
    com.eltelio.gearbalancer.sync.Sync.checkRules(
        com.eltelio.gearbalancer.client.SyncClient.local()
            ? null : com.eltelio.gearbalancer.client.SyncClient.files());
    stage = Stage.LEAVE;
    // Turns on the client tick hook that drives tick().
    Hooks.set(Hooks.Kind.CLIENT_TICK, true);
  }

  public static boolean idle() {
    return stage == Stage.IDLE;
  }

  /** Ends the check early once its world is opening or running. */
  static void cancel() {
    // In LEAVE or CREATE this does nothing; the next tick then handles DONE and runs finish().
    if (stage == Stage.JOIN || stage == Stage.RUN) {
      stage = Stage.DONE;
    }
  }

  public static void tick() {
    if (stage == Stage.IDLE) {
      return;
    }
    Minecraft mc = Minecraft.getInstance();
    // Counts every tick, including the tick that changes stage, which is why each timed stage
    // zeroes it when it starts.
    waited++;

    switch (stage) {
      case LEAVE -> {
        // Leave any open world before the check world is created.
        if (mc.level != null) {
          leave(mc);
        }
        // LEAVE lasts one tick; from here CREATE waits at least 20 ticks, about one second at 20
        // ticks per second.
        waited = 0;
        stage = Stage.CREATE;
      }
      case CREATE -> {
        // Wait for the old world to close and any overlay to clear before creating the new one.
        if (mc.gui.overlay() != null || mc.level != null || waited < 20) {
          return;
        }
        waited = 0;
        // The stage moves to JOIN before create() is called, so the JOIN timeout counts from the
        // request to open the world.
        stage = Stage.JOIN;
        create(mc);
      }
      case JOIN -> {
        // 60 * 60 is 3600 ticks, about three minutes at 20 ticks per second.
        if (mc.gui.screen() instanceof DisconnectedScreen || waited > 60 * 60) {
          // The world did not open in time or the connection dropped, so the check gives up.
          Common.LOGGER.error("The player check world did not open");
          stage = Stage.DONE;
          return;
        }
        IntegratedServer server = mc.getSingleplayerServer();
        // Keeps waiting until the client has both a level and a player and the integrated server
        // exists.
        if (mc.level == null || mc.player == null || server == null) {
          return;
        }
        // RUN starts before the server task below has run, so early RUN ticks see run still null
        // and just wait.
        stage = Stage.RUN;
        waited = 0;
        // Copied into a local so the lambda, which runs later on the server thread, uses this
        // check's folder.
        final String expected = folder;
        // The game rules and the check itself are set up on the server thread.
        server.execute(() -> {
          try {
            // Game rules for a quiet check world: no mob spawning, no mob griefing, no fire
            // spread, a kept inventory and no advancement messages.
            net.minecraft.world.level.gamerules.GameRules rules = server.getGameRules();
            rules.set(net.minecraft.world.level.gamerules.GameRules.SPAWN_MOBS, false, server);
            rules.set(net.minecraft.world.level.gamerules.GameRules.MOB_GRIEFING, false, server);
            rules.set(net.minecraft.world.level.gamerules.GameRules.FIRE_SPREAD_RADIUS_AROUND_PLAYER,
                0, server);
            rules.set(net.minecraft.world.level.gamerules.GameRules.KEEP_INVENTORY, true, server);
            rules.set(net.minecraft.world.level.gamerules.GameRules.SHOW_ADVANCEMENT_MESSAGES,
                false, server);
            run = WornRun.start(server, expected);
          } catch (RuntimeException broken) {
            Common.LOGGER.error("The player check did not start", broken);
            // RUN sees this on the next client tick and ends the check; run stays null, so the
            // result is reported as failed.
            startFailed = true;
          }
        });
      }
      case RUN -> {
        WornRun r = run;
        // A failed start or a world that closed ends the check.
        if (startFailed || mc.level == null
            || mc.gui.screen() instanceof DisconnectedScreen) {
          stage = Stage.DONE;
          return;
        }
        // Reopens the progress screen on any tick where another screen has replaced it.
        if (!(mc.gui.screen() instanceof CheckScreen)) {
          mc.gui.setScreen(new CheckScreen());
        }
        // success and result are written only here, so a cancel, a timeout or a failed start
        // always leads to the failed report.
        if (r != null && r.finished) {
          success = !r.failed;
          result = r.checked;
          stage = Stage.DONE;
        }
      }
      case DONE -> {
        // Handled in a single tick, because finish() sets the stage back to IDLE first.
        finish(mc);
      }
      default -> {}
    }
  }

  private static void leave(Minecraft mc) {
    mc.disconnectFromWorld(ClientLevel.DEFAULT_QUIT_MESSAGE);
    mc.gui.setScreen(new TitleScreen());
  }

  private static void create(Minecraft mc) {
    // The world name is translated text taken at creation time; the folder on disk is the separate
    // folder field.
    LevelSettings settings = new LevelSettings(
        Component.translatable("gear_balancer.check.world").getString(),
        GameType.CREATIVE,
        new LevelSettings.DifficultySettings(Difficulty.PEACEFUL, false, false),
        true,
        WorldDataConfiguration.DEFAULT);
    // A flat world with a fixed seed.
    mc.createWorldOpenFlows().createFreshLevel(folder, settings,
        new WorldOptions(1L, false, false),
        access -> access.lookupOrThrow(net.minecraft.core.registries.Registries.WORLD_PRESET)
            .getOrThrow(WorldPresets.FLAT).value().createWorldDimensions(),
        new TitleScreen());
  }

  private static void finish(Minecraft mc) {
    // Set first, so later ticks do nothing while the world is left and deleted.
    stage = Stage.IDLE;
    WornRun.stop();
    // Back to the normal rules.
    com.eltelio.gearbalancer.sync.Sync.checkRules(null);
    run = null;
    // After a cancel or a failed start the check world can still be open, and it is closed here
    // before its folder is deleted.
    if (mc.level != null) {
      leave(mc);
    }
    delete(mc);
    // Makes the catalogue drop what it built while the check rules were active.
    Catalog.get().invalidate();

    // result is only passed into the report when the run finished without failing.
    Component report = success
        ? Component.translatable("gear_balancer.check.done", result)
        : Component.translatable("gear_balancer.check.failed");
    Common.LOGGER.info("Player check: {}", report.getString());
    mc.gui.setScreen(new CheckResultScreen(report));
  }

  private static void delete(Minecraft mc) {
    // Only ever the folder this class created, identified by its prefix.
    if (!folder.startsWith("gear_balancer_check_")) {
      return;
    }
    // try-with-resources closes the storage access even when the deletion throws.
    try (LevelStorageSource.LevelStorageAccess access = mc.getLevelSource().createAccess(folder)) {
      access.deleteLevel();
    } catch (IOException | RuntimeException broken) {
      Common.LOGGER.warn("Could not delete the check world {}", folder, broken);
    }
    // Cleared so that a second delete() without a new begin() returns at the prefix test.
    folder = "";
  }
}
