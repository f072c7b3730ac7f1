/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.server.permissions;

public final class Permissions {
    public static final int COMMANDS_MODERATOR = 1;
    public static final int COMMANDS_GAMEMASTER = 2;
    public static final int COMMANDS_ADMIN = 3;
    public static final int COMMANDS_OWNER = 4;
}
