/* Stand-in for NeoForge's interface of this name (not served by any registry); only what the mod uses. */
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import net.minecraft.world.entity.player.Player;

/** Where a payload arrived: the player it came from or went to, and the game thread to run work on. */
public interface IPayloadContext {
    Player player();
    CompletableFuture<Void> enqueueWork(Runnable task);
}
