/* Stand-in for Fabric API's interface of this name (not served by any registry); only what the mod uses. */
package net.fabricmc.fabric.api.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.commands.CommandSourceStack;

/** context stands for the command build context and selection for which server kind it is for. */
public interface CommandRegistrationCallback {
    Event<CommandRegistrationCallback> EVENT = new Event<>(all -> (dispatcher, context, selection) -> all.forEach(each -> each.register(dispatcher, context, selection)));

    void register(CommandDispatcher<CommandSourceStack> dispatcher, Object context, Object selection);
}
