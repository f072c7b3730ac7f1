/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.world.level.chunk;

import java.util.Arrays;
import java.util.function.Predicate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** 16 by 16 by 16 block states, all air at first. */
public class LevelChunkSection {
    private final BlockState[] states = new BlockState[4096];

    public LevelChunkSection() { Arrays.fill(states, Blocks.AIR.defaultBlockState()); }

    public BlockState getBlockState(int x, int y, int z) { return states[(y << 8) | (z << 4) | x]; }
    public void setBlockState(int x, int y, int z, BlockState state) { states[(y << 8) | (z << 4) | x] = state; }
    public boolean hasOnlyAir() { return !maybeHas(state -> state.getBlock() != Blocks.AIR); }
    public boolean maybeHas(Predicate<BlockState> test) { return Arrays.stream(states).anyMatch(test); }
}
