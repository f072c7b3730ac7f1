/*
 * Wires the client side: a config screen factory, a pause-menu button, an open key, a
 * `/gearbalancer` client command, and hook-gated listeners for ticks, input and tooltips. A
 * CLIENT_TICK listener runs pending client work at each tick end. It puts its hook to sleep once
 * tabs, checks, sync and the catalog are all idle. `Removal.changed` marks the tabs dirty and
 * wakes that hook again. Received sync payloads are routed to `SyncClient.receive`. `register`
 * expects the mod bus, where the key mapping is registered, while the other listeners go on the
 * game bus.
 */
package com.eltelio.gearbalancer.forge;

import com.eltelio.gearbalancer.client.Catalog;
import com.eltelio.gearbalancer.client.MenuButton;
import com.eltelio.gearbalancer.client.SyncClient;
import com.eltelio.gearbalancer.client.check.CheckRunner;
import com.eltelio.gearbalancer.client.ui.BalanceScreen;
import com.eltelio.gearbalancer.port.Access;
import com.eltelio.gearbalancer.rules.Hooks;
import com.eltelio.gearbalancer.rules.Removal;
import com.eltelio.gearbalancer.rules.RuleEngine;
import com.eltelio.gearbalancer.sync.Sync;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TagsUpdatedEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;

/** All client-only wiring. */
final class ForgeClient {
    /**
     * The default key comes from `InputConstants.f_84822_`; the mapping only becomes active after
     * registration in `register`.
     */
    private static final KeyMapping OPEN = new KeyMapping("key.gear_balancer.open", InputConstants.f_84822_.m_84873_(), "key.categories.gear_balancer");

    private ForgeClient() {}

    static void register(IEventBus client) {
        IEventBus game = MinecraftForge.EVENT_BUS;
        ModLoadingContext.get().registerExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class,
                () -> new ConfigScreenHandler.ConfigScreenFactory((minecraft, parent) -> MenuButton.config(parent)));

        game.addListener((ScreenEvent.Init.Post event) -> {
            // Each screen init recomputes the KEYS hook from `OPEN.m_90862_()`, which subscribes
            // or drops the input listeners below.
            Hooks.set(Hooks.Kind.KEYS, !OPEN.m_90862_());
            // `MenuButton.pause` may return null for screens it does not handle, and then no
            // widget is added.
            AbstractWidget button = MenuButton.pause(event.getScreen(), event.getListenersList());
            if (button != null) {
                event.addListener(button);
            }
        });
        client.addListener((RegisterKeyMappingsEvent event) -> event.register(OPEN));

        // Subscribed only while client work is pending.
        ForgeListeners.when(Hooks.Kind.CLIENT_TICK, TickEvent.ClientTickEvent.class, event -> {
            // Work runs once per tick, in the END phase only.
            if (event.phase == TickEvent.Phase.END) {
                work();
            }
        });

        Sync.toClient = SyncClient::receive;
        // Marks the tabs dirty and wakes the tick hook, so `tabs()` rebuilds them at the next tick
        // end.
        Removal.changed = () -> {
            tabsDirty = true;
            Hooks.set(Hooks.Kind.CLIENT_TICK, true);
        };

        // Key and mouse input both check the open key.
        ForgeListeners.when(Hooks.Kind.KEYS, InputEvent.Key.class, event -> keys());
        // Mouse buttons are checked too, so the open key also works when it is bound to a mouse
        // button.
        ForgeListeners.when(Hooks.Kind.KEYS, InputEvent.MouseButton.Post.class, event -> keys());

