/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.client.server;

import com.mojang.authlib.GameProfile;
import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.gamerules.GameRules;

/** The server a client runs for its own world; tasks handed to it run on its next tick. */
public class IntegratedServer extends MinecraftServer {
    private final GameRules rules = new GameRules();

    public IntegratedServer(Path world, GameProfile owner, RecipeManager recipes) { super(world, owner, recipes); }

    public void execute(Runnable task) { schedule(new TickTask(getTickCount(), task)); }
    public GameRules getGameRules() { return rules; }
}
