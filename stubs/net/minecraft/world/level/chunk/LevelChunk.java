/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;

/** A column of sections from minSection upwards. */
public class LevelChunk extends ChunkAccess {
    private final ChunkPos pos;
    private final int minSection;
    private final LevelChunkSection[] sections;
    private boolean unsaved;

    public LevelChunk(ChunkPos pos, int minSection, int sectionCount) {
        this.pos = pos;
        this.minSection = minSection;
        sections = new LevelChunkSection[sectionCount];
        for (int i = 0; i < sectionCount; i++) sections[i] = new LevelChunkSection();
    }

    public ChunkPos getPos() { return pos; }
    public LevelChunkSection[] getSections() { return sections; }
    public int getSectionYFromSectionIndex(int index) { return minSection + index; }
    public BlockState getBlockState(BlockPos at) { return sections[(at.getY() >> 4) - minSection].getBlockState(at.getX() & 15, at.getY() & 15, at.getZ() & 15); }
    /**
     * Returns the old state even when nothing changes and never marks the chunk unsaved, unlike
     * Minecraft, which returns null then and marks real changes unsaved.
     */
    public BlockState setBlockState(BlockPos at, BlockState state, int flags) {
        BlockState old = getBlockState(at);
        sections[(at.getY() >> 4) - minSection].setBlockState(at.getX() & 15, at.getY() & 15, at.getZ() & 15, state);
        return old;
    }
    public void markUnsaved() { unsaved = true; }
    public boolean isUnsaved() { return unsaved; }
}
