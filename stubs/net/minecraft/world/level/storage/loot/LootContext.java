/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.world.level.storage.loot;

/** What loot is being made for; the mod reads nothing from it. */
public class LootContext {
}
