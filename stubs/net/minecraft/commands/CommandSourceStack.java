/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.permissions.PermissionSet;

/** Who runs a command: the server, an op level and where the replies go. */
public record CommandSourceStack(MinecraftServer getServer, PermissionSet permissions, Consumer<Component> output) {
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) { output.accept(message.get()); }
    public void sendFailure(Component message) { output.accept(message); }
}
