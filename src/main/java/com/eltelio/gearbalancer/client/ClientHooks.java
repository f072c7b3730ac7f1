/*
 * Connects the mod's client events to its sync, rule and screen code. init routes server payloads
 * to SyncClient and makes every removal change set tabsDirty and wake the CLIENT_TICK hook. tick
 * runs work only while that hook is awake, and work puts the hook back to sleep once tabs, checks,
 * sync and catalog are all idle, so an idle client skips this work. Key presses are polled on
 * every tick regardless of the hook. Tag reloads and the command are handed to the game thread,
 * which then runs reloaded or open.
 */
package com.eltelio.gearbalancer.client;

import com.eltelio.gearbalancer.client.check.CheckRunner;
import com.eltelio.gearbalancer.client.ui.BalanceScreen;
import com.eltelio.gearbalancer.rules.Hooks;
import com.eltelio.gearbalancer.rules.Removal;
import com.eltelio.gearbalancer.rules.RuleEngine;
import com.eltelio.gearbalancer.sync.Sync;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;

public final class ClientHooks {
    public static final KeyMapping.Category CATEGORY = new KeyMapping.Category(Identifier.fromNamespaceAndPath("gear_balancer", "main"));
    /**
     * The key starts unbound (InputConstants.UNKNOWN), so the player must assign it before keys
     * can open anything.
     */
    public static final KeyMapping OPEN = new KeyMapping("key.gear_balancer.open", InputConstants.UNKNOWN.getValue(), CATEGORY);

    /**
     * Set when removals change, which turns on the client tick that clears the creative tab cache
     * once a world is joined.
     */
    private static volatile boolean tabsDirty;

    private ClientHooks() {
    }

    public static void init() {
        // Every payload from the server goes to SyncClient.receive.
        Sync.toClient = SyncClient::receive;
        Removal.changed = () -> {
            // The flag is set before the hook is woken, so the first work call after waking
            // already sees the pending tab clear.
            tabsDirty = true;
            Hooks.set(Hooks.Kind.CLIENT_TICK, true);
        };
    }

    public static void loggedOut() {
        // Sync state is reset before the catalog is dropped, so a later rebuild cannot pick up the
        // rules of the world just left.
        SyncClient.loggedOut();
        Catalog.get().invalidate();
    }

    public static void tooltip(final ItemStack stack, final List<Component> lines) {
        // A null result means the engine leaves the tooltip alone; otherwise the caller's own list
        // is refilled in place, because the caller keeps that list reference.
        final List<Component> out = RuleEngine.tooltip(stack, lines, Component::getString, Component::literal);
        if (out == null) {
            return;
        }
        lines.clear();
        lines.addAll(out);
    }

    public static void tagsReceived() {
        // execute runs reloaded on the game thread: at once if already on it, otherwise queued.
        Minecraft.getInstance().execute(ClientHooks::reloaded);
    }

    public static void command() {
        // schedule always queues the task instead of running it inline, so the screen opens after
        // the current command handling returns.
        Minecraft.getInstance().schedule(ClientHooks::open);
    }

    /**
     * Clears the creative tab cache after a removal change, but only once a player, level and
     * connection are present.
     */
    private static void tabs() {
        final Minecraft game = Minecraft.getInstance();
        // The flag stays set while not in a world, so the clear waits for a later tick after
        // joining.
        if (!tabsDirty || game.player == null || game.level == null || game.getConnection() == null) {
            return;
        }
        tabsDirty = false;
        // Dropping the cached parameters makes the creative tabs rebuild their contents, now
        // without removed items.
        CreativeModeTabs.CACHED_PARAMETERS = null;
    }

    public static void tick() {
        if (Hooks.on(Hooks.Kind.CLIENT_TICK)) {
            work();
        }
        keys();
    }

    /** Runs the pending client work and lets the tick sleep once everything is idle. */
    public static void work() {
        tabs();
        CheckRunner.tick();
        SyncClient.tick();
        Catalog.get().tick();
        // All four parts must be idle; a set tabsDirty keeps the tick awake until a world is
        // joined and tabs() clears it.
        Hooks.sleepIf(Hooks.Kind.CLIENT_TICK, () -> !tabsDirty && CheckRunner.idle() && SyncClient.idle()
                && Catalog.get().idle());
    }

    public static void keys() {
        final Minecraft game = Minecraft.getInstance();
        // The loop drains every queued press, so presses that arrive while a screen is open are
        // used up rather than replayed later.
        while (OPEN.consumeClick()) {
            // Only opens over the world, never on top of another screen.
            if (game.level != null && game.gui.screen() == null) {
                open();
            }
        }
    }

    public static void screenOpened() {
        // The KEYS hook stays off while the key is unbound, because there is then nothing to poll.
        Hooks.set(Hooks.Kind.KEYS, !OPEN.isUnbound());
    }

    private static void open() {
        final Minecraft game = Minecraft.getInstance();
        // When viewing is denied, the player gets a chat message instead of the screen, if a
        // player exists.
        if (!SyncClient.canView()) {
            if (game.player != null) {
                game.player.sendSystemMessage(Component.translatable("gear_balancer.view.off"));
            }
            return;
        }
        game.gui.setScreen(new BalanceScreen(null));
    }

    private static void reloaded() {
        // Synced rules are re-applied before the catalog is invalidated, so any rebuild reads the
        // retagged rules; a rebuild starts at once only when the balance screen is showing.
        SyncClient.retag();
        Catalog.get().invalidate();
        if (Minecraft.getInstance().gui.screen() instanceof BalanceScreen) {
            Catalog.get().ensure();
        }
    }
}
