/* Stand-in for Fabric API's interface of this name (not served by any registry); only what the mod uses. */
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import net.fabricmc.fabric.api.event.Event;

/** context stands for the command build context. */
public interface ClientCommandRegistrationCallback {
    Event<ClientCommandRegistrationCallback> EVENT = new Event<>(all -> (dispatcher, context) -> all.forEach(each -> each.register(dispatcher, context)));

    void register(CommandDispatcher<FabricClientCommandSource> dispatcher, Object context);
}
