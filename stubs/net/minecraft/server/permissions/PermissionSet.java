package net.minecraft.server.permissions;

/** The op level a player or command source has. */
public record PermissionSet(int level) {
    public boolean hasPermission(int needed) { return level >= needed; }
}
