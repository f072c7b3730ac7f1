/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;

public final class EntityTypes {
    public static final EntityType<net.minecraft.world.entity.projectile.arrow.Arrow> ARROW = Registry.register(BuiltInRegistries.ENTITY_TYPE, Identifier.withDefaultNamespace("arrow"), new EntityType<>(MobCategory.MISC));
    public static final EntityType<net.minecraft.world.entity.projectile.arrow.ThrownTrident> TRIDENT = Registry.register(BuiltInRegistries.ENTITY_TYPE, Identifier.withDefaultNamespace("trident"), new EntityType<>(MobCategory.MISC));
    public static final EntityType<Player> PLAYER = Registry.register(BuiltInRegistries.ENTITY_TYPE, Identifier.withDefaultNamespace("player"), new EntityType<>(MobCategory.MISC));
}
