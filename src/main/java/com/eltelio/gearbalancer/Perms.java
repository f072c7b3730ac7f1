/*
 * Maps the numeric op levels 0 to 4 onto the vanilla permission checks, so code that holds a plain
 * number can ask a PermissionSet whether a source reaches that level.
 */
package com.eltelio.gearbalancer;

import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.permissions.Permissions;

/** The vanilla permission levels, counted the way /op counts them. */
public final class Perms {

    private Perms() {}

    /** True when such a source is at least such an op. */
    public static boolean has(PermissionSet set, int level) {
        // Level 0 always passes; any level above 3, and any negative level, falls through to the
        // owner check.
        return switch (level) {
            case 0 -> true;
            case 1 -> set.hasPermission(Permissions.COMMANDS_MODERATOR);
            case 2 -> set.hasPermission(Permissions.COMMANDS_GAMEMASTER);
            case 3 -> set.hasPermission(Permissions.COMMANDS_ADMIN);
            default -> set.hasPermission(Permissions.COMMANDS_OWNER);
        };
    }
}
