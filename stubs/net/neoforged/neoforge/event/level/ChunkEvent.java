/* Stand-in for NeoForge's class of this name (not served by any registry); only what the mod uses. */
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.neoforged.bus.api.Event;

/** Events about a chunk of a level. */
public abstract class ChunkEvent extends Event {
    private final Level level;
    private final ChunkAccess chunk;

    protected ChunkEvent(Level level, ChunkAccess chunk) {
        this.level = level;
        this.chunk = chunk;
    }

    public Level getLevel() { return level; }
    public ChunkAccess getChunk() { return chunk; }

    public static class Load extends ChunkEvent {
        public Load(Level level, ChunkAccess chunk) { super(level, chunk); }
    }
}
