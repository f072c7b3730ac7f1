/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.world.level;

public record ChunkPos(int x, int z) {
    public int getMinBlockX() { return x << 4; }
    public int getMinBlockZ() { return z << 4; }
}
