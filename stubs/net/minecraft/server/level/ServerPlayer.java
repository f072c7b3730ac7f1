/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.stats.ServerRecipeBook;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** A player on the server, with a connection, an op level and the messages it was sent. */
public class ServerPlayer extends Player {
    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(this);
    public final AbstractContainerMenu inventoryMenu = new AbstractContainerMenu();
    public AbstractContainerMenu containerMenu = inventoryMenu;
    private final GameProfile profile;
    private final ServerRecipeBook recipeBook = new ServerRecipeBook();
    private PermissionSet permissions;
    private boolean disconnected, invulnerable;

    public ServerPlayer(ServerLevel level, GameProfile profile, PermissionSet permissions) {
        super(level);
        this.profile = profile;
        this.permissions = permissions;
    }

    public GameProfile getGameProfile() { return profile; }
    public GameProfile nameAndId() { return profile; }
    public PermissionSet permissions() { return permissions; }
    public ServerRecipeBook getRecipeBook() { return recipeBook; }
    public ServerLevel level() { return (ServerLevel) super.level(); }
    public boolean hasDisconnected() { return disconnected; }
    public void disconnect() { disconnected = true; }
    public void setPermanentlyInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public void sendSystemMessage(Component message) { connection.send(message); }
}
