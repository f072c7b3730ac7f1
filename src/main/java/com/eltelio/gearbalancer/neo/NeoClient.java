/*
 * Registers the hooks that exist only on the client. It makes client-to-server sending real, adds
 * a config screen and a pause-menu button, and registers a key mapping and a client command. It
 * also routes ticks, input, tooltips, tag updates and logout to ClientHooks. Ticks, input and
 * tooltips go through NeoHooks, so they follow the same on/off switching by kind as the server
 * rules.
 */
package com.eltelio.gearbalancer.neo;

import com.eltelio.gearbalancer.client.ClientHooks;
import com.eltelio.gearbalancer.client.MenuButton;
import com.eltelio.gearbalancer.rules.Hooks;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.commands.Commands;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModLoadingContext;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

final class NeoClient {

    private NeoClient() {
    }

    static void register(IEventBus bus) {
        // Until this assignment NeoPlatform.toServer does nothing, so sendToServer is a no-op
        // where this method never runs.
        NeoPlatform.toServer =
                payload -> ClientPacketDistributor.sendToServer(payload);

        ModLoadingContext.get().getActiveContainer().registerExtensionPoint(
                IConfigScreenFactory.class, (container, parent) -> MenuButton.config(parent));
        // Fires after every screen init. A null from MenuButton.pause means that screen gets no
        // button.
        NeoForge.EVENT_BUS.addListener((ScreenEvent.Init.Post event) -> {
            ClientHooks.screenOpened();
            AbstractWidget button = MenuButton.pause(event.getScreen(), event.getListenersList());
            if (button != null) event.addListener(button);
        });

        ClientHooks.init();

        bus.addListener((RegisterKeyMappingsEvent event) -> {
            event.registerCategory(ClientHooks.CATEGORY);
            event.register(ClientHooks.OPEN);
        });

        NeoHooks.when(Hooks.Kind.CLIENT_TICK, ClientTickEvent.Post.class,
                event -> ClientHooks.work());
        // Both key presses and finished mouse clicks call ClientHooks.keys, so key mappings bound
        // to mouse buttons are also checked.
        NeoHooks.when(Hooks.Kind.KEYS, InputEvent.Key.class,
                event -> ClientHooks.keys());
        NeoHooks.when(Hooks.Kind.KEYS, InputEvent.MouseButton.Post.class,
                event -> ClientHooks.keys());
        NeoForge.EVENT_BUS.addListener(
                (ClientPlayerNetworkEvent.LoggingOut event) -> ClientHooks.loggedOut());

        NeoHooks.when(Hooks.Kind.TOOLTIPS, EventPriority.LOWEST,
                ItemTooltipEvent.class,
                event -> ClientHooks.tooltip(event.getItemStack(), event.getToolTip()));
        NeoForge.EVENT_BUS.addListener(
                (TagsUpdatedEvent event) -> ClientHooks.tagsReceived());

        // Registers a client-side /gearbalancer command that opens through ClientHooks.command and
        // returns 1 to report success.
        NeoForge.EVENT_BUS.addListener(
                (RegisterClientCommandsEvent event) -> event.getDispatcher().register(
                        Commands.literal("gearbalancer").executes(ctx -> {
                            ClientHooks.command();
                            return 1;
                        })));
    }
}
