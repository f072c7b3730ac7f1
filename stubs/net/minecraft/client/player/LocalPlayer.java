/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.client.player;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.player.Player;

/** The client's own player; system messages go to its chat. */
public class LocalPlayer extends Player {
    public final List<Component> chat = new ArrayList<>();
    private final PermissionSet permissions;

    public LocalPlayer(ClientLevel level, PermissionSet permissions) {
        super(level);
        this.permissions = permissions;
    }

    public PermissionSet permissions() { return permissions; }
    public boolean canUseGameMasterBlocks() { return permissions.hasPermission(2); }
    public void sendSystemMessage(Component message) { chat.add(message); }
}
