/*
 * Wires the shared client code into Fabric's client events. It first points FabricPlatform's send
 * hook at client networking and calls ClientHooks.init. It then forwards screen init, ticks,
 * disconnects, tooltips and client tag loads to ClientHooks, and the four clientbound payloads to
 * Sync. The /gearbalancer client command runs ClientHooks.command when given no arguments and
 * otherwise relays its text to the server as a chat command.
 */
package com.eltelio.gearbalancer.fabric;

import com.eltelio.gearbalancer.client.ClientHooks;
import com.eltelio.gearbalancer.client.MenuButton;
import com.eltelio.gearbalancer.sync.Payloads;
import com.eltelio.gearbalancer.sync.Sync;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.fabricmc.fabric.api.event.lifecycle.v1.CommonLifecycleEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;

public final class FabricClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        // This must be set before anything sends to the server, or Platform.sendToServer falls
        // back to FabricPlatform's default hook, which does nothing with the payload.
        FabricPlatform.toServer = ClientPlayNetworking::send;
        ClientHooks.init();
        ScreenEvents.AFTER_INIT.register((game, screen, width, height) -> {
            // MenuButton.pause is given the screen's current widgets and returns null when no
            // button should be added, so the list is only changed for a non-null result.
            var button = MenuButton.pause(screen, Screens.getWidgets(screen));
            if (button != null) Screens.getWidgets(screen).add(button);
        });
        KeyMapping.Category.register(ClientHooks.CATEGORY.id());
        KeyMappingHelper.registerKeyMapping(ClientHooks.OPEN);
        ClientTickEvents.END_CLIENT_TICK.register(game -> ClientHooks.tick());
        ClientPlayConnectionEvents.DISCONNECT.register((handler, game) -> ClientHooks.loggedOut());
        ItemTooltipCallback.EVENT.register((stack, context, flag, lines) -> ClientHooks.tooltip(stack, lines));

        CommonLifecycleEvents.TAGS_LOADED.register((registries, client) -> {
            // Only client-side tag loads are handled here; GearBalancerFabric handles server-side
            // loads with the opposite check.
            if (client) ClientHooks.tagsReceived();
        });
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, context) -> dispatcher.register(ClientCommands.literal("gearbalancer")
            .executes(command -> { ClientHooks.command(); return 1; })
            .then(ClientCommands.argument("args", StringArgumentType.greedyString())
                .executes(command -> forward(StringArgumentType.getString(command, "args"))))));

        // These payload types are registered as clientbound in GearBalancerFabric.payloads, and
        // all four go to the same Sync.toClient consumer.
        ClientPlayNetworking.registerGlobalReceiver(Payloads.Hello.TYPE, (payload, context) -> Sync.toClient.accept(payload));
        ClientPlayNetworking.registerGlobalReceiver(Payloads.Chunk.TYPE, (payload, context) -> Sync.toClient.accept(payload));
        ClientPlayNetworking.registerGlobalReceiver(Payloads.Originals.TYPE, (payload, context) -> Sync.toClient.accept(payload));
        ClientPlayNetworking.registerGlobalReceiver(Payloads.Result.TYPE, (payload, context) -> Sync.toClient.accept(payload));
    }

    /**
     * Rebuilds the command without its slash, so arguments "a b" are sent as "gearbalancer a b".
     * With no connection nothing is sent, but 1 is still returned as success.
     */
    private static int forward(final String args) {
        var connection = Minecraft.getInstance().getConnection();
        if (connection != null) connection.send(new ServerboundChatCommandPacket("gearbalancer " + args));
        return 1;
    }
}