        // Logging out resets the sync state and drops the catalog, so a later server starts fresh.
        game.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> {
            SyncClient.loggedOut();
            Catalog.get().invalidate();
        });

        // At LOWEST priority the rule engine sees the tooltip after other mods' additions. A null
        // result keeps the tooltip as it is; otherwise the same list object is refilled.
        ForgeListeners.when(Hooks.Kind.TOOLTIPS, EventPriority.LOWEST, ItemTooltipEvent.class, event -> {
            List<Component> out = RuleEngine.tooltip(event.getItemStack(), event.getToolTip(), Component::getString, Component::m_237113_);
            if (out == null) {
                return;
            }
            event.getToolTip().clear();
            event.getToolTip().addAll(out);
        });

        game.addListener((TagsUpdatedEvent event) -> {
            // Only tag updates received from the server trigger a reload, which is queued onto the
            // game's executor.
            if (event.getUpdateCause() == TagsUpdatedEvent.UpdateCause.CLIENT_PACKET_RECEIVED) {
                Minecraft.m_91087_().execute(ForgeClient::reloaded);
            }
        });

        game.addListener((RegisterClientCommandsEvent event) -> event.getDispatcher().register(Commands.m_82127_("gearbalancer")
                .executes(context -> {
                    // The screen is opened through `m_6937_` rather than directly inside the
                    // command callback.
                    Minecraft.m_91087_().m_6937_(ForgeClient::open);
                    return 1;
                })));
    }

    /**
     * Written from the `Removal.changed` callback and read on ticks, hence volatile.
     */
    private static volatile boolean tabsDirty;

    /** Rebuilds the creative tabs after removals changed. */
    private static void tabs() {
        Minecraft game = Minecraft.m_91087_();
        // While the player, level or connection is missing, the flag stays set. Because of that,
        // `work` will not sleep and the rebuild is retried each tick.
        if (!tabsDirty || game.f_91074_ == null || game.f_91073_ == null || game.m_91403_() == null) {
            return;
        }
        // The flag is cleared before rebuilding, so a removal arriving during the rebuild marks
        // the tabs dirty again.
        tabsDirty = false;
        Access.clearTabParameters();
        // The operator flag combines `m_36337_()` with the `m_257871_` option, and is passed to
        // `m_269226_`.
        boolean operator = game.f_91074_.m_36337_() && game.f_91066_.m_257871_().m_231551_();
        CreativeModeTabs.m_269226_(game.m_91403_().m_247016_(), operator, game.f_91073_.m_9598_());
    }

    private static void work() {
        tabs();
        CheckRunner.tick();
        SyncClient.tick();
        Catalog.get().tick();
        // The hook sleeps only when all four sources are idle. Because `work` runs them all first,
        // each gets at least one tick after waking.
        Hooks.sleepIf(Hooks.Kind.CLIENT_TICK, () -> !tabsDirty && CheckRunner.idle() && SyncClient.idle() && Catalog.get().idle());
    }

    private static void keys() {
        Minecraft game = Minecraft.m_91087_();
        // Drains every queued press of the key, so presses that piled up open the screen at most
        // once each.
        while (OPEN.m_90859_()) {
            // Opens only while `f_91073_` is set and no screen is shown.
            if (game.f_91073_ != null && game.f_91080_ == null) {
                open();
            }
        }
    }

    private static void open() {
        Minecraft game = Minecraft.m_91087_();
        // Without view permission, the player gets a chat message instead of the screen, and only
        // if a player exists.
        if (!SyncClient.canView()) {
            if (game.f_91074_ != null) {
                game.f_91074_.m_5661_(Component.m_237115_("gear_balancer.view.off"), false);
            }
            return;
        }
        // A null parent is passed to BalanceScreen.
        game.m_91152_(new BalanceScreen(null));
    }

    /**
     * Re-tags the sync data and invalidates the catalog, then rebuilds the catalog at once only if
     * the balance screen is showing; otherwise it is rebuilt later on demand.
     */
    private static void reloaded() {
        SyncClient.retag();
        Catalog.get().invalidate();
        if (Minecraft.m_91087_().f_91080_ instanceof BalanceScreen) {
            Catalog.get().ensure();
        }
    }
}
