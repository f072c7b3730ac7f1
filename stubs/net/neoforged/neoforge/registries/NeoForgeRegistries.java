/* Stand-in for NeoForge's class of this name (not served by any registry); only what the mod uses. */
package net.neoforged.neoforge.registries;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;

/** NeoForge's own registries: the codecs of global loot modifiers, by the type the data names. */
public final class NeoForgeRegistries {
    public static final class Keys {
        public static final ResourceKey<Registry<MapCodec<? extends IGlobalLootModifier>>> GLOBAL_LOOT_MODIFIER_SERIALIZERS =
            ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("neoforge", "global_loot_modifier_serializers"));
    }

    public static final Registry<MapCodec<? extends IGlobalLootModifier>> GLOBAL_LOOT_MODIFIER_SERIALIZERS = new Registry<>(Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS);
}
