/* Stand-in for FML's enum of this name (not served by any registry); only what the mod uses. */
package net.neoforged.api.distmarker;

/** Which side the game runs as: a game client, or a dedicated server. */
public enum Dist {
    CLIENT, DEDICATED_SERVER;

    public boolean isClient() { return this == CLIENT; }
}
