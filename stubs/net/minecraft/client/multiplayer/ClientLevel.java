/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

/** The client's copy of the level it is in, counting its own ticks. */
public class ClientLevel extends Level {
    public static final Component DEFAULT_QUIT_MESSAGE = Component.translatable("multiplayer.status.quitting");
    public long time;

    @Override public boolean isClientSide() { return true; }
    @Override public long getGameTime() { return time; }
    public RegistryAccess registryAccess() { return RegistryAccess.BUILT_IN; }
}
