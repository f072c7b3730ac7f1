/* Part of the start example: plays the Fabric loader on the client and a game client joined to a FabricServer. */
package com.eltelio.gearbalancer.example;

import com.eltelio.gearbalancer.fabric.FabricClient;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import java.util.UUID;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;

/** The client of a player on a remote server: what the server sends reaches the client on each tick, and back. */
public final class FabricClientGame {
    public static final Minecraft GAME = Minecraft.getInstance();
    static final CommandDispatcher<FabricClientCommandSource> COMMANDS = new CommandDispatcher<>();

    static {
        GAME.gameDirectory = FabricServer.GAME;
        GAME.gui.initListeners.add(screen -> ScreenEvents.AFTER_INIT.invoker().afterInit(GAME, screen, screen.width, screen.height));
        GAME.disconnectListeners.add(() -> ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(null, GAME));
        // A world the client creates gets its own server, which the client then joins as its host.
        GAME.worldOpener = folder -> {
            IntegratedServer world = new IntegratedServer(GAME.gameDirectory.resolve("saves").resolve(folder), new GameProfile(UUID.randomUUID(), "Player"), FabricServer.recipes());
            new FabricClientGame(new FabricServer(world, null), "Player", 4, world);
        };
        new FabricClient().onInitializeClient();
        ClientCommandRegistrationCallback.EVENT.invoker().register(COMMANDS, null);
    }

    public final FabricServer host;
    public final ServerPlayer onServer;
    public final LocalPlayer player;
    private int delivered;

    /** The connection the client now plays on. */
    private static FabricClientGame active;

    /** The named player joins the host from this client, at the given permission level. */
    public FabricClientGame(FabricServer host, String name, int level) {
        this(host, name, level, null);
    }

    /** As above; hosting is the server of the client's own world, or null for a remote server. */
    FabricClientGame(FabricServer host, String name, int level, IntegratedServer hosting) {
        active = this;
        this.host = host;
        player = new LocalPlayer(new ClientLevel(), new PermissionSet(level));
        GAME.join(player, new ClientPacketListener(packet -> {
            if (packet instanceof CustomPacketPayload payload) ServerPlayNetworking.receive(onServer(), payload);
            else if (packet instanceof ServerboundChatCommandPacket command) {
                try { host.type(command.command(), level); } catch (Exception refused) { player.sendSystemMessage(Component.literal(refused.getMessage())); }
            }
        }), hosting == null ? new ServerData("Server", "localhost:25565") : null, hosting);
        onServer = host.join(name, level);
        deliver();
    }

    private ServerPlayer onServer() { return onServer; }

    /** Hands what the server sent since the last call to the client. */
    private void deliver() {
        var sent = onServer.connection.sent;
        while (delivered < sent.size()) {
            Object packet = sent.get(delivered++);
            if (packet instanceof CustomPacketPayload payload) ClientPlayNetworking.receive(payload);
            else if (packet instanceof Component message) player.sendSystemMessage(message);
        }
    }

    /** Ticks of the server the client plays on (none while it is in no world) and of the client, each followed by its frame. */
    public void tick(int ticks) {
        for (int count = 0; count < ticks; count++) {
            FabricClientGame game = GAME.level == null ? null : active;
            if (game != null) {
                game.host.tick(1);
                game.deliver();
            }
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(GAME);
            GAME.runTasks();
            if (game != null) game.deliver();
        }
    }

    /** Types a client command, as the chat screen does. */
    public int type(String line) throws Exception {
        int result = COMMANDS.execute(line, () -> GAME);
        GAME.runTasks();
        deliver();
        return result;
    }

    /** One frame of the open screen drawn with the pointer at the given place: what it drew. */
    public GuiGraphicsExtractor frame(int mouseX, int mouseY) {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        GAME.gui.screen().extractRenderState(graphics, mouseX, mouseY, 0);
        return graphics;
    }

    /** The player clicks (twice: double-clicks) on the last place the open screen drew the text. */
    public void click(String text, boolean twice) {
        GuiGraphicsExtractor drawn = frame(0, 0);
        int at = drawn.texts.lastIndexOf(text);
        if (at < 0) throw new IllegalStateException("Not on screen: " + text + " in " + drawn.texts);
        float[] place = drawn.places.get(at);
        var press = new MouseButtonEvent(place[0] + 2, place[1] + 2, new MouseButtonInfo(0, 0));
        frame((int) press.x(), (int) press.y());
        GAME.gui.screen().mouseClicked(press, false);
        if (twice) GAME.gui.screen().mouseClicked(press, true);
        GAME.gui.screen().mouseReleased(press);
        frame(0, 0);
    }

    /** The player types the text, then presses the key (SDL scancode, such as 40 for Enter) with the modifiers. */
    public void typeAndPress(String text, int key, int modifiers) {
        text.codePoints().forEach(character -> GAME.gui.screen().charTyped(new CharacterEvent(character, 0)));
        frame(0, 0);
        if (key >= 0) GAME.gui.screen().keyPressed(new KeyEvent(key, 0, modifiers));
        if (GAME.gui.screen() != null) frame(0, 0);
    }

    public void leave() {
        GAME.disconnectFromWorld(ClientLevel.DEFAULT_QUIT_MESSAGE);
    }
}
