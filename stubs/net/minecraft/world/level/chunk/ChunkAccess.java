/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.world.level.chunk;

/** A chunk at any stage of generation; a loaded one is a LevelChunk. */
public abstract class ChunkAccess {}
